/*
 * Loads stored ObbData records through LitePal in the background and deletes each record whose
 * path no longer points at an existing file. It returns the first record that is marked as
 * checked. A progress dialog shows meanwhile. On completion the listener either receives the
 * selection, is told to refresh, or gets an error message. The callback must be set before
 * execute, since onLoaded calls it without a null check.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cc.dsmmNew.callback.ObbListListener;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.strings.crypto.codec.core.StringDecoder;

import java.util.List;

import org.litepal.LitePal;

public class ObbLoadTask extends AsyncTask<String, String, ObbData> {

    private ProgressDialog progressDialog;
    private ObbListListener callback;
    /**
     * When true, a found record is passed to onObbSelected; when false, the listener is only asked
     * to refresh.
     */
    private boolean applyResult;
    private Context context;
    /**
     * Set by findObb on the background thread and read by onLoaded on the UI thread after the
     * result arrives.
     */
    private String errorMessage;

    public ObbLoadTask(Context context, boolean applyResult) {
        this.context = context;
        this.applyResult = applyResult;
    }

    public void setCallback(ObbListListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        // A dim amount of zero leaves the screen behind the dialog undimmed.
        progressDialog.getWindow().setDimAmount(0.0f);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected ObbData doInBackground(String... params) {
        return loadObb(params);
    }

    protected ObbData loadObb(String[] params) {
        return findObb();
    }

    @Override
    protected void onPostExecute(ObbData result) {
        onLoaded(result);
    }

    protected void onLoaded(ObbData result) {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null result means either no records exist or none is both present and checked.
        if (result == null) {
            callback.onMessage(this.errorMessage);
        }else {
            if (applyResult) {
                callback.onObbSelected(result);
            } else {
                callback.refresh();
            }
        }
    }
    private ObbData findObb() {
        ObbData selected = null;
        List<ObbData> data = null;
        Class cls;
        try {
            // The entity class is resolved at run time from a decoded name; a missing class is
            // rethrown as NoClassDefFoundError.
            cls = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        data = LitePal.findAll(cls);
        if (data == null || data.size() < 1) {
            this.errorMessage = StringDecoder.decode(StringDecoder.decode(""));
        } else {
            // drop records whose file is gone and pick the first checked one
            for (ObbData obb : data) {
                SafFile file = new SafFile(obb.getPath());
                file.refreshSaf(context);
                // A path that resolves to a directory counts as missing, so its record is deleted
                // too.
                if (!file.exists() || file.isDirectory()) {
                    obb.delete();
                } else {
                    // The loop stops at the first checked record, so records after it are neither
                    // checked for existence nor deleted.
                    if (obb.isCheck()) {
                        selected = obb;
                        break;
                    }
                }
            }
            if(selected == null){
                this.errorMessage =StringDecoder.decode(StringDecoder.decode(""));
            }
        }
        // Clearing the list does not affect selected, which keeps its own reference.
        data.clear();
        return selected;
    }
}
