/*
 * Extracts or copies the entries a user selected into AppConfig.logDir, then deletes the loose
 * files left at the top of that folder. copyAll runs copyEntries, which calls copyItem for each
 * entry and reports progress up to 60, and then clearTempDir. copyItem picks its handling by entry
 * kind: whole archives go into a fresh random subfolder, backup archives have only one folder
 * extracted, and directories are copied as trees. Each kind first tries direct file access and
 * falls back to the Storage Access Framework when the path can't be read directly.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.SafFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件复制主要功能
 *
 */
public class FileCopier {
	
	// 定义进度条接口
	public interface ProgressListener {
		public void onProgress(int progress);
	}
	
	/**
	 * Optional. copyEntries checks it for null before each progress report.
	 */
	private ProgressListener listener;

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	private Context context;
	

	/**
	 * Pool of decoded name pieces for createTempDir. Only indices 0 to 13 are ever picked.
	 */
	private static String[] nameChars = new String[] {
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")),
			StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")) };
	

	public FileCopier(Context context) {
		this.context = context;
	}
	
	 /**
	  * Cleanup runs only if copyEntries returns normally, because its exceptions are rethrown.
	  */
	 public void copyAll(String path,List<FileEntry> entryList){
		 copyEntries(path,entryList);
		 clearTempDir();
	 }
	 
	 
		
	/**
	 * Progress is capped at 60 and reported once after each entry.
	 */
	private void copyEntries(String path,List<FileEntry> entryList) {
		// 实现提取文件功能
		try {
			// 定义进度条定时更新的变量
			int progress = 0, step;
			int count = entryList.size();

			// With 4 entries the step is 15, giving 15, 30, 45, 60. With 7 entries it is 8 and
			// ends at 56. Above 60 entries the step is 1 and the cap holds it at 60.
			if (count <= 60) {
				step = (60 / count);
			} else {
				step = 1;
			}
			for (FileEntry entry : entryList) {
				copyItem(entry,path);
				progress += step;
				if (progress > 60) {
					progress = 60;
				}
				if (listener != null)
					listener.onProgress(progress);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown after logging, so copyAll skips clearTempDir and the caller sees the
			// failure.
			throw ex;
		}
	}
	
	/**
	 * The SafFile is refreshed against the context before canRead and isUseSaf decide between
	 * direct file access and SAF. Kinds other than the three handled here are ignored.
	 */
	private void copyItem(FileEntry entry,String path) {
		SafFile safFile = new SafFile(entry.getPath());
		safFile.refreshSaf(context);
		
		if (entry.getKind() == FileEntry.EntryKind.ARCHIVE) {
			// The temp folder is created before the readability checks, so it exists even when
			// nothing gets extracted into it.
			String tempDirName = createTempDir(path);
			if (safFile.canRead()) {
				if (ZipUtils.isZipFile(entry.getPath())) {
					ZipUtils.extractAll(
							entry.getPath(),
							AppConfig.logDir+StringDecoder.decode(StringDecoder.decode(""))+tempDirName+StringDecoder.decode(StringDecoder.decode("")),
							false);
				} else if (ZipUtils3.isZipFile(entry.getPath())) {
					ZipUtils3.extractAll(
							entry.getPath(),
							AppConfig.logDir+StringDecoder.decode(StringDecoder.decode(""))+tempDirName+StringDecoder.decode(StringDecoder.decode("")),
							false);
				}
			} else if (safFile.isUseSaf()) {
				// use saf
				DocumentFile treeDocument = safFile.getDocumentFile(context);
				// Exceptions from SAF extraction are only printed, so the loop in copyEntries goes
				// on with the next entry.
				if (treeDocument != null) {
					try {
						ZipUtils2.extractTo(
								context,
								treeDocument,
								safFile.getName(),								
								AppConfig.logDir+StringDecoder.decode(StringDecoder.decode(""))+tempDirName+StringDecoder.decode(StringDecoder.decode("")),
								false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else if (entry.getKind() == FileEntry.EntryKind.BACKUP_ARCHIVE) {
			//同样存在两种情况，1是本地路径，2是saf路径，分别处理
			if (safFile.canRead()) {
				copyFolderChildren(entry);
			} 
			else if(safFile.isUseSaf()){
				//  处理 Saf 文件
				DocumentFile treeDocument = safFile.getDocumentFile(context);
				if (treeDocument != null) {
					try {
						copyDocumentChildren(treeDocument,entry);
					} catch (Exception ex) {
						ex.printStackTrace();  			
					}
				}
			}
		}
		else if (entry.getKind() == FileEntry.EntryKind.DIRECTORY) {
			//当前实体类直接复制到保存文件夹
			if (safFile.canRead()) {
				// The copy lands directly in logDir under the entry's name, not in a temp folder.
				FileUtils.copyDirectory(entry.getPath(), AppConfig.logDir+File.separator+entry.getName());			
				} 
			else if(safFile.isUseSaf()){
				//  处理 Saf 文件
				DocumentFile treeDocument = safFile.getDocumentFile(context);
				if (treeDocument != null) {
					try {
						// Passes the SafFile itself as the source File. copyTree then lists its
						// children through DocumentFileHelper.
						copyTree(safFile,AppConfig.logDir+File.separator+entry.getName());
					} catch (Exception ex) {
						ex.printStackTrace();  			
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Extracts only the first matching folder, found by scanning entry names. If the list is null,
	 * empty or has no match, nothing is extracted.
	 */
	private void copyDocumentChildren(DocumentFile treeDocument,FileEntry entry){
		List<String> selectedList=new ArrayList<String>();
	
		List<String> entryNames=ZipUtils2.listEntryNames(context, treeDocument);
		if(entryNames!=null && entryNames.size()>=1){
			for(String fullPath:entryNames){
				// For the first entry whose name ends with or equals the marker, its parent path
				// is taken as the backup root inside the archive. The leaf name of that root
				// becomes the folder name under logDir.
				if (fullPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))|| fullPath.equals(StringDecoder.decode(StringDecoder.decode("")))) {
					//获得压缩包路径（此路径相当于根目录）
				String pathInZip = ZipUtils3.parentPath(fullPath);
				//最终获得到备份文件夹的名字
				String backupFolderName = ZipUtils3.leafName(pathInZip);
				ZipUtils2.extractMatching(context,treeDocument,AppConfig.logDir, backupFolderName, pathInZip);
				// Stops after the first match, so later backup folders in the same archive are
				// never extracted.
				break;
				}
			}
		}
		}
				
		/**
		 * Local-file counterpart of copyDocumentChildren. ZipUtils is tried before ZipUtils3, both
		 * for listing and for extraction.
		 */
		private void copyFolderChildren(FileEntry entry){
				List<String> entryNames=new ArrayList<String>();
				//遍历压缩包中的条目，找到第一个符合条件的条目后解压其所在的文件夹
				if (ZipUtils.isZipFile(entry.getPath())) {
					entryNames = ZipUtils.listEntries(entry.getPath());
				} else if (ZipUtils3.isZipFile(entry.getPath())) {
					entryNames = ZipUtils3.listEntryNames(entry.getPath());
				}
				// If neither utility recognises the archive, entryNames stays empty and nothing is
				// extracted.
				for (String fullPath : entryNames) {
					if (fullPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))|| fullPath.equals(StringDecoder.decode(StringDecoder.decode("")))) 
						
					{
							//获得压缩包路径（此路径相当于根目录）
						String pathInZip = ZipUtils3.parentPath(fullPath);
							//最终获得到备份文件夹的名字
						String backupFolderName = ZipUtils3.leafName(pathInZip);
						if (ZipUtils.isZipFile(entry.getPath())) {
							ZipUtils.extractFiltered(entry.getPath(),
									AppConfig.logDir, backupFolderName, pathInZip);
						} else if (ZipUtils3.isZipFile(entry.getPath())) {
							ZipUtils3.extractPrefixed(entry.getPath(),
									AppConfig.logDir, backupFolderName, pathInZip);
						}
					break;
				 }
			  }
			
	       }		
	
	// 复制完之后，清空保存文件夹中的文件
		private void clearTempDir() {
			// Deletes only plain files directly inside logDir. Subfolders, including temp and
			// extracted folders, are kept.
			File copiedDir = new File(AppConfig.logDir);
			String[] children = copiedDir.list();
			if (children == null || children.length < 1) {
				return;
			}
			for (int i = 0; i < children.length; i++) {
				String fileName = children[i];
				String filePath = AppConfig.logDir+StringDecoder.decode(StringDecoder.decode(""))+fileName;
				if (new File(filePath).isFile()) {
					new File(filePath).delete();
				}
			}
		}
	
	// 创建临时文件夹
		private String createTempDir(String root) {
			// Builds a name from a decoded prefix plus six random pieces of nameChars. It makes
			// that folder under logDir; the root argument plays no part in the path.
			StringBuilder builder = new StringBuilder(StringDecoder.decode(StringDecoder.decode("")));
			for (int i = 0; i < 6; i++) {
				// Math.random() is in [0, 1), so the product is in [0, 14) and byteValue truncates
				// it to an index from 0 to 13.
				int charIndex = new Double(Math.random() * 14).byteValue();
				builder.append(nameChars[charIndex]);
			}
			new File(AppConfig.logDir+StringDecoder.decode(StringDecoder.decode(""))+builder.toString()).mkdir();
			// Returns only the folder name. Callers add logDir and separators themselves.
			return builder.toString();
		}
		
		// using saf to copy dir 
		private void copyTree(File from,String to){
			// Recursively copies every file and subfolder of a SAF-visible tree into the local
			// path to. Each file is read through a content-resolver descriptor in 5 KB chunks. Any
			// exception stops the copy at the current level and is only printed.
			FileInputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				new File(to).mkdirs();
				//当前源文件夹的所有子项目（文件或者文件夹）
				List<File> fileList=DocumentFileHelper.listFiles(context, from);
				
				for(int i=0;i<fileList.size();i++){
					if(fileList.get(i).isFile()){
						// Files are opened by URI through the content resolver rather than by
						// path.
						Uri uri = DocumentFileHelper.toUri(fileList.get(i).getPath());
						ParcelFileDescriptor pfd = context.getContentResolver()
					               .openFileDescriptor(uri, StringDecoder.decode(StringDecoder.decode("")));
						inStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
				        outStream = 
				                 new FileOutputStream(to+File.separator+fileList.get(i).getName());
				        byte[] buff = new byte[5*1024];
						int len = 0;
						while((len = inStream.read(buff)) != -1){
							outStream.write(buff,0, len);
						}
						// Both streams are closed after each file. The finally block closes the
						// last pair again if the loop ends early.
						outStream.flush();
						outStream.close();
						inStream.close();
					 }
					if(fileList.get(i).isDirectory()){
						// Each nested call handles its own exceptions, so a failing subfolder does
						// not stop its siblings.
						copyTree(fileList.get(i),to+File.separator+fileList.get(i).getName());
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally {
					// Each close is guarded separately, so a failure closing the input still lets
					// the output be closed.
					try {
							if (inStream != null) {
									inStream.close();
								}
						} catch (IOException e) {
							e.printStackTrace();
						}
					try {
							if (outStream != null) {
								outStream.close();
								}
						} catch (IOException e) {
							e.printStackTrace();
						}
			}
		}
		
	}
