/*
 * Builds the list of OBB files from stored SaveModData records plus a scan of
 * AppConfig.downloadDir, caching each file's kind so that unchanged files are not checked again.
 * Stored OBB-mode records are loaded first and keyed by path; the scan then adds new files,
 * updates those whose time changed, and drops those that no longer qualify, writing each change
 * back through LitePal. After a successful load a parent entry is placed first, and the list is
 * passed to the ObbListListener on the UI thread once the progress dialog closes.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.callback.ObbListListener;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;
import com.cc.dsmmNew.entity.SaveModData;
import com.cc.dsmmNew.extract.ArchiveChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.FluentQuery;
import org.litepal.LitePal;

/**
 * 加载OBB文件列表的任务
 */
@SuppressWarnings("rawtypes")
public class ObbModLoader extends AsyncTask<String, String, List<FileEntry>> {

    private Context context;
    private ProgressDialog progressDialog;

    private ObbListListener listener;
    public void setListener(ObbListListener listener) {
        this.listener = listener;
    }

    public ObbModLoader(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before loading; the user cannot cancel it, and only deliver or
        // onCancelled dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(StringDecoder.decode(StringDecoder.decode("")));
        progressDialog.getWindow().setDimAmount(0f);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected List<FileEntry> doInBackground(String... params) {
        return loadMods(params);
    }

    @Override
    protected void onPostExecute(List<FileEntry> files) {
        deliver(files);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        showToast(values);
    }

    /**
     * Unlike the mod loader, entries go straight into modList, so the result is never null; after
     * a failure it may simply lack the parent entry.
     */
    protected List<FileEntry> loadMods(String[] params) {
        List<FileEntry> modList = new ArrayList<>();
        try {
            FluentQuery query = LitePal
                    .where(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(FileEntry.EntryMode.OBB.getValue()).toString());
            Class modDataClass;
            try {
                modDataClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                // This Error is not caught by the catch(Exception) below and leaves
                // doInBackground.
                throw new NoClassDefFoundError(e.getMessage());
            }
            List<SaveModData> saveObbAll = query.find(modDataClass);
            Map<String, SaveModData> saveObbMap = new HashMap<>();
            Map<String, FileEntry> entryMap = new HashMap<>();
            if (saveObbAll != null) {
                Set<String> existFileUrl = new HashSet<>();
                for (SaveModData obbData : saveObbAll) {
                    SafFile safObbItem = new SafFile(obbData.getFilePath());
                    safObbItem.refreshSaf(context);
                    // Records for files that have vanished are deleted and skipped.
                    if (!safObbItem.exists()) {
                        obbData.delete();
                        continue;
                    }
                    // The first record per path is kept; every later record with the same path is
                    // deleted.
                    if (existFileUrl.add(obbData.getFilePath())) {
                        FileEntry f = new FileEntry(safObbItem, obbData.getModStructure());
                        // The cached file type is copied into the entry so it matches what was
                        // stored.
                        f.setFileType(obbData.getFileType());
                        modList.add(f);
                        saveObbMap.put(obbData.getFilePath(), obbData);
                        entryMap.put(obbData.getFilePath(), f);
                    } else {
                        obbData.delete();
                    }
                }
                existFileUrl.clear();
            }

            List<SaveModData> saveList = new ArrayList<SaveModData>();

            File backupsDir = new File(AppConfig.downloadDir);
            if (backupsDir.exists() && backupsDir.isDirectory()) {
                File[] files = backupsDir.listFiles();
                // listFiles may return null, in which case the loop does nothing.
                for (int i = 0; files != null && i < files.length; i++) {
                    File modFile = files[i];
                    SafFile safModItem = new SafFile(modFile.getPath());

                    if (modFile.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        SaveModData sData =  saveObbMap.get(modFile.getPath());
                        // New files are classified by checkExtensions; files classified as NONE
                        // are neither listed nor recorded.
                        if (sData == null) {
                            FileEntry.EntryKind type = ArchiveChecker.checkExtensions(modFile.getPath());
                            if (type != FileEntry.EntryKind.NONE) {
                                FileEntry f = new FileEntry(safModItem, type);
                                f.setEntryMode(FileEntry.EntryMode.OBB);
                                modList.add(f);

                                // The record stores the modification time so that later loads can
                                // skip unchanged files.
                                SaveModData saveObbData = new SaveModData(modFile.getPath(), modFile.lastModified());
                                saveObbData.setModStructure(type.getValue());
                                saveObbData.setFileType(FileEntry.EntryMode.OBB.getValue());
                                saveList.add(saveObbData);
                            }
                        } else {
                            long loadedTime = saveObbMap.get(modFile.getPath()).getFileTime();
                            // A different modification time means the file changed; for example
                            // stored 500 against current 800 reclassifies it, while equal times
                            // keep the cached entry.
                            if (loadedTime != modFile.lastModified()) {
                                FileEntry.EntryKind type = ArchiveChecker.checkExtensions(modFile.getPath());
                                SaveModData saveObbData = saveObbMap.get(modFile.getPath());
                                // The index is found again for each file, so earlier removals that
                                // shift positions do not affect it.
                                int index = modList.indexOf(entryMap.get(modFile.getPath()));

                                if (type != FileEntry.EntryKind.NONE) {
                                    saveObbData.setFileTime(modFile.lastModified());
                                    saveObbData.setModStructure(type.getValue());
                                    saveObbData.setFileType(FileEntry.EntryMode.OBB.getValue());
                                    saveObbData.save();
                                    FileEntry f = new FileEntry(safModItem, type);
                                    f.setEntryMode(FileEntry.EntryMode.OBB);
                                    // set keeps the entry in its original position instead of
                                    // moving the file to the end.
                                    modList.set(index, f);
                                } else {
                                    // A file that no longer classifies as an OBB loses both its
                                    // record and its list entry.
                                    saveObbData.delete();
                                    modList.remove(index);
                                }
                            }
                        }
                    } else if (modFile.isDirectory()) {

                    }
                }
            }

            if (saveList.size() > 0) {
                // New records are saved in one batch after the scan.
                LitePal.saveAll(saveList);
                saveList.clear();
            }
            saveObbMap.clear();

            // The parent entry is inserted last at index 0, so it is present only when no
            // exception interrupted the load.
            modList.add(0, new FileEntry(StringDecoder.decode(StringDecoder.decode("")), FileEntry.EntryMode.PARENT));

        } catch (Exception ex) {
            // The error is shown as a toast through onProgressUpdate on the UI thread, and the
            // partial list is still returned.
            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
        }

        return modList;
    }

    protected void showToast(String[] params) {
        Toast.makeText(context, params[0], Toast.LENGTH_SHORT).show();
    }

    protected void deliver(List<FileEntry> files) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The listener must be set beforehand, since it is called without a null check.
        this.listener.onListLoaded(files);
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
