/*
 * Restores the selected entries in RESTORE mode into AppConfig.backupDir, then deletes the loose
 * files at the top of that folder. For each entry, execute runs processAll, which picks local zip
 * handling through ZipUtils or ZipUtils3, or SAF handling through ZipUtils2. Each extractor scans
 * archive entry names for the first one containing any of AppConfig.secretNames. From that match
 * it derives a path prefix and extracts either the whole archive or only that prefix. setListener
 * must be called before execute.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FileSearchTask {

	// 定义进度条接口
	public interface ProgressListener {
		public void onProgress(int progress);
	}

	private Context context;
	private String path;
	/**
	 * Entries to restore. Only those whose mode is RESTORE are extracted, but every entry advances
	 * progress.
	 */
	private List<FileEntry> entries;
	private ProgressListener listener;

	public FileSearchTask(Context context, String path, List<FileEntry> entries) {
		super();
		this.context = context;
		this.path = path;
		this.entries = entries;
	}

	/**
	 * 将选中条目中的内容解压到备份文件夹下
	 * @param path  路径（未使用）
	 * @param entryList  待处理的条目列表
	 */
	private void processAll(String path,List<FileEntry> entryList) {
				
		   try {
			   int progress = 0, step;
			   int count = entryList.size(); 
			   if (count <= 60) {
				     step = (60 / count);
				   } else {
					     step = 1;
				   }
			   
				for (FileEntry entry : entryList) {
					// Non-RESTORE entries are skipped, but they still add a step to progress.
					if (entry.getMode() == FileEntry.EntryMode.RESTORE) {
						SafFile safFile = new SafFile(entry.getPath());
						safFile.refreshSaf(context);
						if (safFile.canRead()) {
							// local zip or folder
							if (ZipUtils.isZipFile(entry.getPath())) {
								extractByPrefix(entry);
							} else if (ZipUtils3.isZipFile(entry.getPath())) {
								extractLocalByPrefix(entry);
							}
						} else if (safFile.isUseSaf()) {
							// use saf zip or folder
							DocumentFile targetDocumentFile = safFile
									.getDocumentFile(context);
							if (targetDocumentFile != null
									&& targetDocumentFile.canRead()) {
								// Only FileNotFoundException is handled here. Any other exception
								// reaches the outer catch and stops the remaining entries.
								try {
									extractDocumentByPrefix(entry,
											targetDocumentFile);
								} catch (FileNotFoundException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					progress += step;
					if (progress > 60) {
						progress = 60;
					}
					// No null check is made here. Without a listener this throws, and the outer
					// catch ends the loop after only printing the error.
					listener.onProgress(progress);
				}

		   } catch (Exception ex) {
			   ex.printStackTrace();
		   }
	}

	/**
	 * Scans entries in order and acts only on the first one that contains a secret name. The two
	 * breaks keep any later matches from being extracted.
	 */
	private void extractByPrefix(FileEntry entry) {
		boolean extracted = false;
		List<String> entryFullPaths = ZipUtils.listEntries(entry.getPath());
		for (String fullPath : entryFullPaths) {
			for (String secretName : AppConfig.secretNames) {
				if (fullPath.contains(secretName)) {
					int index = fullPath.indexOf(secretName);
					// The prefix keeps the path up to the end of the matched name. For example,
					// "x/y/k/z.dat" with name "k" at index 4 gives "x/y/k" before parentPath trims
					// it.
					String prefix = fullPath.substring(0, index
							+ secretName.length());
					prefix = ZipUtils3.parentPath(prefix);
					// An empty prefix means the match is at the archive root, so the whole archive
					// is extracted.
					if (prefix.equals("")) {
						ZipUtils.extractAll(entry.getPath(), AppConfig.backupDir,
								false);
					} else {
						ZipUtils.extractFiltered(entry.getPath(), AppConfig.backupDir,
								null, prefix);
					}
					extracted = true;
					break;
				}
			}
			if (extracted) {
				break;
			}
		}
	}

	/**
	 * Same search as extractByPrefix but reads and extracts through ZipUtils3, for archives
	 * ZipUtils does not recognise.
	 */
	private void extractLocalByPrefix(FileEntry entry) {
		boolean extracted = false;
		List<String> entryFullPaths = ZipUtils3.listEntryNames(entry.getPath());
		for (String fullPath : entryFullPaths) {
			for (String secretName : AppConfig.secretNames) {
				if (fullPath.contains(secretName)) {
					int index = fullPath.indexOf(secretName);
					String prefix = fullPath.substring(0, index
							+ secretName.length());
					prefix = ZipUtils3.parentPath(prefix);
					if (prefix.equals("")) {
						ZipUtils3.extractAll(entry.getPath(), AppConfig.backupDir,
								false);
					} else {
						ZipUtils3.extractPrefixed(entry.getPath(),
								AppConfig.backupDir, null, prefix);
					}
					extracted = true;
					break;
				}
			}
			if (extracted) {
				break;
			}
		}
	}

	/**
	 * SAF version of the prefix search. The archive is read through its DocumentFile, and the
	 * match and prefix are printed to standard output.
	 */
	private void extractDocumentByPrefix(FileEntry entry,
			DocumentFile targetDocumentFile) throws Exception {
		boolean extracted = false;
		List<String> entryFullPaths = ZipUtils2.listEntryNames(context,
				targetDocumentFile);
		for (String fullPath : entryFullPaths) {
			for (String secretName : AppConfig.secretNames) {
				if (fullPath.contains(secretName)) {
					System.out.println(StringDecoder.decode(StringDecoder.decode(""))+fullPath);
					int index = fullPath.indexOf(secretName);
					String prefix = fullPath.substring(0, index
							+ secretName.length());
					System.out.println(StringDecoder.decode(StringDecoder.decode(""))+prefix);
					prefix = ZipUtils3.parentPath(prefix);
					if (prefix.equals("")) {
						// A whole-archive extraction through SAF needs the entry's name as well as
						// the document.
						ZipUtils2.extractTo(context, targetDocumentFile,
								entry.getName(), AppConfig.backupDir, false);
					} else {
						ZipUtils2.extractMatching(context, targetDocumentFile,AppConfig.backupDir, null, prefix);
					}
					extracted = true;
					break;
				}
			}
			if (extracted) {
				break;
			}
		}
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Order matters: loose files are deleted from backupDir only after every entry has been
	 * processed.
	 */
	public void execute() {
		processAll(path, entries);
		clearTempDir();
	}

	/**
	 * Removes only plain files directly inside backupDir. Extracted folders are kept.
	 */
	private void clearTempDir() {
		File copiedDir = new File(AppConfig.backupDir);
		String[] children = copiedDir.list();
		if (children == null || children.length < 1) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			String fileName = children[i];
			String filePath = AppConfig.backupDir+StringDecoder.decode(StringDecoder.decode(""))+fileName;
			if (new File(filePath).isFile()) {
				new File(filePath).delete();
			}
		}
	}
}
