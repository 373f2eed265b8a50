/*
 * Runs the install as an AsyncTask. The progress dialog is shown on the UI thread, the copy and
 * the packing run in the background, and the cleanup runs back on the UI thread. Background work
 * reports through publishProgress with a tag, PROGRESS with a percentage or ALERT with a message,
 * which onProgressUpdate turns into a bar update or an alert. Copy progress comes from
 * FileCopier's callback, and packing progress is polled every half second from whichever builder
 * exists. setEntries must be called before execute.
 */
package com.cc.dsmmNew.extract;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.fragment.ObbFileFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Installs the selected mods into the OBB: FileCopier copies them into
 * AppConfig.logDir, ModListWriter writes the mod list there, and the
 * contents of logDir are packed into the OBB.
 */
public class ExtractTask extends AsyncTask<Object, String, String> {

    /**
     * The first value of every publishProgress call. The second value is the percentage or the
     * message.
     */
    protected static final String PROGRESS = "progress";
    protected static final String ALERT = "alert";

    protected String path;
    protected Context context;
    protected ProgressDialog progressDialog;
    /**
     * Set by the pack method that creates it and read by the timer thread. A builder whose
     * constructor failed stays null.
     */
    protected ZipArchiver archiveBuilder;
    protected FileZipRepacker zipBuilder;
    protected DocumentZipRepacker documentBuilder;

    /**
     * Passed unchanged to whichever builder packs the OBB; it stays 0 unless setSizeLimit is
     * called.
     */
    private long sizeLimit = 0;

    private List<FileEntry> entries;
    private Timer timer;

    public ExtractTask(Context context, String path) {
        super();
        this.context = context;
        this.path = path;
    }

    public void setEntries(List<FileEntry> entries) {
        this.entries = entries;
    }

    public void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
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
    protected String doInBackground(Object... params) {
        try {
            copyEntries();

            // The timer starts only after the copy, which reports its own progress, so the two
            // sources never drive the bar at the same time.
            startProgressTimer();

            SafFile safFile = new SafFile(path);
            safFile.refreshSaf(context);
            String message = null;
            // A readable path is packed directly; only a path that needs SAF goes through a
            // DocumentFile.
            if (safFile.canRead()) {
                message = packWithZip();
                // A non-null message means ZipArchiver could not open the OBB, so FileZipRepacker
                // is then tried on the same file.
                if (message != null) {
                    message = packWithRepacker();
                }
            } else if (safFile.isUseSaf()) {
                DocumentFile documentFile = safFile.getDocumentFile(context);
                if (documentFile != null && documentFile.canRead()) {
                    message = packWithDocument();
                }
            }
            if (message != null) {
                publishProgress(ALERT, message);
            }
        } catch (Exception e) {
            // Any failure while copying or packing, including one thrown by pack or writeArchive,
            // ends up here and is shown as an alert.
            e.printStackTrace();
            publishProgress(ALERT, e.getMessage());
        } finally {
            // Stops the timer on every exit, so no progress is posted after the background work
            // ends.
            stopProgressTimer();
        }
        return null;
    }

    // Copies the selected mods into logDir and writes their list there
    protected void copyEntries() throws Exception {
        FileCopier copier = new FileCopier(context);
        copier.setListener(new ProgressListener());
        copier.copyAll(path, entries);

        ModListWriter listWriter = new ModListWriter(context, path);
        // The profile is looked up by the name of the OBB's parent folder: for
        // .../obb/a.b.c/main.obb that name is a.b.c.
        listWriter.setProfile(AppLister.findApp(context, new File(path).getParentFile().getName()));
        listWriter.writeList();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread; a PROGRESS value is an integer string that is parsed back for the
        // bar.
        if (values[0].equals(PROGRESS)) {
            if (progressDialog != null)
                progressDialog.setProgress(Integer.parseInt(values[1]));
        } else if (values[0].equals(ALERT)) {
            showAlert(values[1]);
        }
    }

    /**
     * Runs whether the install worked or not, because doInBackground always returns null: the
     * dialog closes, the logDir scratch folder is deleted and the OBB list reloads.
     */
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (new File(AppConfig.logDir).exists())
            FileUtils.deleteRecursively(new File(AppConfig.logDir));
        ObbFileFragment.getInstance().reloadList();
    }

    protected String packWithZip() {
        try {
            archiveBuilder = new ZipArchiver(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        archiveBuilder.setExtraLength(sizeLimit);
        // Every top-level item in logDir becomes an entry under its own name, so logDir/ModA ends
        // up as ModA at the archive root.
        for (String fileItem : new File(AppConfig.logDir).list()) {
            archiveBuilder.addEntry(new String[]{AppConfig.logDir + File.separator + fileItem, fileItem});
        }
        archiveBuilder.pack();
        // Returning null means the archive opened; a failure inside pack throws instead of
        // returning a message.
        return null;
    }

    protected String packWithRepacker() {
        try {
            zipBuilder = new FileZipRepacker(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        zipBuilder.setExtraBytes(sizeLimit);
        for (String fileItem : new File(AppConfig.logDir).list()) {
            zipBuilder.addEntry(new String[]{AppConfig.logDir + File.separator + fileItem, fileItem});
        }
        zipBuilder.writeArchive();
        return null;
    }

    protected String packWithDocument() {
        try {
            documentBuilder = new DocumentZipRepacker(context, path);
        } catch (IOException e) {
            return e.getMessage();
        }
        documentBuilder.setExtraBytes(sizeLimit);
        for (String fileItem : new File(AppConfig.logDir).list()) {
            documentBuilder.addEntry(new String[]{AppConfig.logDir + File.separator + fileItem, fileItem});
        }
        documentBuilder.writeArchive();
        return null;
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.show();
    }

    protected synchronized void startProgressTimer() {
        // Cancels any earlier timer first so only one polls at a time. It is synchronized because
        // both the background thread and the finally block touch the timer.
        stopProgressTimer();
        timer = new Timer();
        // The first poll comes after 500 ms, then one every 500 ms.
        timer.schedule(new ProgressTimerTask(), 500, 500);
    }

    protected synchronized void stopProgressTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    class ProgressListener implements FileCopier.ProgressListener {
        @Override
        public void onProgress(int progressInPercent) {
            publishProgress(PROGRESS, String.valueOf(progressInPercent));
        }
    }

    // Reports the progress of whichever builder is currently active
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // When ZipArchiver failed to open, archiveBuilder stays null and the repacker's
            // progress is reported instead.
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
