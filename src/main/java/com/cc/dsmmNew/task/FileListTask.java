/*
 * Lists one directory in the background for a file browser and hands the sorted entries to a
 * FileListCallback. A directory readable through java.io.File is listed directly; otherwise, if it
 * is marked for SAF, its children are queried from the document tree. A parent entry may be put
 * first, and the entry matching selectedName is flagged and its index reported. The loading dialog
 * is only shown if loading is still running 400 ms after start. Failures are reported as progress
 * codes 1 to 3, each of which shows a message and closes the dialog.
 */
package com.cc.dsmmNew.task;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.DialogUtils;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.extract.FileComparator;
import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListTask extends AsyncTask<String, Integer, List<SafFile>> {

	public interface FileListCallback {
		void onFilesLoaded(List<SafFile> files, String selectName, int position);
		void onNavigate(String toast);
	}

	private Context context;
	private AlertDialog loadingDialog;
	private boolean dialogVisible;
	/**
	 * Counts the entries before the one matching selectedName; it is only advanced by the
	 * selection loop in listFiles.
	 */
	private int counter = 0;
	private int selectedIndex = 0;
	private String path, selectedName, rootPath;
	private boolean showHidden, showRoot;
	private FileListCallback listener;

	public FileListTask(Context context) {
		super();
		this.context = context;
		this.dialogVisible = true;
	}

	public void setListener(FileListCallback listener) {
		this.listener = listener;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
	}

	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	@Override
	protected void onPreExecute() {
		// The Handler binds to the thread calling execute, normally the UI thread. If
		// dismissDialog runs within the 400 ms, dialogVisible is already false and the dialog is
		// never shown, so quick loads do not flash it.
		new Handler().postDelayed(new DialogShowRunnable(), 400);
	}

	@Override
	protected List<SafFile> doInBackground(String... params) {
		return listFiles(params);
	}

	@Override
	protected void onPostExecute(List<SafFile> result) {
		deliverResult(result);
	}

	protected List<SafFile> listFiles(String[] params) {
		List<SafFile> files = new ArrayList<SafFile>();
		try {
			// The parent entry is skipped when path equals this fixed value. Otherwise it is added
			// only when the parent can be read or showRoot forces it.
			if (!path.equals(StringDecoder.decode(StringDecoder.decode("")))) {
				if (isParentAccessible(path) || showRoot) {
					// This entry is added at index 0 before sorting, so its final position is
					// decided by FileComparator.
					SafFile dotdot = new SafFile("");
					dotdot.setDeletable(true);
					files.add(dotdot);
				}
			}
			SafFile directory = new SafFile(path);
			directory.refreshSaf(context);
			if (directory.canRead()) {
				File[] array = directory.listFiles();
				File f;
				for (int i = 0; i < array.length; i++) {
					f = array[i];
					if (showHidden) {
						files.add(new SafFile(f.getPath()));
					}
					else if (!f.isHidden()) files.add(new SafFile(f.getPath()));
				}
			}
			else if (directory.isUseSaf()) {
				Uri treeUri = DocumentFileHelper.toUri(path);
				DocumentFile pickedDir = DocumentFile.fromSingleUri(context, treeUri);
				if (pickedDir.canRead()) {
					// query the children through the document tree
					Cursor c = null;
					try {
						Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
						c = context.getContentResolver().query(childrenUri,
								new String[]{StringDecoder.decode(StringDecoder.decode(""))}, null, null, null);
						String name;
						SafFile f;
						while(c.moveToNext()) {
							name = c.getString(0);
							// Names starting with this prefix count as hidden and are kept only
							// when showHidden is set.
							if (showHidden || !name.startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
								// Each child path is the parent path, a joining string and the
								// child name. The child is flagged for SAF so later access goes
								// through the document tree too.
								f = new SafFile(directory.getPath() + StringDecoder.decode(StringDecoder.decode("")) + name);
								f.setUseSaf(true);
								files.add(f);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (c != null) c.close();
					}
				}
				else {
					// Code 1 means the SAF directory itself is unreadable. handleProgress turns it
					// into a navigation message for the listener.
					publishProgress(1);
				}
			}
			else {
				// Code 2 means the directory is neither readable nor reachable through SAF.
				publishProgress(2);
			}
			if (files.size() > 1) {
				files = FileComparator.sortFiles(files);
			}
			// If the match is the third entry, counter is 2 when it is found, so selectedIndex
			// becomes 2. Without a match, selectedIndex stays 0 and nothing is flagged.
			if (selectedName != null) {
				for (SafFile file : files) {
					if (file.getName().equals(selectedName)) {
						file.setSelected(true);
						selectedIndex = counter;
						break;
					}
					counter++;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			publishProgress(3);
		}
		return files;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		handleProgress(values);
	}

	/**
	 * Runs on the UI thread. Any code closes the loading dialog, even though the background work
	 * may go on and deliver a list later.
	 */
	protected void handleProgress(Integer[] values) {
		super.onProgressUpdate(values);
		if (values[0] == 1) {
			// The message is picked by whether the absolute path lies under rootPath followed by
			// this suffix.
			String toast = new File(path).getAbsolutePath().startsWith(rootPath + StringDecoder.decode(StringDecoder.decode(""))) ? 
					StringDecoder.decode(StringDecoder.decode("")) : StringDecoder.decode(StringDecoder.decode(""));
			listener.onNavigate(toast);
		}
		else if (values[0] == 2) {
			Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
		}
		else if (values[0] == 3) {
			Toast.makeText(context, StringDecoder.decode(StringDecoder.decode("")), Toast.LENGTH_SHORT).show();
		}
		dismissDialog();
	}

	@Override
	protected void onCancelled() {
		dismissDialog();
	}
	
	protected void deliverResult(List<SafFile> result) {
		dismissDialog();
		// There is no null check on the listener, so setListener must be called before execute.
		listener.onFilesLoaded(result, selectedName, selectedIndex);
	}

	private boolean isParentAccessible(String path) {
		File parentPath = new File(path);
		parentPath = parentPath.getParentFile();
		// For a path with no parent, getParentFile returns null and the call below throws. The
		// catch in listFiles then reports code 3.
		return (parentPath.exists() && parentPath.canRead()) || DocumentFileHelper.isSafPath(parentPath);
	}

	class DialogShowRunnable implements Runnable {
		@Override
		public void run() {
			if (dialogVisible)
				loadingDialog = DialogUtils.showLoadingDialog(context);
		}
	}

	private void dismissDialog() {
		// Clearing the flag first stops a DialogShowRunnable that is still pending from showing
		// the dialog afterwards.
		dialogVisible = false;
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}
}
