/*
 * Static helpers for zip archives: check whether a path opens as a zip, list entry names or
 * top-level folders, read one entry as bytes or text, and extract a whole archive, a zip stream or
 * a filtered subtree to disk. No state is shared; each method opens and closes its own ZipFile.
 * readBytes is the common byte reader, every extraction routes each target through isInside before
 * writing, and the path string helpers and folder listings are built on countOccurrences. Most
 * failures are printed with printStackTrace and turned into a null, false, empty or partial result
 * rather than thrown to the caller.
 */
package com.cc.dsmmNew.archive;

import com.strings.crypto.codec.core.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/*====================================================================
    Class ZipUtils3.
=====================================================================*/
public class ZipUtils3 { 
    /*----------------------------------------------------------------
        Returns whether or not the file at filePath its a .zip file. 
    ----------------------------------------------------------------*/
    public static boolean isZipFile(String filePath) {
        try {
            File f = new File(filePath);

            // A missing path or a directory answers false before any open is tried, so these
            // common cases print no stack trace.
            if ((!f.exists()) || (f.isDirectory())) {
                return false;
            }

            // (If it doesnt throw an exception). 
            new ZipFile(f).close();
            
            return true;
        }
        catch(Exception e) {
            // Any failure to open the file as a zip lands here, so a corrupt archive and an
            // unreadable file both give false.
            e.printStackTrace();
            return false;
        }
    }

    /*----------------------------------------------------------------
        Returns a List with all the entry names comprised in the zip 
        archive at zipFilePath. 
    ----------------------------------------------------------------*/
    public static List<String> listEntryNames(String zipFilePath) {
        // Stays null when the path is missing or the archive cannot be opened; the list is created
        // only after a successful open, so a failure during enumeration returns the names gathered
        // so far.
        List<String> entryNames = null;
        
        try {
            if (!new File(zipFilePath).exists()) {
                return null;
            }

            ZipFile zipFile = new ZipFile(zipFilePath);
                
            entryNames = new ArrayList<String>();
        
            // Names come back in the order ZipFile enumerates them, including directory entries.
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                
                entryNames.add(entry.getName());
            }
             
            zipFile.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return entryNames;
    }

    /*----------------------------------------------------------------
        Returns the contents of the indicatedEntryName from the zip 
        archive zipFilePath, as a byte array. 
    ----------------------------------------------------------------*/
    public static byte[] readEntry(String zipFilePath, String indicatedEntryName) {
        ZipFile zipFile = null;
        byte[] readBytes = null;

        try {
            // If opening or reading throws, readBytes stays null and null is returned after the
            // finally block closes the archive.
            zipFile = new ZipFile(zipFilePath);

            ZipEntry indicatedEntry = zipFile.getEntry(indicatedEntryName);

            // An entry name that does not exist in the archive gives null, the same result as an
            // I/O error.
            if (indicatedEntry == null) {
                zipFile.close();
                
                return null;
            }

            InputStream entryStream = zipFile.getInputStream(indicatedEntry);
        
            // The whole entry is buffered in memory; readBytes itself gives null when a read
            // fails.
            readBytes = readBytes(entryStream);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Close the zip file, if it is still open.  
            if (zipFile != null) {
                try {
                    // Close errors are swallowed so they cannot replace a result that was already
                    // read.
                    zipFile.close();
                }
                catch(Exception e) {}
            }
        }

        return readBytes;
    }

    /*----------------------------------------------------------------
        Reads the whole stream into a byte array.  
    ----------------------------------------------------------------*/
    public static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBufferStream = null;

        try {
                byteBufferStream = new ByteArrayOutputStream();
            
            // Data is copied in chunks of at most 1024 bytes; a 2500-byte stream typically takes
            // reads of 1024, 1024 and 452 bytes, then read returns -1.
            byte[] buffer = new byte[1024];

            int chunk = -1;

            // The test is > -1 rather than > 0, so a read that returns 0 bytes does not end the
            // loop early.
            while ((chunk = inputStream.read(buffer)) > -1) {
                byteBufferStream.write(buffer, 0, chunk);
            }

            byteBufferStream.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
            // On a read failure any bytes already buffered are dropped and null is returned.
            return null;
        }
        finally {
            try {
                if (byteBufferStream != null) {
                    byteBufferStream.close();
                }
            }
            catch (IOException ex) { }
        }

        // Closing a ByteArrayOutputStream has no effect on its data, so toByteArray still returns
        // everything written, even after the finally block ran.
        return byteBufferStream.toByteArray();
    }

    /*----------------------------------------------------------------
        Extracts all the files at the zipFilePath, into the extractPath. 
    ----------------------------------------------------------------*/
    public static void extractAll(String zipFilePath, String extractPath, boolean preserveDirectoryName) {
        ZipFile zipFile = null;
        BufferedInputStream is = null;
        BufferedOutputStream bos = null;

        try {
            String localExtractPath = extractPath;
            
            // Make sure the target folder name ends with the expected suffix. 
            if (!extractPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                 localExtractPath += StringDecoder.decode(StringDecoder.decode(""));
            }

            zipFile = new ZipFile(zipFilePath);

            // The archive's own file name, extension included, becomes an extra folder level; an
            // archive opened as in/data.zip is extracted into a folder named data.zip under the
            // target.
            if (preserveDirectoryName) {
                String dirName = new File(zipFile.getName()).getName();
                localExtractPath += dirName + File.separator;
            }
            
            Enumeration<?> enumEntries = zipFile.entries();
            
            while (enumEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumEntries.nextElement();
                
                // Directory entries only create folders and never open a stream.
                if (entry.isDirectory()) {
                    // Create the directory.  
                    File directory = new File(localExtractPath + entry.getName());

                    // isInside compares canonical paths, so a directory entry whose name resolves
                    // outside the target folder is skipped without any message.
                    if (isInside(localExtractPath, directory)) {
                        directory.mkdirs();
                    }
                    
                    continue;
                }
                
                File destinationFile = new File(localExtractPath + entry.getName());

                // The same containment check applies to file entries; an entry that resolves
                // outside the target is skipped and extraction goes on with the next one.
                if (!isInside(localExtractPath, destinationFile)) {
                    continue;
                }
                
                is = new BufferedInputStream(zipFile.getInputStream(entry));
                
                // Parents are created here because an archive may list a file without listing
                // directory entries for its folders.
                File destinationParent = destinationFile.getParentFile();
                
                // Create the parent directory structure 
                // if needed.  
                if ((destinationParent != null) && (!destinationParent.exists())) {
                    destinationParent.mkdirs();
                }
                
                // An existing file at the destination is overwritten.
                FileOutputStream fos = new FileOutputStream(destinationFile);
                bos = new BufferedOutputStream(fos, 1024);
                
                byte[] fileData = new byte[1024];

                int fileBytesRead;
                
                // Each chunk is copied from the entry stream into the destination file until the
                // entry stream returns -1.
                while ((fileBytesRead = is.read(fileData, 0, 1024)) != -1) {                
                    fos.write(fileData, 0, fileBytesRead);
                }
                
                bos.flush();
                // The output and entry streams are closed after every file, so one open pair
                // exists at a time.
                bos.close();
                is.close();
            }            
            
            zipFile.close();
        }
        catch(Exception e) {
            // An exception ends the loop, so the remaining entries are not extracted while files
            // already written stay on disk.
            e.printStackTrace();
        }
        finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }

                if (bos != null) {
                    bos.close();
                }

                if (is != null) {
                    is.close();
                }
            }
            catch(IOException e) {}
        }
    }

    /*----------------------------------------------------------------
        Extracts the stream into the outputPath. 
    ----------------------------------------------------------------*/
    public static void extractStream(InputStream inputStream, String streamName, String outputPath, boolean preserveDirectoryName) {
        ZipInputStream zipInputStream = null;
        BufferedOutputStream bos = null;

        try {
            String localOutputPath = outputPath;
                
            // The output folder is normalized the same way as in extractAll before entry names are
            // appended.
            if (!outputPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                 localOutputPath += StringDecoder.decode(StringDecoder.decode(""));
            }

            // Entries are read sequentially from the caller's stream, and closing the
            // ZipInputStream at the end also closes the underlying stream the caller passed in.
            zipInputStream = new ZipInputStream(inputStream);

            ZipEntry entry = null;
                
            // Unlike extractAll, the extra folder level is the caller's streamName, because a
            // stream has no file name to take it from.
            if (preserveDirectoryName) {
                // Append the stream name to the output path. 
                localOutputPath += streamName + File.separator;
            }

            // getNextEntry moves to the next entry, and read then returns -1 at the end of that
            // entry only, so the inner copy loop writes exactly one file per pass.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                
                if (entry.isDirectory()) {
                    // Create the directory as described in the name. 
                    File directory = new File(localOutputPath + entry.getName());

                    if (isInside(localOutputPath, directory)) {
                        directory.mkdirs();
                    }

                    continue;
                }
                
                File destinationFile = new File(localOutputPath + entry.getName());

                // Entries whose canonical destination lies outside the output folder are skipped,
                // as in extractAll.
                if (!isInside(localOutputPath, destinationFile)) {
                    continue;
                }
                
                File destinationParent = destinationFile.getParentFile(); 

                // Create the parent directory structure 
                // if it doesnt exist.   
                if ((destinationParent != null) && (!destinationParent.exists())) {
                    destinationParent.mkdirs();
                }
                
                FileOutputStream fos = new FileOutputStream(destinationFile);
                bos = new BufferedOutputStream(fos, 1024);
                
                byte[] fileData = new byte[1024];

                int fileBytesRead;
                
                while ((fileBytesRead = zipInputStream.read(fileData, 0, 1024)) != -1) {                
                    fos.write(fileData, 0, fileBytesRead);
                }
                
                // Only the output stream is closed per entry; the ZipInputStream stays open for
                // the following entries.
                bos.flush();
                bos.close();                
            }
        
            zipInputStream.close();
        }
        catch(Exception e) {
            // An exception stops the rest of the stream from being extracted; earlier files
            // remain.
            e.printStackTrace();
        }
        finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            }
            catch(IOException e) {}
        }
    }
    
    /*----------------------------------------------------------------
        Extracts all the files whose path contains rootStartsWith 
        from the zipFilePath into the exportFolderPath. The part of 
        the path after rootStartsWith is kept, prefixed by the sub 
        folder, if any. 
    ----------------------------------------------------------------*/
    public static void extractPrefixed(String zipFilePath, String exportFolderPath, String subFolder, String rootStartsWith) {
        ZipFile zipFile = null;
        ZipEntry entry;

        BufferedInputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            zipFile = new ZipFile(zipFilePath);
            
            String localRootStartsWith = rootStartsWith;
            
            // The root marker is normalized to end with the decoded suffix, so matching only hits
            // the root as a complete path segment.
            if (!localRootStartsWith.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                 localRootStartsWith += StringDecoder.decode(StringDecoder.decode(""));
            }
            
            // Assure the subFolder (if any), ends with the expected suffix.  
            String localSubFolder = subFolder;
            
            // A null or empty subFolder means no extra level is inserted.
            if ((localSubFolder != null) && (!localSubFolder.isEmpty())) {                
                if (!localSubFolder.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                     localSubFolder += StringDecoder.decode(StringDecoder.decode(""));
                }
            }
            
            // Assure the export folder ends with the expected suffix.  
            if (exportFolderPath.endsWith(StringDecoder.decode(StringDecoder.decode(""))) == false) {
                 exportFolderPath += StringDecoder.decode(StringDecoder.decode(""));
            }
            
            // exportFolderPath has been normalized above, and that normalized value is also the
            // base used by the containment check below.
            Enumeration<?> enumEntries = zipFile.entries();
            
            String entryName = null, targetFileName = null;
            
            while (enumEntries.hasMoreElements()) {                    
                entry = (ZipEntry) enumEntries.nextElement();
                
                // Ignore != 'root'. 
                entryName = entry.getName();
                
                // The entry that names the root itself produces nothing.
                if (entryName.equals(localRootStartsWith)) {
                    continue;
                }
                                                
                // contains rather than startsWith: the root may sit at any depth in the entry
                // name.
                if (!entryName.contains(localRootStartsWith)) {
                    continue;
                }
                
                // Everything after the first occurrence of the root is kept; for an entry named P
                // + R + Q, where R is the normalized root, the remainder is Q, which becomes
                // export folder + subfolder + Q.
                targetFileName = entryName.substring(entryName.indexOf(localRootStartsWith) + localRootStartsWith.length());
                
                if ((localSubFolder != null) && (!localSubFolder.isEmpty())) {
                    targetFileName = localSubFolder + targetFileName;
                }
                
                targetFileName = exportFolderPath + targetFileName;
                
                // Names ending with the decoded suffix create no file; their folders appear only
                // through mkdirs for files below them.
                if (entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) { 
                    continue;
                }
                
                File newFile = new File(targetFileName);

                // The check is against the export folder, so neither the subfolder nor the
                // remainder can place a file outside it.
                if (!isInside(exportFolderPath, newFile)) {
                    continue;
                }
                
                File targetParent = newFile.getParentFile();
                
                // Create the parent folder if it doesnt exist.  
                if ((targetParent != null) && (!targetParent.exists())) {
                    targetParent.mkdirs();
                }
                
                is = new BufferedInputStream(zipFile.getInputStream(entry));
                
                // An existing file at the target path is overwritten.
                fos = new FileOutputStream(newFile);

                bos = new BufferedOutputStream(fos, 1024);

                byte[] fileData = new byte[1024];

                int fileBytesRead;
                
                while ((fileBytesRead = is.read(fileData, 0, 1024)) != -1) {                
                    fos.write(fileData, 0, fileBytesRead);
                }
                
                bos.flush();
                fos.flush();
                bos.close();
                is.close();
            }            

            zipFile.close();
        }
        catch(Exception e) {
            // An exception stops the remaining entries; files already written stay.
            e.printStackTrace();
        }
        finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }

                if (bos != null) {
                    bos.close();
                }
                
                if (fos != null) {
                    fos.close();
                }
                
                if (is != null) {
                    is.close();
                }
            }
            catch(IOException e) {}
        }
    }
    
    /*----------------------------------------------------------------
        Returns a set with all the directories that starts a given zip 
        archive. Optionally returns files that starts in the root. 
    ----------------------------------------------------------------*/
    public static Set<String> listTopLevelDirs(String zipFilePath, boolean reportRootFiles) {
        ZipFile zipFile = null;
        String entryName = null;

        Set<String> entries = null;

        try {
            // Returns null for a missing file; an archive that fails to open also yields null,
            // because the set is created only after a successful open.
            if (!new File(zipFilePath).exists()) {
                return null;
            }
            
            zipFile = new ZipFile(zipFilePath);
            entries = new HashSet<String>();
            
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            
            while (e.hasMoreElements()) {
                entryName = e.nextElement().getName();

                // Only the text up to and including the first occurrence of the decoded string is
                // kept, so every entry under one top-level folder maps to the same set element and
                // the HashSet removes duplicates.
                if (entryName.contains(StringDecoder.decode(StringDecoder.decode("")))) {
                    entries.add(entryName.substring(0, entryName.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1));
                }
                else {
                    // Names without that string are root-level files, reported only when the
                    // caller asks for them.
                    if (reportRootFiles) {
                        entries.add(entryName);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return entries;
    }

    /*----------------------------------------------------------------
        Returns the contents of a selected entry of the archive at 
        zipFilePath. A file entry ending with the marker suffix sets 
        the preferred path; among the file entries with the candidate 
        suffix, the one in that path is returned, else the first one 
        found. Returns null if there is no candidate.  
    ----------------------------------------------------------------*/
    public static byte[] readMainEntry(String zipFilePath) throws Exception {
        ZipFile zipFile = null;
        String entryPath = "", preferredPath = null;

        byte[] mainEntry = null;
        InputStream is = null;

        // Candidates are keyed by parent path, so a later candidate in the same folder replaces an
        // earlier one.
        Map<String, ZipEntry> candidates = new HashMap<String, ZipEntry>();
        ZipEntry indicatedEntry = null, firstCandidate = null;

        try {
            zipFile = new ZipFile(zipFilePath);

            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                // The marker test is case-sensitive, while the candidate test lowercases the name
                // first; when several markers exist, the last one seen sets preferredPath.
                if (entry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                    preferredPath = pathOf(entry);
                }
                else {
                    if (entry.getName().toLowerCase().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        // The first candidate in enumeration order is kept apart as the fallback,
                        // whatever folder it is in.
                        if (firstCandidate == null) {
                            firstCandidate = entry;
                        }
                        
                        entryPath = pathOf(entry);
                        candidates.put(entryPath, entry);

                        // The scan stops early only when the marker has already been seen and a
                        // candidate in its folder turns up; a marker found after its candidate is
                        // still matched by the map lookup below.
                        if (entryPath.equals(preferredPath)) {
                            break;
                        }
                    }
                }
            }

            // pathOf never returns null, so the map holds no null key; with no marker,
            // preferredPath is null, the lookup gives null and the fallback is used.
            indicatedEntry = candidates.get(preferredPath);

            if (indicatedEntry != null) {
                is = zipFile.getInputStream(indicatedEntry);

                mainEntry = readBytes(is);

                return mainEntry;
            }
            
            // Without any candidate entry there is nothing to return.  
            if (firstCandidate == null) {
                return null;
            }
            
            // Fall back to the first candidate entry.  
            is = zipFile.getInputStream(firstCandidate);

            mainEntry = readBytes(is);
        }
        catch (Exception ex) {
            // Open or read failures are printed and null is returned, even though the method
            // declares throws Exception.
            ex.printStackTrace();
        }
        finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
            catch (Exception ex) {}
        }

        return mainEntry;
    }

    /*----------------------------------------------------------------
        Returns the part after the last separator; for a name that 
        ends with the separator, the part before that one.  
    ----------------------------------------------------------------*/
    public static String leafName(String fileName) {
        String leaf = fileName;

        if (leaf.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            // A name that ends with its only occurrence of the decoded string, such as a top-level
            // folder name, returns the text before that occurrence.
            if (countOccurrences(leaf, StringDecoder.decode(StringDecoder.decode(""))) == 1) {
                leaf = leaf.substring(0, leaf.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
            }
            else {
                if (countOccurrences(leaf, StringDecoder.decode(StringDecoder.decode(""))) > 1) {
                    // With more occurrences, the trailing one is dropped first, and the text after
                    // the last remaining occurrence is returned, which gives the folder's own name
                    // for a nested folder.
                    String cleanLeaf = leaf.substring(0, leaf.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
                    
                    leaf = cleanLeaf.substring(cleanLeaf.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
                }
            }
        }
        else {
            // Without a trailing occurrence, the text after the last occurrence is returned; a
            // name that does not contain the string is returned unchanged.
            if (leaf.indexOf(StringDecoder.decode(StringDecoder.decode(""))) != -1) {
                leaf = leaf.substring(leaf.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
            }
        }

        return leaf;
    }

    /*----------------------------------------------------------------
        Returns the parent path of the entry name.  
    ----------------------------------------------------------------*/
    public static String pathOf(ZipEntry entry) {
        // The parent is computed from the full entry name, so two entries in one folder give the
        // same key in readMainEntry.
        return parentPath(entry.getName());
    }

    /*----------------------------------------------------------------
        Returns the name up to and including its last separator (not 
        counting a trailing one), or an empty string.  
    ----------------------------------------------------------------*/
    public static String parentPath(String entryName) {
        String parentPath = entryName;

        if (parentPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
            // A top-level folder name, which has a single trailing occurrence, has no parent, so
            // the empty string is returned.
            if (countOccurrences(parentPath, StringDecoder.decode(StringDecoder.decode(""))) == 1) {
                parentPath = "";
            }
            else {
                if (countOccurrences(parentPath, StringDecoder.decode(StringDecoder.decode(""))) > 1) {
                    // For a nested folder name, the trailing occurrence is dropped, and the text
                    // up to and including the last remaining occurrence is kept.
                    String cleanPath = parentPath.substring(0, parentPath.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
                    
                    parentPath = cleanPath.substring(0, cleanPath.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
                }
            }
        }
        else {
            if (parentPath.indexOf(StringDecoder.decode(StringDecoder.decode(""))) != -1) {
                // A file name keeps everything through its last occurrence; a top-level file gives
                // the empty string.
                parentPath = parentPath.substring(0, parentPath.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1);
            }
            else {
                parentPath = "";
            }
        }

        return parentPath;
    }

    /*----------------------------------------------------------------
        Returns the leaf name of the parent path.  
    ----------------------------------------------------------------*/
    public static String folderName(String fileName) {
        // For a file inside a folder this gives that folder's name; for a top-level file
        // parentPath is empty and leafName returns the empty string unchanged.
        return leafName(parentPath(fileName));
    }

    /*----------------------------------------------------------------
        Returns the names between the first and the last separator of 
        the entries that start with the given prefix and contain the 
        separator exactly twice. 
    ----------------------------------------------------------------*/
    public static Set<String> listDirNames(String zipFileName) {
        ZipFile zipFile = null;
        String entryName = null;

        Set<String> out = new HashSet<String>();

        // A null archive name or a missing file both give an empty set rather than null.
        if (zipFileName != null) {
            try {
                if (!new File(zipFileName).exists()) {
                    return out;
                }
                
                zipFile = new ZipFile(zipFileName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                
                while (e.hasMoreElements()) {                
                    entryName = e.nextElement().getName();
                    
                    // Only names that start with the decoded prefix and contain the separator
                    // string exactly twice qualify, which limits matches to one fixed depth.
                    if (entryName.startsWith(StringDecoder.decode(StringDecoder.decode("")))
                            && countOccurrences(entryName, StringDecoder.decode(StringDecoder.decode(""))) == 2) {
                        // The kept name is the text between the first and the last occurrence;
                        // duplicates from several entries collapse in the set.
                        out.add(entryName.substring(entryName.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1, entryName.lastIndexOf(StringDecoder.decode(StringDecoder.decode("")))));
                    }
                }

                zipFile.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /*----------------------------------------------------------------
        Like listDirNames, but maps each name to an entry name that 
        yielded it and ends with the suffix string, or to null.  
    ----------------------------------------------------------------*/
    public static Map<String, String> mapDirEntries(String zipFileName) {
        ZipFile zipFile = null;
        String dirName = null, entryName = null;

        Map<String, String> out = new HashMap<String, String>();

        if (zipFileName != null) {
            try {
                if (!new File(zipFileName).exists()) {
                    return out;
                }
                
                zipFile = new ZipFile(zipFileName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                
                while (e.hasMoreElements()) {
                    
                    entryName = e.nextElement().getName();
                
                    if (entryName.startsWith(StringDecoder.decode(StringDecoder.decode("")))
                            && countOccurrences(entryName, StringDecoder.decode(StringDecoder.decode(""))) == 2) {
                        dirName = entryName.substring(entryName.indexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1, entryName.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))));
                        
                        // A null value lets a later entry with the same folder name run this block
                        // again, so the stored value becomes the first qualifying entry ending
                        // with the suffix, and once set it is never replaced.
                        if (out.get(dirName) == null) {
                            out.put(dirName, null);
                            
                            if (entryName.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                                out.put(dirName, entryName);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    }
                    catch (Exception e) {}
                }
            }
        }

        return out;
    }

    /*----------------------------------------------------------------
        Returns the text of the first of the known entries found in 
        the archive at zipFilePath, if any.  
    ----------------------------------------------------------------*/
    public static String readKnownEntryText(String zipFilePath) {
        ZipFile zipFile = null;
        ZipEntry textEntry = null;
        
        String entryText = null;

        try {
            zipFile = new ZipFile(zipFilePath);
        
            // Four fixed names are tried in order; the second pair is looked at only when neither
            // name of the first pair exists.
            textEntry = zipFile.getEntry(StringDecoder.decode(StringDecoder.decode("")));        
            
            if (textEntry == null) {
                textEntry = zipFile.getEntry(StringDecoder.decode(StringDecoder.decode("")));
            }
            
            if (textEntry != null) {
                // The text is whatever FileUtils.readAll returns for the entry stream.
                entryText = FileUtils.readAll(zipFile.getInputStream(textEntry));
            }
            else {
                // Try the second pair of entry names. 
                textEntry = zipFile.getEntry(StringDecoder.decode(StringDecoder.decode("")));
            
                if (textEntry == null) {
                    textEntry = zipFile.getEntry(StringDecoder.decode(StringDecoder.decode("")));
                }
                
                if (textEntry != null) {
                    entryText = FileUtils.readAll(zipFile.getInputStream(textEntry));
                }
            }
            
            zipFile.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (Exception e) {}
            }
        }

        // Null is returned when none of the four entries exists or when opening or reading fails.
        return entryText;
    }

    /*----------------------------------------------------------------
        Returns whether target is basePath itself or lies under it.  
    ----------------------------------------------------------------*/
    private static boolean isInside(String basePath, File target) throws IOException {
        // Canonical paths resolve "." and ".." segments and, where the file system allows,
        // symbolic links, so the comparison is made on the real locations.
        String base = new File(basePath).getCanonicalPath();
        String path = target.getCanonicalPath();

        // Adding the separator before the prefix test stops sibling matches: with base out/x, a
        // target at out/xy fails while out/x/y passes.
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static int countOccurrences(String source, String pattern) {
        // Returns the number of times pattern appears in source. 
        int occurrences = 0;

        // A null source or pattern counts as zero occurrences.
        if ((source == null) || (pattern == null)) {
            return occurrences;
        }
        
        // A one-character pattern is counted by scanning the characters directly.
        if (pattern.length() == 1) {
            // OPTIMIZED. 
            char[] chars = source.toCharArray();
            char pChar = pattern.charAt(0);
            
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == pChar) {
                    occurrences++;
                }
            }
        }
        else {
            // Longer patterns are counted without overlap, because the search resumes after each
            // match; "aa" in "aaa" counts 1, and "ab" in "abab" counts 2.
            while (source.indexOf(pattern) != -1) {
                occurrences++;
                source = source.substring(source.indexOf(pattern) + pattern.length());
            }
        }
        
        return occurrences;
    }
}
