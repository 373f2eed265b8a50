/*
 * Runs a background job that filters a list of archive entries and extracts the archive at the
 * given path into the backup directory with a 7-Zip command. When that command fails, it rebuilds
 * the archive from the backup directory's files: it tries ZipArchiver first and falls back to
 * FileZipRepacker, while paths reachable only through SAF go to DocumentZipRepacker. A
 * ProgressDialog made in onPreExecute receives titles, percentages and alerts through
 * publishProgress, and onProgressUpdate routes each update by its first value. Percentages come
 * from the search listener and from a 500 ms timer that polls whichever builder field is set. On
 * the success marker the task either launches the matching app and deletes temporary directories,
 * or shows the collected messages in a dialog.
 */
package com.cc.dsmmNew.extract;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.archive.ArchiveChecker;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.ModItem;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.hzy.libp7zip.P7ZipApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExtractTask2 extends AsyncTask<Object, String, String> {

    /**
     * Archive path; its parent directory's name is used as the package id, and cleanupTempFiles
     * derives a sibling file path from it.
     */
    private String path;
    private Context context;
    /**
     * Created in onPreExecute and set to null once dismissed, so the timer and update code check
     * for null before touching it.
     */
    private ProgressDialog progressDialog;
    /**
     * Each builder field is assigned only when its pack method runs; ProgressTimerTask reports the
     * first non-null one in the order archive, zip, document.
     */
    private ZipArchiver archiveBuilder;
    private FileZipRepacker zipBuilder;

    private DocumentZipRepacker documentBuilder;
    private ModItem app;

    /**
     * Passed to whichever builder is created, before any entry is added; stays 0 unless setOffset
     * is called.
     */
    private long offset = 0;

    public void setApp(ModItem app) {
        this.app = app;
    }

    public ModItem getApp() {
        return app;
    }

    public String getPath() {
        return path;
    }

    private List<FileEntry> entries;
    /**
     * Collects notes about skipped encrypted entries for the result dialog; resetMessages sets it
     * to null.
     */
    private StringBuilder messages;
    private Timer timer;

    public void setEntries(List<FileEntry> entries) {
        this.entries = entries;
    }

    public List<FileEntry> getEntries() {
        return entries;
    }


    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Starts no work; setEntries must be called before execute, because doInBackground iterates
     * getEntries() and a null list throws into its catch block.
     */
    public ExtractTask2(Context context, String path) {
        super();
        this.context = context;
        this.path = path;
        messages = new StringBuilder();

    }

    @Override
    protected void onPreExecute() {

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Maximum of 100 matches the percentages sent by the search listener and the builders.
        progressDialog.setMax(100);

        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected String doInBackground(Object... params) {

        try {

            // Entries that cannot be read are kept without an encryption check; only readable
            // encrypted entries are dropped and named in messages.
            List<FileEntry> acceptedEntries = new ArrayList<>();
            for (FileEntry fileEntry : getEntries()) {
                SafFile safFile = new SafFile(fileEntry.getPath());
                safFile.refreshSaf(context);
                if (!safFile.canRead()) {
                    acceptedEntries.add(fileEntry);
                    continue;
                }
                if (ArchiveChecker.isEncrypted(fileEntry.getPath())) {
                    messages.append(StringDecoder.decode(StringDecoder.decode("")) + fileEntry.getName() + StringDecoder.decode(StringDecoder.decode("")));
                } else {
                    acceptedEntries.add(fileEntry);
                }
            }

            // Replacing the list means the search task and every later getEntries call see only
            // the accepted entries.
            setEntries(acceptedEntries);

            // A single-value update falls through to the title branch of onProgressUpdate, unless
            // it equals one of the two markers.
            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
            FileSearchTask searchTask = new FileSearchTask(context, getPath(), getEntries());
            searchTask.setListener(new ProgressListener());
            searchTask.execute();

            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
            File archive = new File(path);
            // For a path like /a/b/pkg.name/main.obb this gives "pkg.name"; a path with no parent
            // directory yields null here and the exception goes to the catch block.
            String packageId = archive.getParentFile().getName();
            setApp(AppLister.findApp(context, packageId));


            publishProgress(StringDecoder.decode(StringDecoder.decode("")));

            // Started before any builder exists, so the timer publishes nothing until a pack
            // method assigns one.
            startProgressTimer();

            SafFile safFile = new SafFile(getPath());
            safFile.refreshSaf(context);

            if (safFile.canRead()) {
                // A non-zero exit code from the extraction command triggers the repacking
                // fallbacks.
                int code = runExtractCommand();

                if (code != 0) {

                    // Each pack method returns the success marker, or the constructor's
                    // IOException message; FileZipRepacker is tried only when ZipArchiver's result
                    // differs from the marker.
                    String message = packWithZip();
                    if (!message.equals(StringDecoder.decode(StringDecoder.decode("")))) {
                        message = packWithRepacker();
                        if (!message.equals(StringDecoder.decode(StringDecoder.decode("")))) {
                            // A three-value update makes onProgressUpdate show an alert with
                            // values[1] as title and values[2] as message.
                            publishProgress(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")), message);
                        }
                    }

                }
            } else if (safFile.isUseSaf()) {
                // This branch is used only when the direct file is unreadable and SafFile reports
                // SAF use, and it needs a readable DocumentFile.
                DocumentFile documentFile = safFile.getDocumentFile(context);
                if (documentFile != null && documentFile.canRead()) {
                    String message = packWithDocument();
                    if (!message.equals(StringDecoder.decode(StringDecoder.decode("")))) {
                        publishProgress(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")), message);
                    }
                }
            }
            // The same success marker is returned whichever branch ran, even when no branch acted;
            // onPostExecute compares against it.
            return StringDecoder.decode(StringDecoder.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
            publishProgress(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")), e.getMessage());
        } finally {
            // Runs on both success and failure, so no timer ticks remain once onPostExecute runs.
            stopProgressTimer();
        }
        // Reached only after an exception; the null result makes onPostExecute show the failure
        // alert.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread; the first value selects a progress percentage, an alert, or
        // otherwise a new dialog title.
        if (values[0].equals(StringDecoder.decode(StringDecoder.decode("")))) {
            if (progressDialog != null)
                progressDialog.setProgress(Integer.parseInt(values[1]));
        } else if (values[0].equals(StringDecoder.decode(StringDecoder.decode("")))) {
            showAlert(values[1], values[2]);
        } else {
            if (progressDialog != null)
                progressDialog.setTitle(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The null check covers the exception path, where doInBackground returns null.
        if (result != null && result.equals(StringDecoder.decode(StringDecoder.decode("")))) {
            // The config flag chooses between launching the app right away and showing the result
            // dialog first.
            if (AppConfig.openGameAfterRestore) {
                openExtractedApp();
                cleanupTempFiles();
            } else {
                showResultDialog();
            }
        } else {
            showAlert(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Deletes the log and backup directories, then a file beside the archive.
     */
    private void cleanupTempFiles() {
        try {
            if (new File(AppConfig.logDir).exists())
                FileUtils.deleteRecursively(new File(AppConfig.logDir));
            if (new File(AppConfig.backupDir).exists())
                FileUtils.deleteRecursively(new File(AppConfig.backupDir));

            // Keeps the path up to and including the last occurrence of the decoded separator and
            // appends a decoded name; if the separator is absent, lastIndexOf gives -1 and only
            // the appended name remains.
            String siblingFilePath = path.substring(0, path.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1).concat(StringDecoder.decode(StringDecoder.decode("")));
            if (new File(siblingFilePath).exists())
                new File(siblingFilePath).delete();

        } catch (Exception e) {
            // Failures become an alert instead of an exception, since this runs on the UI thread.
            showAlert(StringDecoder.decode(StringDecoder.decode("")), e.getMessage());
        }
    }

    /**
     * Builds one command line from a decoded prefix, the archive path and a space, then a decoded
     * option, backupDir and a decoded suffix; the returned exit code is 0 on success.
     */
    private int runExtractCommand() {

        return P7ZipApi.executeCommand(
                StringDecoder.decode(StringDecoder.decode("")).concat(getPath() + " ")
                        .concat(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(AppConfig.backupDir)
                                .append(StringDecoder.decode(StringDecoder.decode(""))).toString()));
    }

    /**
     * Rebuilds the archive at path from every name listed in backupDir; each entry is a pair of
     * full file path and entry name.
     */
    private String packWithZip() {
        try {
            archiveBuilder = new ZipArchiver(getPath());
        } catch (IOException e) {
            return e.getMessage();
        }
        if (archiveBuilder != null) {
            // The offset must be set before entries are added and pack is called.
            archiveBuilder.setExtraLength(offset);
            File directory = new File(AppConfig.backupDir);
            // list() returns null when backupDir is missing or not a directory; the resulting
            // exception propagates to doInBackground's catch.
            String[] fileList = directory.list();
            for (int i = 0; i < fileList.length; i++) {
                String fileItem = fileList[i];
                archiveBuilder.addEntry(new String[]{AppConfig.backupDir.concat(StringDecoder.decode(StringDecoder.decode(""))).concat(fileItem), fileItem});
            }
            archiveBuilder.pack();
        }
        return StringDecoder.decode(StringDecoder.decode(""));
    }

    /**
     * Same steps as packWithZip, using FileZipRepacker and its writeArchive.
     */
    private String packWithRepacker() {
        try {
            zipBuilder = new FileZipRepacker(getPath());
        } catch (IOException e) {
            return e.getMessage();
        }
        if (zipBuilder != null) {
            zipBuilder.setExtraBytes(offset);
            File directory = new File(AppConfig.backupDir);
            String[] fileList = directory.list();
            for (int i = 0; i < fileList.length; i++) {
                String fileItem = fileList[i];
                zipBuilder.addEntry(new String[]{AppConfig.backupDir.concat(StringDecoder.decode(StringDecoder.decode(""))).concat(fileItem), fileItem});
            }
            zipBuilder.writeArchive();
        }
        return StringDecoder.decode(StringDecoder.decode(""));
    }

    /**
     * Same steps again with DocumentZipRepacker, which also takes the context for SAF access.
     */
    private String packWithDocument() {
        try {
            documentBuilder = new DocumentZipRepacker(context, getPath());
        } catch (IOException e) {
            return e.getMessage();
        }
        if (documentBuilder != null) {
            documentBuilder.setExtraBytes(offset);
            File directory = new File(AppConfig.backupDir);
            String[] fileList = directory.list();
            for (int i = 0; i < fileList.length; i++) {
                String fileItem = fileList[i];
                documentBuilder.addEntry(new String[]{AppConfig.backupDir.concat(StringDecoder.decode(StringDecoder.decode(""))).concat(fileItem), fileItem});
            }
            documentBuilder.writeArchive();
        }
        return StringDecoder.decode(StringDecoder.decode(""));
    }

    /**
     * The dialog body is the encrypted-entry notes gathered in doInBackground.
     */
    public void showResultDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(StringDecoder.decode(StringDecoder.decode("")));
            builder.setMessage(messages);
            builder.setNegativeButton(StringDecoder.decode(StringDecoder.decode("")), new CancelClickListener());
            builder.setNeutralButton(StringDecoder.decode(StringDecoder.decode("")), new OpenAppClickListener());
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // show() does not block, so temporary files are deleted as soon as the dialog appears,
            // before any button is pressed.
            cleanupTempFiles();
        }
    }

    private void openExtractedApp() {
        if (getApp() != null) {
            try {
                // The app's description is used as the package name for the launch intent; any
                // failure to look it up or start it only shows a toast.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(getApp().getDescription());
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
            }

            // Messages are reset only when an app was found.
            resetMessages();
        } else {
            Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        }
    }

    public void resetMessages() {
        messages = null;
        // Refreshes the list through the fragment's static instance.
        ObbFileFragment2.getInstance().reloadList();
    }

    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Stopping first leaves at most one timer; the first tick comes after 500 ms, then every 500
     * ms. Both methods are synchronized because the background thread starts and stops the timer.
     */
    protected synchronized void startProgressTimer() {
        stopProgressTimer();
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new ProgressTimerTask(), 500, 500);
        }
    }

    protected synchronized void stopProgressTimer() {
        try {
            if (timer != null) {
                // A cancelled Timer cannot be reused, so the field is cleared and the next start
                // makes a new one.
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ProgressListener implements FileSearchTask.ProgressListener {
        @Override
        public void onProgress(int progressInPercent) {
            // Wraps each percentage with the progress marker, so onProgressUpdate parses values[1]
            // as an int.
            publishProgress(StringDecoder.decode(StringDecoder.decode("")), String.valueOf(progressInPercent));
        }
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The progress dialog is normally already null here after onPostExecute; the check
            // keeps a repeat dismiss harmless.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            resetMessages();
        }
    }

    class OpenAppClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Unlike the flag-driven path in onPostExecute, temporary files were already deleted
            // by showResultDialog.
            openExtractedApp();
        }
    }

    // Reports the progress of whichever builder is currently active
    public class ProgressTimerTask extends TimerTask {

        /**
         * Runs on the Timer thread and reports only while the progress dialog is showing; builders
         * are checked in a fixed order, so the first non-null one wins.
         */
        @Override
        public void run() {
            if (archiveBuilder != null
                    && progressDialog != null
                    && progressDialog.isShowing()) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")), String.valueOf(archiveBuilder.getProgress()));
            } else if (zipBuilder != null
                    && progressDialog != null
                    && progressDialog.isShowing()) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")), String.valueOf(zipBuilder.getProgress()));
            } else if (documentBuilder != null
                    && progressDialog != null
                    && progressDialog.isShowing()) {
                publishProgress(StringDecoder.decode(StringDecoder.decode("")), String.valueOf(documentBuilder.getProgress()));
            }
        }

    }

}
