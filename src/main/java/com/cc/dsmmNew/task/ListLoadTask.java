/*
 * Loads the user app list from AppLister on a background thread. A dialog the user cannot cancel
 * is shown in onPreExecute and stays until deliverResult closes it and passes the list to
 * ListLoadCallback.onLoaded.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cc.dsmmNew.entity.ModItem;
import com.cc.dsmmNew.extract.AppLister;
import com.strings.crypto.codec.core.StringDecoder;

import java.util.List;

public class ListLoadTask extends AsyncTask<String, String, List<ModItem>> {

	public interface ListLoadCallback {
		void onLoaded(List<ModItem> apps);
	}

	private ProgressDialog dialog;
	private Context context;
	private ListLoadCallback listener;

	public ListLoadTask(Context context) {
		super();
		this.context = context;
	}

	public void setListener(ListLoadCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected List<ModItem> doInBackground(String... params) {
		return loadApps(params);
	}

	@Override
	protected void onPostExecute(List<ModItem> result) {
		deliverResult(result);
	}

	protected List<ModItem> loadApps(String[] params) {
		return AppLister.listUserApps(context);
	}

	protected void deliverResult(List<ModItem> result) {
		if (dialog != null) dialog.dismiss();
		// The listener is dereferenced without a check, so setListener must be called before
		// execute.
		listener.onLoaded(result);
	}
}
