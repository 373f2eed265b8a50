/*
 * Reuses ExtractTask's dialog, timer and fallback order to rewrite the OBB without the given
 * paths. It has no copy step and uses no scratch folder. setPaths must be called before execute.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;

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

    // Nothing is copied: the OBB is only repacked without the given paths
    @Override
    protected void copyEntries() {
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Unlike the parent, nothing in logDir is deleted, since this task never fills it; the OBB
        // select list is reloaded instead.
        ObbSelectFragment.getInstance().loadData();
    }

    @Override
    protected String packWithZip() {
        try {
            archiveBuilder = new ZipArchiver(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        // The size limit is not used here; the archive is only rewritten without the entries under
        // paths.
        archiveBuilder.repackExcluding(paths);
        return null;
    }

    @Override
    protected String packWithRepacker() {
        try {
            zipBuilder = new FileZipRepacker(path);
        } catch (IOException e) {
            return e.getMessage();
        }
        zipBuilder.copyEntriesExcept(paths);
        return null;
    }

    @Override
    protected String packWithDocument() {
        try {
            documentBuilder = new DocumentZipRepacker(context, path);
        } catch (IOException e) {
            return e.getMessage();
        }
        documentBuilder.copyEntriesExcept(paths);
        return null;
    }
}
