package com.cc.dsmmNew.extract;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.fragment.ObbSelectFragment;

import java.io.IOException;
import java.util.List;

/**
 * Removes the selected mod folders from the OBB: every entry of the OBB
 * is copied into a new one except those under the given paths.
 */
public class ExtractTask3 extends ExtractTask {

    private List<String> paths;

    public ExtractTask3(Context context, String path) {
        super(context, path);
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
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
}
