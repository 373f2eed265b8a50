package com.cc.dsmmNew.extract;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.fragment.ObbSelectFragment;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Removes the selected mod folders from the OBB: every entry of the OBB
 * is copied into a new one except those under the given paths.
 */
public class ExtractTask3 extends AsyncTask<Object, String, String> {

    private static final String PROGRESS = "progress";
    private static final String ALERT = "alert";

    private String path;
    private Context context;
    private ProgressDialog progressDialog;
    private ZipArchiver archiveBuilder;
    private FileZipRepacker zipBuilder;
    private DocumentZipRepacker documentBuilder;

    private List<String> paths;
    private TimerTask timer;

    public ExtractTask3(Context context, String path) {
        super();
        this.context = context;
        this.path = path;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... arg0) {
        try {
            startProgressTimer();

            SafFile safFile = new SafFile(path);
            safFile.refreshSaf(context);
            String message = null;
            if (safFile.canRead()) {
                message = removeWithZip();
                if (message != null) {
                    message = removeWithRepacker();
                }
            } else if (safFile.isUseSaf()) {
                DocumentFile documentFile = safFile.getDocumentFile(context);
                if (documentFile != null && documentFile.canRead()) {
                    message = removeWithDocument();
                }
            }
            if (message != null) {
                publishProgress(ALERT, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            publishProgress(ALERT, e.getMessage());
        } finally {
            stopProgressTimer();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values[0].equals(PROGRESS)) {
            if (progressDialog != null)
                progressDialog.setProgress(Integer.parseInt(values[1]));
        } else if (values[0].equals(ALERT)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(values[1]);
            builder.show();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        ObbSelectFragment.getInstance().loadData();
    }

    private String removeWithZip() {
        try {
            archiveBuilder = new ZipArchiver(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        archiveBuilder.repackExcluding(paths);
        return null;
    }

    private String removeWithRepacker() {
        try {
            zipBuilder = new FileZipRepacker(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        zipBuilder.copyEntriesExcept(paths);
        return null;
    }

    private String removeWithDocument() {
        try {
            documentBuilder = new DocumentZipRepacker(context, path);
        } catch (IOException e) {
            return e.getMessage();
        }
        documentBuilder.copyEntriesExcept(paths);
        return null;
    }

    protected synchronized void startProgressTimer() {
        stopProgressTimer();
        timer = new ProgressTimerTask();
        new Timer().schedule(timer, 500, 500);
    }

    protected synchronized void stopProgressTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // Reports the progress of whichever builder is currently active
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            if (archiveBuilder != null) {
                publishProgress(PROGRESS, String.valueOf(archiveBuilder.getProgress()));
            } else if (zipBuilder != null) {
                publishProgress(PROGRESS, String.valueOf(zipBuilder.getProgress()));
            } else if (documentBuilder != null) {
                publishProgress(PROGRESS, String.valueOf(documentBuilder.getProgress()));
            }
        }
    }
}
