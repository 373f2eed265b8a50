/*
 * Builds the list of mods for the picker screen by joining SaveModData records stored with LitePal
 * with a scan of AppConfig.cacheDir, and marks mods whose name already appears as a folder inside
 * the checked OBB. Stored records are loaded first and keyed by file path, so the scan can reuse a
 * cached entry, rescan a file whose time changed, or scan and batch-save a new file. getCheckedObb
 * and the ZipUtils helpers then supply the set of folder names in the selected OBB, which decides
 * order and checked state. As an AsyncTask it shows a progress dialog, loads on a worker thread
 * and hands the list to the ObbListListener on the UI thread.
 */
package com.cc.dsmmNew.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.callback.ObbListListener;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.NamedStructure;
import com.cc.dsmmNew.entity.ObbData;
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
 * 加载mod列表的任务
 */
@SuppressWarnings("rawtypes, unchecked")
public class ModListLoader extends AsyncTask<String, String, List<FileEntry>> {

    private Context context;
    private ProgressDialog progressDialog;

    private ObbListListener listener;
    public void setListener(ObbListListener listener) {
        this.listener = listener;
    }

    /**
     * Number of entries marked checked because the selected OBB already holds a folder of the same
     * name; it is written during the background load, so it is only meaningful after the list has
     * been delivered.
     */
    private int checkedCount = 0;
    public int getCheckedCount() { return checkedCount; }

    public ModListLoader(Context context) {
        this.context = context;
        checkedCount = 0;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work; the dialog cannot be dismissed by the
        // user and is closed only by deliver or onCancelled.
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
     * Returns the parent entry followed by the mods, or null if an exception is thrown before
     * modList is created; scanned changes are written to the database as a side effect.
     */
    protected List<FileEntry> loadMods(String[] params) {
        List<FileEntry> entries = new ArrayList<>();
        List<FileEntry> modList = null;
        try {
            // Limits the stored records to those whose query condition ends with the ZIP mode
            // value.
            FluentQuery query = LitePal
                    .where(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(FileEntry.EntryMode.ZIP.getValue()).toString());
            Class modDataClass;
            try {
                // A missing class becomes a NoClassDefFoundError, which is an Error, so the
                // catch(Exception) below does not catch it and it escapes doInBackground.
                modDataClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            List<SaveModData> savelistAll = query.find(modDataClass);
            // Both maps are keyed by file path: saveModMap tells the directory scan which files
            // are already known, and entryMap finds the list entry to replace or drop when a file
            // changed.
            Map<String, SaveModData> saveModMap = new HashMap<>();
            Map<String, FileEntry> entryMap = new HashMap<>();
            if (savelistAll != null) {
                Set<String> existFileUrl = new HashSet<>();
                for (SaveModData modData : savelistAll) {
                    SafFile safFile = new SafFile(modData.getFilePath());
                    // The SAF state is refreshed before the existence check so that paths reached
                    // through the Storage Access Framework are judged correctly.
                    safFile.refreshSaf(context);
                    // A record whose file no longer exists is deleted from the database and left
                    // out of the list.
                    if (!safFile.exists()) {
                        modData.delete();
                        continue;
                    }

                    // Only the first record for a path is used; any later record with the same
                    // path is deleted, leaving one record per file.
                    if (existFileUrl.add(modData.getFilePath())) {
                        FileEntry entry = new FileEntry(safFile, modData.getModStructure());
                        entry.setModName(modData.getModInZipName());
                        entries.add(entry);
                        saveModMap.put(modData.getFilePath(), modData);
                        entryMap.put(modData.getFilePath(), entry);
                    } else if (existFileUrl.contains(modData.getFilePath())) {
                        modData.delete();
                    }
                }
                existFileUrl.clear();
            }

            List<SaveModData> saveList = new ArrayList<>();
            // listFiles can return null, which the loop condition handles by running no
            // iterations.
            File modsDir = new File(AppConfig.cacheDir);
            if (modsDir.exists() && modsDir.isDirectory()) {
                File[] files = modsDir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    File modFile = files[i];
                    SafFile safFile = new SafFile(modFile.getPath());
                    if (modFile.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        SaveModData sData =  saveModMap.get(modFile.getPath());
                        // A file with no stored record is scanned; a result of NONE means it is
                        // not a mod, so it is neither listed nor saved.
                        if (sData == null) {
                            NamedStructure namedStructure = ArchiveChecker.scanArchive(modFile.getPath());
                            if (namedStructure.getStructure() != FileEntry.EntryKind.NONE) {
                                FileEntry f = new FileEntry(safFile, namedStructure.getStructure());
                                f.setModName(namedStructure.getName());
                                entries.add(f);

                                // New records are collected and saved together after the scan
                                // rather than one by one.
                                SaveModData saveModData = new SaveModData(modFile.getPath(), modFile.lastModified());
                                saveModData.setModStructure(namedStructure.getStructure().getValue());
                                if (namedStructure.getName() != null) {
                                    saveModData.setModInZipName(namedStructure.getName());
                                }
                                saveList.add(saveModData);
                            }
                        } else {
                            long loadedTime = saveModMap.get(modFile.getPath()).getFileTime();
                            // A changed modification time triggers a rescan; for example a stored
                            // time of 1000 against a current 2000 rescans, while equal times keep
                            // the cached entry unscanned.
                            if (loadedTime != modFile.lastModified()) {
                                NamedStructure namedStructure = ArchiveChecker.scanArchive(modFile.getPath());
                                SaveModData saveModData = saveModMap.get(modFile.getPath());
                                // The position is looked up afresh for each file, so a removal for
                                // an earlier file, which shifts later entries, does not leave a
                                // stale index.
                                int index = entries.indexOf(entryMap.get(modFile.getPath()));

                                if (namedStructure.getStructure() != FileEntry.EntryKind.NONE) {
                                    saveModData.setFileTime(modFile.lastModified());
                                    saveModData.setModStructure(namedStructure.getStructure().getValue());
                                    saveModData.setFileType(FileEntry.EntryMode.ZIP.getValue());
                                    if (namedStructure.getName() != null) {
                                        saveModData.setModInZipName(namedStructure.getName());
                                    }
                                    saveModData.save();
                                    FileEntry f = new FileEntry(safFile, namedStructure.getStructure());
                                    // The name comes from the record, so an older name is kept
                                    // when the new scan reports none.
                                    f.setModName(saveModData.getModInZipName());
                                    entries.set(index, f);
                                } else {
                                    // A known file that now scans as NONE loses both its record
                                    // and its list entry.
                                    saveModData.delete();
                                    entries.remove(index);
                                }
                            }
                        }
                    } else if (modFile.isDirectory() && saveModMap.get(modFile.getPath()) == null) {
                        FileEntry.EntryKind entryKind = ArchiveChecker.checkDirectory(modFile.getPath());
                        if (entryKind == FileEntry.EntryKind.FOLDER) {
                            FileEntry f = new FileEntry(safFile, entryKind);
                            f.setModName(modFile.getName());
                            entries.add(f);

                            SaveModData saveModData = new SaveModData(modFile.getPath(), modFile.lastModified());
                            saveModData.setModStructure(entryKind.getValue());
                            saveModData.setModInZipName(modFile.getName());
                            saveList.add(saveModData);
                        }
                    }

                }
            }

            if (saveList.size() > 0) {
                LitePal.saveAll(saveList);
                saveList.clear();
            }
            saveModMap.clear();

            Set<String> subName = null;
            // Each getCheckedObb call runs its own database query.
            if (getCheckedObb() != null) {
                String obbUrl = getCheckedObb().getPath();
                SafFile obbItem = new SafFile(obbUrl);
                obbItem.refreshSaf(context);
                // A readable file is tried as a zip with ZipUtils and then ZipUtils3; an
                // unreadable one is read through its DocumentFile when it uses SAF. If no branch
                // applies, subName stays null and no entry is checked.
                if (obbItem.canRead()) {
                    if (ZipUtils.isZipFile(obbUrl)) {
                        subName = ZipUtils.listSubdirNames(obbUrl);
                    } else if (ZipUtils3.isZipFile(obbUrl)) {
                        subName = ZipUtils3.listDirNames(obbUrl);
                    }
                } else if (obbItem.isUseSaf()) {
                    DocumentFile file = obbItem.getDocumentFile(context);
                    if (file != null) {
                        subName = ZipUtils2.listSubfolderNames(context, file);
                    }
                }
            }

            modList = new ArrayList<>();
            // The parent entry always sits at index 0, so the mods start at index 1.
            modList.add(new FileEntry(StringDecoder.decode(StringDecoder.decode("")), FileEntry.EntryMode.PARENT));

            // 已在选中OBB中存在的mod排在前面
            if (subName != null) {
                // A match is inserted at index 1, so matches end up in reverse scan order ahead of
                // the rest; for entries A, B, C with A and C in the OBB the result is parent, C,
                // A, B.
                for (FileEntry f : entries) {
                    if (f.getModName() != null && subName.contains(f.getModName())) {
                        f.setChecked(true);
                        modList.add(1, f);
                        checkedCount++;
                    } else {
                        modList.add(f);
                    }
                }
            } else {
                modList.addAll(entries);
            }

            entries.clear();
        } catch (Exception ex) {
            publishProgress(StringDecoder.decode(StringDecoder.decode("")));
        }

        return modList;
    }

    protected void showToast(String[] params) {
        Toast.makeText(context, params[0], Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener must be set before the task finishes, since it is called without a null check.
     */
    protected void deliver(List<FileEntry> files) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        this.listener.onListLoaded(files);
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Loads every stored OBB record and returns the first marked as checked, or null when none is.
     */
    private ObbData getCheckedObb() {
        ObbData checkedObb = null;
        Class obbClass;
        try {
            obbClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        List<ObbData> obbs = LitePal.findAll(obbClass);
        if (obbs != null && obbs.size() >= 1) {
            for (ObbData obb : obbs) {
                if (obb.isCheck()) {
                    checkedObb = obb;
                    break;
                }
            }
        }
        obbs.clear();
        return checkedObb;
    }

}
