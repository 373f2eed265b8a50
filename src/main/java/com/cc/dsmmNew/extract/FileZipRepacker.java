package com.cc.dsmmNew.extract;

import com.strings.crypto.codec.core.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to repack a zip archive and contain additional contents
 * from a list of files and folders.
 */
public class FileZipRepacker {
	private ZipFile zipFile = null;
	private ZipOutputStream zipOut = null;
	
	private Boolean cancelled = false;
	private long extraBytes = 0;
	
	private String sourcePath;
	private String tempPath;
	
	private File sourceFile;
	private File tempFile;
	
	private List<String[]> entries;
	
	private static final byte[] buffer = new byte[4 * 1024 * 1024];
	
	/**
	 * Default constructor.
	 * Opens the zip archive for reading and the temporary file for writing.
	 * 
	 * @param 	path 				A fully qualified path pointing to the file.
	 * @throws 	IOException 		If the output stream (or a temporary file) can't be opened.
	 * @throws 	FileNotFoundException  when an invalid path is specified
	 */
	public FileZipRepacker(String path) throws IOException {
		this(path, path.substring(0, path.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1)
				+ StringDecoder.decode(StringDecoder.decode("")));
	}
	
	/**
	 * Constructor which allows setting the path of the temporary file.
	 * Opens the zip archive for reading, and writes new files to the destination.
	 * 
	 * @param 	path 				A fully qualified path pointing to the file.
	 * @param 	temporaryFilePath 	A fully qualified path pointing to the temporary file.
	 * @throws 	IOException 		If the output stream (or a temporary file) can't be opened.
	 * @throws 	FileNotFoundException  when an invalid path is specified
	 */
	public FileZipRepacker(String path, String temporaryFilePath) throws IOException {
		this.sourcePath = path;
		this.sourceFile = new File(sourcePath);
		this.zipFile = new ZipFile(sourceFile);
		
		this.tempPath = temporaryFilePath;
		this.zipOut = new ZipOutputStream(new FileOutputStream(tempPath));
		this.tempFile = new File(tempPath);
		this.entries = new ArrayList<String[]>();
	}
	
	/**
	 * Used to track the progress of the repacker against file sizes.
	 * Set this to the remaining, uncompressed content size.
	 * 
	 * @param extraBytes 	the remaining data size.
	 */
	public void setExtraBytes(long extraBytes) {
		this.extraBytes = extraBytes;
	}
	
	/**
	 * Helper function to copy an input stream to an output stream.
	 * Note: The input stream is closed by this function.
	 * @param in The input stream.
	 * @param out The output stream.
	 */
	public void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			int length = 1;
			while (true) {
				length = in.read(buffer);
				if (length == -1) {
					break;
				}
				out.write(buffer, 0, length);
				out.flush();
			}
		}
		catch (IOException ex) {
			throw ex;
		}
		finally {
			try {
				in.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Adds an entry to the list of content to merge with zip archive.
	 * 
	 * @param entry an array of String, containing a path and an entry name.
	 * 		  for example, { "/mnt/shared/populous.bmp", "populous.bmp" }
	 */
	public void addEntry(String[] entry) {
		this.entries.add(entry);
	}
	
	/**
	 * Copies all zip entries except those whose names equal or start with
	 * one of the given names, then replaces the source file.
	 * @param exclusionList exclude entry's name
	 */
	public void copyEntriesExcept(List<String> exclusionList) {
		try {
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements() && !cancelled) {
				ZipEntry entry = zipEntries.nextElement();
				boolean exclude = false;
				for (String name : exclusionList) {
					if (entry.getName().equals(name)
					|| entry.getName().startsWith(name)) {
						exclude = true;
						break;
					}
				}
				
				if (!exclude) {
					zipOut.putNextEntry(entry);
	                if (!entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
	                	copyStream(zipFile.getInputStream(entry), zipOut);
	                }
	                zipOut.closeEntry();
				}
	        }
	        if (!cancelled) {
				zipOut.close();
				if (!tempFile.renameTo(sourceFile)) {
					throw new IOException(tempPath);
				}
			}
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		finally {
			close();
		}
	}
	
	/**
	 * Appends a list of Directories and Files to a zip archive.
	 * If a path of a file doesn't exist, an error is thrown and the archive is left as it was.
	 */
    public void writeArchive() {
		try {
	    	HashMap<String, String> entryMap = new HashMap<String, String>();
	    	
			if (this.entries != null && this.entries.size() > 0) {
				for (String[] entry : this.entries) {
		    		entryMap.putAll(addPaths(zipOut, entry[0], entry[1]));
		    	}
			} 
			else {
				throw new FileNotFoundException(StringDecoder.decode(StringDecoder.decode("")));
			}
				
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
	        while (zipEntries.hasMoreElements() && !cancelled) {
	        	ZipEntry entry = zipEntries.nextElement();
				if (entryMap.get(entry.getName()) == null) {
					zipOut.putNextEntry(entry);
					if (!entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
						copyStream(zipFile.getInputStream(entry), zipOut);
					}
					
					zipOut.closeEntry();
				}
	        }
	        
	        if (!cancelled) {
				zipOut.close();
				if (!tempFile.renameTo(sourceFile)) {
					throw new IOException(tempPath);
				}
			}
	    }
        catch (Exception ex) {
        	throw new RuntimeException(ex);
        }
        finally {
			close();
        }
    }
    
    public int getProgress() {
    	int result = 0;
    	
    	try {
    		if (!tempFile.exists()) {	
    			result = 100;
    		}
    		else {
    			double totalSize = 1.0 * (this.sourceFile.length() + this.extraBytes);
    			
    			result = (int)(40 * (tempFile.length() / totalSize) + 60);
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Helper function for creating an archive.
     * It adds a file/directory to a zip output stream and returns the paths added.
     * 
     * @param target The zip output stream.
     * @param sourcePath The source path (a file, or a directory 
     * 		  having files within it, or a combination of a directory 
     * 		  or files within a directory).
     * @param virtualPath The path inside the Zip target. A directory structure
     * 		  will be created if the path given does not exist. 
     * 		  Note: keeping virtualPath an empty String has the effect of zipping
     * 		  the sourcePath.
     * @return Map<String, String> containing the entry names added.
     */
	private Map<String, String> addPaths(ZipOutputStream target, String sourcePath, String virtualPath) throws IOException {
		HashMap<String, String> entryMap = new HashMap<String, String>();
		File file = new File(sourcePath);
		if (file.isFile()) {
			if (virtualPath != null && !virtualPath.equals("")) {
				addPathTo(target, sourcePath, virtualPath, entryMap);
			}
			else {
				addPathTo(target, sourcePath, sourcePath, entryMap);
			}
		}
		else {
			addPathTo(target, sourcePath, virtualPath, entryMap);
		}
		
		return entryMap;
	}
 
    /**
     * Helper function for creating an archive.
     * It adds a single path to a zip output stream.
     * 
     * @param target the zip output stream
     * @param sourcePath the source path (a file, or a directory 
     * 		  having folders within it, or a combination of a directory 
     * 		  or folders within a directory)
     * @param virtualPath the path inside the Zip target. A directory structure
     * 		  will be created if the path given does not exist. 
     * 		  Note: keeping virtualPath an empty String has the effect of zipping
     * 		  the sourcePath
     * @param entryMap the map the added entry names are put into
     */
    private void addPathTo(ZipOutputStream target, 
    								String sourcePath, 
    								String virtualPath, 
    								Map<String, String> entryMap) throws IOException {
    	try {
	    	File file = new File(sourcePath);
	    	if (file.isFile()) {
	    		if (virtualPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
	    			entryMap.put(virtualPath + file.getName(), virtualPath + file.getName());
	    			writeFileEntry(target, file.getPath(), virtualPath + file.getName());
	    		}
	    		else {
	    			entryMap.put(virtualPath, file.getName());
	    			writeFileEntry(target, file.getPath(), virtualPath);
	    		}
	    	}
	    	else {
		    	String[] dirList = file.list();
		    	for (int i = 0; i < dirList.length; i++) {
		    		String childName = dirList[i];
		    		File childFile = new File(file.getPath() + StringDecoder.decode(StringDecoder.decode("")) + childName);
		    		if (childFile.isDirectory()) {
		    			String childPath;
		    			if (virtualPath != null && !virtualPath.equals("")) {
		    				target.putNextEntry(new ZipEntry(virtualPath + StringDecoder.decode(StringDecoder.decode("")) + childName
		    						+ StringDecoder.decode(StringDecoder.decode(""))));
		    				childPath = virtualPath + StringDecoder.decode(StringDecoder.decode("")) + childName;
		    			}
		    			else {
		    				target.putNextEntry(new ZipEntry(childName + StringDecoder.decode(StringDecoder.decode(""))));
		    				childPath = childName;
		    			}
		    			entryMap.put(childPath + StringDecoder.decode(StringDecoder.decode("")), childPath + StringDecoder.decode(StringDecoder.decode("")));
		    			addPathTo(target, sourcePath + StringDecoder.decode(StringDecoder.decode("")) + childName, childPath, entryMap);
		    		}
		    		else {
		    			if (virtualPath != null && !virtualPath.equals("")) {
		    				entryMap.put(virtualPath + StringDecoder.decode(StringDecoder.decode("")) + childName,
		    						virtualPath + StringDecoder.decode(StringDecoder.decode("")) + childName);
		    				writeFileEntry(target, childFile.getPath(), virtualPath + StringDecoder.decode(StringDecoder.decode("")) + childName);
		    			}
		    			else {
		    				entryMap.put(childName, childName);
		    				writeFileEntry(target, childFile.getPath(), childName);
		    			}
		    		}
		    	}
	    	}
	    }
	    catch (Exception ex) {
	    	throw ex;
	    }
    }
    
    /**
     * Helper function for creating an archive.
     * Writes a file entry to Zip stream target.
     * @param target The Zip stream target.
     * @param inputPath file path.
     * @param entryName The entry name inside the archive.
     */
    private void writeFileEntry(ZipOutputStream target, String inputPath, String entryName) throws IOException {
    	try {
			target.putNextEntry(new ZipEntry(entryName));
			InputStream in = new FileInputStream(inputPath);
			copyStream(in, target);
		} 
		catch (Exception e) 
		{
			throw e;
		}
    }
    
    /**
	 * Closes the archive and the output stream and deletes the temporary file.
	 */
    public void close() {
		try {			
			if (zipFile != null) {
				zipFile.close();
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
        
    	try {			
			if (zipOut != null) {
				zipOut.close();
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

        if (this.tempFile.exists()) {
			this.tempFile.delete();
        }
	}
}
