/*
 * Builds the mod list for the OBB file marked as selected in the LitePal database. It first loads
 * saved SaveModData records that map a mod's name inside the archive to its installed file path.
 * It then reads the OBB's directory map and a text entry that is parsed into display labels.
 * ZipUtils or ZipUtils3 read a directly readable file, and ZipUtils2 reads it through SAF. One
 * FileEntry is made per directory key, with a header entry inserted first. Errors are stored in
 * errorMessage and shown as a toast, and deliverResult picks onModsLoaded or onError.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.ObbData;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.entity.SaveModData;
import com.strings.crypto.codec.core.StringDecoder;

import org.litepal.LitePal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class ObbScanTask extends AsyncTask<String, String, List<FileEntry>> {

	public interface ObbScanCallback {
		void onModsLoaded(List<FileEntry> mods);
		void onError(String errorMsg);
	}

	/**
	 * Set by findSelectedObb or by the catch in scanMods. deliverResult uses it to decide whether
	 * an empty result means an error.
	 */
	private String errorMessage = null;
	private ObbData obbData;
	private ProgressDialog dialog;
	private Context context;
	private ObbScanCallback listener;

	public ObbScanTask(Context context) {
		super();
		this.context = context;
	}

	private void setObbData(ObbData obbData) {
		this.obbData = obbData;
	}

	public ObbData getObbData() {
		return this.obbData;
	}

	public void setListener(ObbScanCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
		// A dim amount of 0 leaves the screen behind the progress dialog undimmed.
		dialog.getWindow().setDimAmount(0);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected List<FileEntry> doInBackground(String... params) {
		return scanMods(params);
	}

	@Override
	protected void onPostExecute(List<FileEntry> result) {
		deliverResult(result);
	}

	protected List<FileEntry> scanMods(String[] params) {
		Map<String, String> zipMapDir;
		List<FileEntry> modList = new ArrayList<FileEntry>();
		try {
			// When no OBB is selected, findSelectedObb has already set errorMessage. The list
			// stays empty, so deliverResult calls onError.
			setObbData(this.findSelectedObb());
			if (getObbData() != null) {
				Map<String, String> installedMap = new HashMap<String, String>();
				Class saveModDataClass;
				try {
					saveModDataClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
				} catch (ClassNotFoundException e) {
					// NoClassDefFoundError is an Error, not an Exception, so the catch at the end
					// of scanMods does not stop it.
					throw new NoClassDefFoundError(e.getMessage());
				}
				List<SaveModData> dataList =
						(List<SaveModData>) LitePal.where(StringDecoder.decode(StringDecoder.decode("")) + FileEntry.EntryMode.MOD.getValue()).find(saveModDataClass);
				if (dataList != null) {
					for (SaveModData data : dataList) {
						// Maps each mod's name inside the archive to its saved file path. If two
						// records share a name, the later one overwrites the earlier.
						installedMap.put(
								data.getModInZipName(),
								data.getFilePath()
								);
					}
				}
				Map<String, String> zipMapLabel = null;
				zipMapDir = null;
				SafFile obbFile = new SafFile(getObbData().getPath());
				obbFile.refreshSaf(context);
				if (obbFile.canRead()) {
					// A directly readable OBB is parsed with ZipUtils when it is in zip format,
					// and with ZipUtils3 otherwise.
					boolean zip = ZipUtils.isZipFile(getObbData().getPath());
					if (zip) {
						zipMapDir = ZipUtils.mapSubdirNames(getObbData().getPath());
						zipMapLabel = this.parseModMap(ZipUtils.readTextEntry(getObbData().getPath()));
					}
					else {
						zipMapDir = ZipUtils3.mapDirEntries(getObbData().getPath());
						zipMapLabel = this.parseModMap(ZipUtils3.readKnownEntryText(getObbData().getPath()));
					}
				}
				else if (obbFile.isUseSaf()) {
					DocumentFile pickedFile = obbFile.getDocumentFile(context);
					if ((pickedFile != null) && pickedFile.canRead()) {
						zipMapDir = ZipUtils2.mapFolderEntries(context, pickedFile);
						zipMapLabel = this.parseModMap(ZipUtils2.readFirstEntryText(context, pickedFile));
					}
				}
				
				FileEntry entry;

				// If neither branch above could read the OBB, zipMapDir is still null here. The
				// keySet call then throws, and the catch below reports the error message.
				Set<String> obbKeys = zipMapDir.keySet();
				if (obbKeys != null && obbKeys.size() > 0) {
					for (String key : obbKeys) {
						entry = new FileEntry("", FileEntry.EntryMode.FILE);
						if (installedMap.get(key) != null) {
							// An installed mod is shown under the last part of its saved path, so
							// a saved path /a/b/mod.pak gives mod.pak. An uninstalled one is shown
							// under its key.
							entry.setFileName(new File(installedMap.get(key)).getName());
							entry.setModInZipName(key);
						}
						else {
							entry.setFileName(key);
							entry.setModInZipName(key);
						}
						if (zipMapLabel.get(key) != null) {
							entry.setLabel(zipMapLabel.get(key));
						}
						else {
							entry.setLabel("");
						}
						if (zipMapDir.get(key) != null) {
							// The directory name and OBB path are only set when the directory map
							// has a value for this key.
							entry.setDirName(zipMapDir.get(key));
							entry.setObbPath(obbData.getPath());
						}
						modList.add(entry);
					}
				}

				// The header is inserted whenever an OBB was found, so in that case the result
				// always has at least one entry and onModsLoaded is called.
				modList.add(0,
						new FileEntry(StringDecoder.decode(StringDecoder.decode("")), FileEntry.EntryMode.HEADER));


			}
		} catch (Exception e) {
			// Any exception replaces an earlier message. publishProgress shows it as a toast on
			// the UI thread.
			errorMessage = StringDecoder.decode(StringDecoder.decode(""));
			publishProgress(errorMessage);
		}
		return modList;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		this.showMessage(values);
	}

	protected void showMessage(String[] values) {
		Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCancelled() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	protected void deliverResult(List<FileEntry> result) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// A non-empty result goes to onModsLoaded, and an empty result with a message goes to
		// onError. An empty result with no message triggers neither callback.
		if (result.size() >= 1) listener.onModsLoaded(result);
		else if (result.size() < 1 && errorMessage != null) {
			listener.onError(errorMessage);
		}
	}

	private ObbData findSelectedObb() {
		ObbData selectedObb = null;
		boolean hasSelectedObb = false;
		Class obbDataClass;
		try {
			obbDataClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		List<ObbData> obbDataList = LitePal.findAll(obbDataClass);
		if (obbDataList != null && obbDataList.size() >= 1) {
			// The first record whose file exists, is not a directory and is checked wins, and the
			// loop stops there. Records seen before it whose file is missing or is a directory are
			// deleted from the database.
			for (ObbData data : obbDataList) {
				SafFile file = new SafFile(data.getPath());
				file.refreshSaf(context);
				if (file.exists() && !file.isDirectory()) {
					if (data.isCheck()) {
						selectedObb = data;
						hasSelectedObb = true;
						break;
					}
				}
				else {
					// forget records whose file is gone
					data.delete();
				}
			}

			// Set when records exist but none is a checked, existing file. The else branch covers
			// a database with no records.
			if (!hasSelectedObb) {
				errorMessage = StringDecoder.decode(StringDecoder.decode(""));
			}
		}
		else {
			errorMessage = StringDecoder.decode(StringDecoder.decode(""));
		}
		obbDataList.clear();
		return selectedObb;
	}

	/**
	 * Parses rawData line by line into a map from mod name to label and returns an empty map for
	 * null input. Each line is trimmed, and lines starting with the skip prefix are ignored. Only
	 * lines containing both markers are parsed: the name runs from one character after the first
	 * occurrence of one marker to the last occurrence of another, and the label is the trimmed
	 * text before the first marker. A later line with the same name overwrites the earlier one. An
	 * exception stops parsing and returns what was collected so far.
	 */
	private Map<String, String> parseModMap(String rawData) {
		Map<String, String> modLabelMap = null;
		try {
			modLabelMap = new HashMap<String, String>();
			if (rawData != null) {
				String modName, modLabel;
				Scanner scanner = new Scanner(rawData);
				while (scanner.hasNext()) {
					rawData = scanner.nextLine().trim();
					if (!rawData.startsWith(StringDecoder.decode(StringDecoder.decode("")))) {
						if (rawData.contains(StringDecoder.decode(StringDecoder.decode(""))) && rawData.contains(StringDecoder.decode(StringDecoder.decode("")))) {
							modName = rawData.substring(
									rawData.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1,
									rawData.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
							modLabel = rawData.substring(0, rawData.indexOf(StringDecoder.decode(StringDecoder.decode("")))).trim();
							modLabelMap.put(modName, modLabel);
						}
					}
				}
				scanner.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return modLabelMap;
	}
}
