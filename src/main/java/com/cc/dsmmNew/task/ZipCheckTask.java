/*
 * Reads a version number from one entry inside the zip at the ModItem's path on a worker thread,
 * then reports it on the UI thread. When the version text does not match a fixed value, a file
 * name is built from the version and the item's description and passed to the ResultCallback
 * together with the description; when it matches, only a toast is shown.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.entity.ModItem;
import com.cc.dsmmNew.extract.VersionReader;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipCheckTask extends AsyncTask<String, String, String> {

    private Context context;
    /**
     * Supplies the zip path, the dialog title and the description used for the callback's folder
     * name and file name.
     */
    private ModItem app;
    private ProgressDialog progressDialog;

    private ResultCallback callback;

    public ZipCheckTask(Context context, ModItem app) {
        this.context = context;
        this.app = app;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(this.app.getTitle());
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        return readVersion(params);
    }

    @Override
    protected void onPostExecute(String version) {
        handleResult(version);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        showToast(values);
    }

    /**
     * Returns the version as text; it stays "0" when the entry is absent or any step fails.
     */
    protected String readVersion(String[] params) {
        int version = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(this.app.getPath());

            String entryName = StringDecoder.decode(StringDecoder.decode(""));

            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry != null) {
                // intValue keeps only the low 32 bits of the size, so an entry larger than the int
                // range yields a wrapped value.
                int size = Long.valueOf(entry.getSize()).intValue();
                version = VersionReader.readVersion(zipFile.getInputStream(entry), size);
            }
        } catch (Exception ex) {
            // Failures show a toast via onProgressUpdate rather than ending the task.
            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
        } finally {
            // The zip file is closed on every path, whether or not reading succeeded.
            ZipFile.closeQuietly(zipFile);
        }
        return String.valueOf(version);
    }

    protected void showToast(String[] params) {
        Toast.makeText(context, params[0], Toast.LENGTH_SHORT).show();
    }

    protected void handleResult(String version) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A version equal to the fixed decoded value is reported with a toast and no callback.
        if (version.equals(StringDecoder.decode(StringDecoder.decode("")))) {
            Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
        } else {
            String fileName = new StringBuffer().append(StringDecoder.decode(StringDecoder.decode("")))
                    .append(version).append(StringDecoder.decode(StringDecoder.decode(""))).append(app.getDescription()).append(StringDecoder.decode(StringDecoder.decode(""))).toString();
            // The callback must be set before the task finishes, since it is called without a null
            // check.
            callback.accept(app.getDescription(), fileName);
        }
    }

    /**
     * 查看模组信息的回调
     */
    public interface ResultCallback {
        /**
         * Receives the item description as folder name and the built file name.
         */
        void accept(String folderName, String fileName);
    }
}
