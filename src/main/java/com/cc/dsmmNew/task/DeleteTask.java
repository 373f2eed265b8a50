/*
 * Deletes a list of SafFile targets on a background thread while a non-cancelable dialog shows the
 * name currently being deleted. Targets flagged for SAF are removed through DocumentFile,
 * recursing into folders; the others go through SafFile.delete or FileUtils.deleteRecursively. The
 * first progress value is a tag: the progress tag updates the dialog message, and anything else
 * opens a separate message dialog. When the task ends, the optional callback runs and the dialog
 * is dismissed.
 */
package com.cc.dsmmNew.task;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.entity.SafFile;
import com.strings.crypto.codec.core.StringDecoder;

import java.util.Collection;
import java.util.List;

public class DeleteTask extends AsyncTask<String, String, String> {
    /**
     * context must be able to host dialogs, since both the progress dialog and the message dialog
     * are built from it.
     */
    private Context context;
    private List<SafFile> targets;
    private AlertDialog dialog;
    /**
     * Optional; when it is null the task only dismisses its dialog at the end.
     */
    private Callback callback;

    public interface Callback {
        void onDone();
    }

    public DeleteTask(Context context, List<SafFile> targets) {
        this.context = context;
        this.targets = targets;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        this.dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(false);
        dialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        return deleteTargets(params);
    }

    /**
     * The arguments passed to execute are ignored; the targets given to the constructor drive the
     * loop. The first exception stops the whole loop, so later targets are left in place.
     */
    protected String deleteTargets(String[] args) {
        try {
            for (SafFile file : targets) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")), new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(file.getName()).toString());
                if (file.isUseSaf()) {
                    DocumentFile doc = file.getDocumentFile(context);
                    if (file.isFile()) {
                        if (doc != null) doc.delete();
                    } else {
                        if (doc != null) deleteRecursive(context, doc);
                    }
                } else {
                    if (file.isFile()) {
                        file.delete();
                    } else {
                        FileUtils.deleteRecursively(file);
                    }
                }
            }
        } catch (Exception e) {
            // Sends three values: a tag, a title, and e.getMessage() as the body, matching args[1]
            // and args[2] in showProgress.
            publishProgress(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")), e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        onFinished(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        showProgress(values);
    }

    protected void showProgress(String[] args) {
        // Only the progress tag is compared; any other first value is taken to carry a title and a
        // message, so that update must have three elements.
        if (args[0].equals(StringDecoder.decode(StringDecoder.decode("")))) {
            dialog.setMessage(args[1]);
        } else {
            showMessage(args[1], args[2]);
        }
    }

    /**
     * dismiss runs in finally, so the dialog closes even if the callback throws.
     */
    protected void onFinished(String result) {
        try {
            if (callback != null) callback.onDone();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dialog != null) dialog.dismiss();
        }
    }

    private void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Deletes children depth-first before the folder itself. It stops at the first failed delete
     * and returns false without touching the remaining siblings or the parent.
     */
    private boolean deleteRecursive(Context context, DocumentFile file) {
        if (file.isDirectory()) {
            Collection list = DocumentFileHelper.listDocumentChildren(context, file);
            for (Object o : list) {
                if (!deleteRecursive(context, (DocumentFile) o)) {
                    return false;
                }
            }
            return file.delete();
        } else {
            return file.delete();
        }
    }
}
