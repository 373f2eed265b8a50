/*
 * Rewrites a zip archive in place by streaming into a temporary zip and then renaming it over the
 * source. The constructor opens the source and creates the temporary output at once, so one
 * instance serves one rewrite. That rewrite is either repackExcluding, which copies every source
 * entry not matching an exclusion, or pack, which first writes the files queued by addEntry and
 * then copies the source entries they did not replace. Both end in cleanup, which closes both
 * archives and deletes the temporary file if it remains. getProgress can be polled meanwhile from
 * the temporary file's size.
 */
package com.cc.dsmmNew.extract;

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

import com.strings.crypto.codec.core.StringDecoder;

import org.apache.tools.zip.ZipOutputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipArchiver {

    /**
     * source file in zip format
     */
    private String sourcePath;
    /**
     * list of path to pack to zip
     */
    private List<String[]> entries;
    private ZipFile zipFile = null;
    private ZipOutputStream zipOutput = null;

    private File targetFile;
    private File tempFile;
    private String tempPath;

    /**
     * Bytes added to the source size when estimating progress; set through setExtraLength before
     * packing.
     */
    private long extraLength = 0;
    /**
     * Checked by the copy loops: when true they stop early and the close-and-rename step is
     * skipped, leaving cleanup to delete the partial output.
     */
    private Boolean cancelled = false;
    /**
     * One 4 MiB (4,194,304-byte) copy buffer, static, so every instance and every call reads
     * through the same array.
     */
    private static final byte[] buffer = new byte[4194304];

    public ZipArchiver(String source) throws IOException {
        // The temporary path sits beside the source: the source path is cut just after the last
        // occurrence of a decoded separator, and a decoded name is appended.
        this(source, source.substring(0, source.lastIndexOf(StringDecoder.decode(StringDecoder.decode(""))) + 1) + StringDecoder.decode(StringDecoder.decode("")));
    }

    /**
     * Opening both archives here means the temporary file exists from construction on; getProgress
     * treats its absence as completion.
     */
    public ZipArchiver(String source, String temp) throws IOException {
        super();
        this.sourcePath = source;
        this.targetFile = new File(sourcePath);
        this.zipFile = new ZipFile(targetFile);
        this.tempPath = temp;
        this.zipOutput = new ZipOutputStream(new FileOutputStream(tempPath));
        this.tempFile = new File(tempPath);
        this.entries = new ArrayList<>();
    }

    public void setExtraLength(long extraLength) {
        this.extraLength = extraLength;
    }

    /**
     * Copies until read returns -1, flushing after each chunk. Only the input is closed; the
     * output stays open so further entries can follow in the same zip.
     */
    public void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
                os.flush();
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Each pair is {source path on disk, target name inside the zip}; pack reads indexes 0 and 1.
     */
    public void addEntry(String[] pairs) {
        entries.add(pairs);
    }

    public void repackExcluding(List<String> excludedNames) {
        /** copy all entries in source zip into output zip file,
         *  except the entries existing in param list.
         */
        try {
            Enumeration<ZipEntry> zipEntries = zipFile.getEntries();

            while (zipEntries.hasMoreElements() && !cancelled) {
                boolean found = false;

                ZipEntry zipEntry = zipEntries.nextElement();
                //if the entry name not exist in param list, copy it.
                for (String excludedName : excludedNames) {
                    // Prefix matching excludes whole subtrees: excluding "assets/" also drops
                    // "assets/a.png".
                    if (zipEntry.getName().equals(excludedName) || zipEntry.getName().startsWith(excludedName)) {
                        found = true;
                    }
                }
                if (!found) {
                    zipOutput.putNextEntry(zipEntry);
                    // Entries whose names end with the decoded suffix get a header only, with no
                    // data copied.
                    if (!zipEntry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        copyStream(zipFile.getInputStream(zipEntry), zipOutput);
                    }
                    zipOutput.closeEntry();
                }
            }
            if (!cancelled) {
                zipOutput.close();
                // The output is closed before renaming so the temporary zip is complete; a failed
                // rename throws with the temporary path, which the catch wraps in a
                // RuntimeException.
                if (!tempFile.renameTo(targetFile)) {
                    throw new IOException(tempPath);
                }
            }
        } catch (Exception ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // Runs on success, failure and cancellation; after a successful rename the temporary
            // file no longer exists, so only the handles are closed.
            cleanup();
        }
    }

    /**
     * compress the added paths and copy the remaining source zip
     * entries into output zip file
     */
    public void pack() {
        /**
         * Create HashMap to store src files, then copy to output zip.
         */
        try {
            Map<String, String> fileMap = new HashMap<>();

            // With no queued pairs, pack throws FileNotFoundException, which the catch below wraps
            // in a RuntimeException.
            if (entries == null || entries.size() == 0) {
                throw new FileNotFoundException(StringDecoder.decode(StringDecoder.decode("")));
            }
            // Queued files are written first, and every zip name written becomes a key. Example:
            // pair {"/sdcard/icon.png", "res/icon.png"} writes res/icon.png, so the source's own
            // res/icon.png is skipped below.
            for (String[] entry : entries) {
                fileMap.putAll(collectEntries(zipOutput, entry[0], entry[1]));
            }

            Enumeration<ZipEntry> zipEntries = zipFile.getEntries();
            while (zipEntries.hasMoreElements() && !cancelled) {
                ZipEntry zipEntry = zipEntries.nextElement();
                // Names already written from the queued files are skipped, so an added file
                // replaces the same-named original.
                if (fileMap.get(zipEntry.getName()) == null) {
                    zipOutput.putNextEntry(zipEntry);
                    if (!zipEntry.getName().endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                        copyStream(zipFile.getInputStream(zipEntry), zipOutput);
                    }
                    zipOutput.closeEntry();
                }
            }
            if (!cancelled) {
                zipOutput.close();
                if (!tempFile.renameTo(targetFile)) {
                    throw new IOException(tempPath);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cleanup();
        }
    }

    /**
     * Reports 100 once the temporary file is gone; otherwise it maps the file's size onto 60 to
     * 100 against source size plus extraLength. Example: source 80 MB, extraLength 20 MB and temp
     * 50 MB give 0.5 × 40 + 60 = 80. Exceptions are printed and yield 0.
     */
    public int getProgress() {
        int prog = 0;
        try {
            if (!tempFile.exists()) {
                prog = 100;
            } else {
                // progress runs from 60 to 100 as the temp zip grows
                double totalSize = (targetFile.length() + extraLength) * 1.0;
                double percent = tempFile.length() / totalSize;
                prog = (int) ((percent * 40) + 60);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return prog;
    }

    /**
     * For a single file, an empty or null target name falls back to the source path itself as the
     * zip name; directories pass the target through unchanged.
     */
    private Map<String, String> collectEntries(ZipOutputStream zout, String dirPath, String targetPath) throws IOException {
        Map<String, String> outMap = new HashMap<>();
        System.out.println(File.separator);
        File file = new File(dirPath);

        if (file.isFile()) {
            if (targetPath == null || targetPath.equals("")) {
                collectInto(zout, dirPath, dirPath, outMap);
            } else {
                collectInto(zout, dirPath, targetPath, outMap);
            }

        } else {
            collectInto(zout, dirPath, targetPath, outMap);
        }

        return outMap;
    }

    /**
     * Recursively writes files and directory entries under targetPath, recording each written name
     * in itemMap. A file's zip name is targetPath plus the file name when targetPath ends with the
     * decoded suffix, otherwise targetPath itself. For a directory, an empty or null targetPath
     * puts its children at the zip root; otherwise each child name is joined to targetPath with
     * the decoded separator, and subdirectories get their own entry before recursion.
     */
    private void collectInto(ZipOutputStream zout, String dirPath, String targetPath, Map<String, String> itemMap) throws IOException {
        try {
            File sourceFile = new File(dirPath);

            if (sourceFile.isFile()) {
                if (targetPath.endsWith(StringDecoder.decode(StringDecoder.decode("")))) {
                    itemMap.put(targetPath + sourceFile.getName(), targetPath + sourceFile.getName());
                    writeEntry(zout, sourceFile.getPath(), targetPath + sourceFile.getName());
                } else {
                    // pack only tests the key, so the bare file name stored as the value here does
                    // not change which originals are skipped.
                    itemMap.put(targetPath, sourceFile.getName());
                    writeEntry(zout, sourceFile.getPath(), targetPath);
                }

            } else {
                String[] children = sourceFile.list();
                for (int n = 0; n < children.length; n++) {
                    String child = children[n];
                    File childFile = new File(sourceFile.getPath() + StringDecoder.decode(StringDecoder.decode("")) + child);

                    if (childFile.isDirectory()) {
                        if (targetPath == null || targetPath.equals("")) {
                            zout.putNextEntry(new ZipEntry(child + StringDecoder.decode(StringDecoder.decode(""))));
                            itemMap.put(child + StringDecoder.decode(StringDecoder.decode("")), child + StringDecoder.decode(StringDecoder.decode("")));
                        } else {
                            ZipEntry dirEntry = new ZipEntry(targetPath + StringDecoder.decode(StringDecoder.decode("")) + child + StringDecoder.decode(StringDecoder.decode("")));
                            zout.putNextEntry(dirEntry);
                            itemMap.put(dirEntry.getName(), dirEntry.getName());
                        }

                        collectInto(zout, dirPath + StringDecoder.decode(StringDecoder.decode("")) + child, targetPath == null || targetPath.equals("") ? child : targetPath + StringDecoder.decode(StringDecoder.decode("")) + child, itemMap);
                    } else {
                        if (targetPath == null || targetPath.equals("")) {
                            itemMap.put(child, child);
                            writeEntry(zout, childFile.getPath(), child);
                        } else {
                            String entry = targetPath + StringDecoder.decode(StringDecoder.decode("")) + child;
                            itemMap.put(entry, entry);

                            writeEntry(zout, childFile.getPath(), targetPath + StringDecoder.decode(StringDecoder.decode("")) + child);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The entry is left open here; the next putNextEntry or the close of zout finishes it, and
     * copyStream closes the file input.
     */
    private void writeEntry(ZipOutputStream zout, String path, String name) throws IOException {
        try {
            ZipEntry entry = new ZipEntry(name);
            zout.putNextEntry(entry);
            InputStream input = new FileInputStream(path);
            copyStream(input, zout);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Closes the source zip and the output stream, printing any close failure, then deletes the
     * temporary file if it still exists, discarding unfinished output.
     */
    public void cleanup() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (zipOutput != null) {
            try {
                zipOutput.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }
}
