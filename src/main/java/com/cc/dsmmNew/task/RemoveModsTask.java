/*
 * Removes mod entries chosen by the user. showConfirmDialog lists their names with a checkbox, and
 * the positive button starts the task with the checkbox state as its only parameter. In the
 * background, the matching SaveModData rows for the current category are deleted through LitePal.
 * When the flag is true, the files are deleted as well: directly when readable, or through SAF
 * otherwise. A progress dialog covers the work, and the listener is told when it ends. items must
 * be set by showConfirmDialog before the task runs.
 */
package com.cc.dsmmNew.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cc.dsmmNew.R;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.entity.SaveModData;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.strings.crypto.codec.core.StringDecoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.FluentQuery;
import org.litepal.LitePal;

public class RemoveModsTask extends AsyncTask<Boolean, Integer, String> {
    public interface Listener {
        void onDone();
    }

    private Listener listener;
    private Activity activity;
    /**
     * Value appended to the LitePal where clause. It defaults to FileEntry.EntryMode.DEFAULT and
     * must be changed through setCategory before the task runs.
     */
    private int category;
    private ProgressDialog progressDialog;
    private List<FileEntry> items;
    private List<Integer> selectedIds;

    public RemoveModsTask(Activity activity) {
        this.activity = activity;
        category = FileEntry.EntryMode.DEFAULT.getValue();
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * With null or empty data nothing is shown, while items is still set to that value, so the
     * task cannot be started from this dialog.
     */
    public void showConfirmDialog(List<FileEntry> data) {
        this.items = data;
        this.selectedIds = new ArrayList<>();
        if (data != null && data.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.aj, null);
            final TextView msg = view.findViewById(R.id.d3);
            TextView names = view.findViewById(R.id.d4);
            CheckBox cb = view.findViewById(R.id.d5);

            cb.setText(StringDecoder.decode(StringDecoder.decode("")));
            // Toggling the checkbox swaps the message text between two decoded strings.
            cb.setOnClickListener(new CheckBoxListener(cb, msg));
            StringBuilder namesList = new StringBuilder();
            for (FileEntry item : data) {
                namesList.append(new StringBuffer().append(item.getName()).append("\n").toString());
            }
            msg.setText(StringDecoder.decode(StringDecoder.decode("")));
            names.setText(namesList);
            builder.setView(view);
            // The neutral button has no listener, so it only closes the dialog.
            builder.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new ConfirmClickListener(cb));
            builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), null);
            builder.show();
        }
    }

    /**
     * Holds the checkbox and the message view so the click handler can read the checked state,
     * which has already changed by the time onClick runs.
     */
    class CheckBoxListener implements View.OnClickListener {
        final CheckBox checkBox;
        final TextView textView;

        CheckBoxListener(CheckBox checkBox, TextView tv) {
            this.checkBox = checkBox;
            this.textView = tv;
        }

        @Override
        public void onClick(View view) {
            if (checkBox.isChecked()) {
                textView.setText(StringDecoder.decode(StringDecoder.decode("")));
            } else {
                textView.setText(StringDecoder.decode(StringDecoder.decode("")));
            }
        }
    }


    @Override
    protected void onPreExecute() {
        progressDialog =
                new ProgressDialog(activity);
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    @Override
    protected String doInBackground(Boolean... params) {
        return removeMods(params);
    }

    /**
     * Passes the checkbox state at the moment of the click as params[0]. execute runs on this task
     * instance, so a second execute on the same instance throws IllegalStateException.
     */
    class ConfirmClickListener implements DialogInterface.OnClickListener {
        final CheckBox checkBox;

        ConfirmClickListener(CheckBox cb) {
            this.checkBox = cb;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (checkBox.isChecked()) {
                execute(true);
            } else {
                execute(false);
            }
        }
    }

    protected String removeMods(Boolean... params) {
        try {
            // The category number is appended to a decoded where-clause prefix to select the
            // records for that category.
            FluentQuery query = LitePal.where(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(category).toString());
            Class cls;
            try {
                cls = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            // Records are keyed by file path; a later record with the same path replaces an
            // earlier one in modMap, so only that one is deleted for the item.
            List<SaveModData> data = query.find(cls);
            Map<String, SaveModData> modMap = new HashMap<>();
            if (data != null) {
                for (SaveModData save : data) {
                    modMap.put(save.getFilePath(), save);
                }
            }
            // Each item has its own try block, so a failure on one entry is printed and the loop
            // moves on. The database row is deleted first, whether or not the file is deleted
            // afterwards.
            for (FileEntry item : items) {
                try {
                    if (modMap.get(item.getPath()) != null) {
                        modMap.get(item.getPath()).delete();
                    }
                    // When params[0] is true, the file or folder on storage is also deleted; when
                    // false, only the database record is removed.
                    if (params[0]) {
                        SafFile file = new SafFile(item.getPath());
                        file.refreshSaf(activity);
                        // Direct file access comes first. SAF is used only when the path is
                        // unreadable and the SafFile is flagged for SAF; otherwise the file is
                        // left as it is.
                        if (file.canRead()) {
                            if (file.isDirectory()) {
                                FileUtils.deleteRecursively(file);
                            } else {
                                file.delete();
                            }
                        } else if (file.isUseSaf()) {
                            DocumentFile doc = file.getDocumentFile(activity);
                            if (doc != null) {
                                if (doc.isFile()) {
                                    doc.delete();
                                } else {
                                    deleteRecursive(activity, doc);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            data.clear();
            modMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected void reportProgress(Integer[] args) {
        super.onProgressUpdate(args);
    }

    @Override
    protected void onPostExecute(String result) {
        onFinished(result);
    }

    /**
     * listener must be set before the task finishes, since onDone is called without a null check.
     */
    protected void onFinished(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        listener.onDone();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Deletes children depth-first and stops at the first failed delete, returning false without
     * deleting the remaining siblings or this folder.
     */
    private boolean deleteRecursive(Context context, DocumentFile file) {
        if (file.isDirectory()) {
            Collection list = DocumentFileHelper.listDocumentChildren(context, file);
            for (Object o : list) {
                if (!deleteRecursive(context, (DocumentFile)o)) {
                    return false;
                }
            }
            return file.delete();
        } else {
            return file.delete();
        }
    }
}
