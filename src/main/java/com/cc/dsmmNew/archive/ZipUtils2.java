/*
 * Provides archive helpers over an Android DocumentFile: checking that it opens, listing entry
 * names and folder prefixes, reading one entry into memory, and extracting entries to the file
 * system. Each public method builds its own y instance from the Context and DocumentFile, walks
 * the Enumeration<ZipEntry> from a() or looks up an entry with a(String), reads it through
 * a(ZipEntry), and closes the instance in a finally block, so no state is shared between calls.
 * Exceptions are printed and swallowed, so callers get null, an empty or partial collection, or a
 * partial extraction instead of an exception. The extraction methods pass every output path
 * through isWithin, and only files whose canonical path lies under the destination directory are
 * written.
 */
package com.cc.dsmmNew.archive;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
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

import org.apache.tools.zip.ZipEntry;
import org.a.a.a.y;

/**
 * Stateless holder of static helpers with no fields, so its methods can be called in any order.
 */
public class ZipUtils2 {

    /**
     * Returns true only when constructing y and the first close both succeed; any exception gives
     * false, and the finally block closes the instance a second time.
     */
    public static boolean isValidZip(Context context, DocumentFile file) {
        y zipFile = null;
        boolean success = false;
        try {
            zipFile = new y(context, file);
            zipFile.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }

    /**
     * Names come back in enumeration order. The result stays null when constructing y fails,
     * because the list is created afterwards. If enumeration fails midway, the entries read so far
     * are returned.
     */
    public static List<String> listEntryNames(Context context, DocumentFile file) {
        List<String> names = null;
        y zipFile = null;
        try {
            zipFile = new y(context, file);
            names = new ArrayList<String>();
            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                names.add(name);
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return names;
    }

    /**
     * The entry is copied fully into memory with ZipUtils.readAllBytes, so the returned stream
     * stays readable after the finally block closes the y instance. Returns null when no entry has
     * that name or reading fails.
     */
    public static InputStream openEntry(Context context, DocumentFile file, String entryName) {
        InputStream result = null;
        y zipFile = null;
        try {
            zipFile = new y(context, file);
            ZipEntry entry = zipFile.a(entryName);
            if (entry != null) {
                result = new ByteArrayInputStream(ZipUtils.readAllBytes(zipFile.a(entry)));
            } else {
                // The early return still runs the finally block, which closes the instance again.
                zipFile.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes every entry under destPath, or under destPath plus subdir when includeNameInPath is
     * set. For example, with subdir "data", entries land under destPath + "data" + File.separator.
     * Any failure stops the loop, and files already written remain.
     */
    public static void extractTo(Context context, DocumentFile file, String subdir, String destPath, boolean includeNameInPath) {
        y zipFile = null;
        BufferedInputStream is = null;
        BufferedOutputStream bos = null;
        try {
            // destPath is made to end with the a_2.a string before any path is built from it, so
            // entry names are appended after it.
            if (!destPath.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))))
                destPath = destPath + com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""));
            zipFile = new y(context, file);

            String extractPath = destPath;

            if (includeNameInPath)
                extractPath += subdir + File.separator;

            // The containment root is destPath rather than extractPath, so entries only have to
            // stay inside destPath.
            File baseDir = new File(destPath);
            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directory entries only create folders and never open streams.
                if (entry.isDirectory()) {
                    File dir = new File(extractPath + entry.getName());
                    if (isWithin(baseDir, dir)) {
                        dir.mkdirs();
                    }
                    continue;
                }
                File targetFile = new File(extractPath + entry.getName());
                // Entries whose resolved path leaves destPath, such as names that climb with "..",
                // are skipped silently.
                if (!isWithin(baseDir, targetFile)) {
                    continue;
                }
                is = new BufferedInputStream(zipFile.a(entry));
                // Parent folders are created on demand, because an archive may list a file without
                // its directory entry.
                File parentFile = targetFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(targetFile);
                bos = new BufferedOutputStream(fos, 1024);
                byte buffer[] = new byte[1024];
                int byteCount = -1;
                // Copies in 1024-byte chunks straight through fos. Closing bos afterwards also
                // closes fos, which it wraps.
                while ((byteCount = is.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                bos.flush();
                bos.close();
                // Streams are closed per entry, and the finally block closes the last bos and is
                // again. An IOException from zipFile.close there skips the later closes.
                is.close();
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
                if (bos != null)
                    bos.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Extracts only entries whose name contains fileCondition, keeping the part after its first
     * occurrence. Writing S for the a_2.a string, fileCondition "res" becomes "resS", an entry
     * "apkSresSimg.png" gives relpath "img.png", and with subFolder "x" the file goes to destPath
     * + "xS" + "img.png".
     */
    public static void extractMatching(Context context, DocumentFile file, String destPath, String subFolder, String fileCondition) {
        y zipFile = null;
        BufferedInputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            zipFile = new y(context, file);
            // fileCondition, a non-empty subFolder and destPath are each given a trailing a_2.a
            // string, so the concatenations below need no separators of their own.
            if (!fileCondition.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                fileCondition += com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""));
            }
            if (subFolder != null && !subFolder.isEmpty() && !subFolder.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                subFolder += com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""));
            }
            if (!destPath.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                destPath = destPath + com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""));
            }
            String targetPath = destPath;
            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Skips the entry equal to fileCondition itself and every entry that does not
                // contain it.
                if (name.equals(fileCondition) || !name.contains(fileCondition))
                    continue;

                // Cuts after the first occurrence only, so a later repeat of fileCondition stays
                // in relpath.
                String relpath = name.substring(name.indexOf(fileCondition) + fileCondition.length(), name.length());

                if (subFolder != null && !subFolder.equals("")) {
                    relpath = subFolder + relpath;
                }
                targetPath = destPath + relpath;

                // Names ending with the a_2.a string are skipped after the path is built. No
                // folders are created for them, and parents are made only for written files.
                if (name.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                    continue;
                }

                File targetFile = new File(targetPath);
                // Files resolving outside destPath are skipped. A canonical-path IOException
                // instead ends the whole extraction through the catch block.
                if (!isWithin(new File(destPath), targetFile)) {
                    continue;
                }
                File parentFile = targetFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                is = new BufferedInputStream(zipFile.a(entry));
                fos = new FileOutputStream(targetFile);
                bos = new BufferedOutputStream(fos, 1024);
                byte buffer[] = new byte[1024];

                int byteCount = -1;
                while ((byteCount = is.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                // bos is flushed and closed, which closes the wrapped fos. The finally block
                // closes bos, fos and is again but stops at the first IOException.
                bos.flush();
                fos.flush();
                bos.close();
                is.close();
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
                if (bos != null)
                    bos.close();
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * For each name containing the a_2.a string S, adds the prefix up to and including the first
     * S, so "aSbSc" adds "aS". Names without S are added as they are only when getAll is true. The
     * set removes duplicates, and the result is null only when constructing y fails.
     */
    public static Set<String> listFolders(Context context, DocumentFile file, boolean getAll) {
        y zipFile = null;
        Set<String> folders = null;
        try {
            zipFile = new y(context, file);
            folders = new HashSet<>();
            Enumeration<ZipEntry> entries = zipFile.a();

            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();

                if (name.contains(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                    folders.add(name.substring(0, name.indexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) + 1));
                } else {

                    if (getAll) {
                        folders.add(name);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return folders;
    }

    /**
     * Scans file entries, treating a name ending with the first a_2.a string as a marker that sets
     * primaryRootName, where the last marker seen wins. It collects names ending with the second
     * string as candidates keyed by entryKeyOf. It returns the candidate sharing the marker's key,
     * otherwise the first candidate, otherwise null. The throws clause never fires, because every
     * exception is caught here.
     */
    public static InputStream openPreferredEntry(Context context, DocumentFile handle) throws Exception {
        InputStream in = null;
        String primaryRootName = null;
        Map<String, ZipEntry> matchingEntries = new HashMap<>();
        y zipFile = null;
        ZipEntry firstMatchingEntry = null;
        try {
            zipFile = new y(context, handle);

            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                    continue;

                if (entry.getName().endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {

                    primaryRootName = entryKeyOf(entry);
                    continue;
                }

                // The name is lowercased before the suffix test, while candidates keep their
                // original entry.
                if (!entry.getName().toLowerCase().endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                    continue;
                }

                if (firstMatchingEntry == null) {
                    firstMatchingEntry = entry;
                }
                // A later candidate with the same directory key replaces the earlier one, but
                // firstMatchingEntry keeps the very first.
                String key = entryKeyOf(entry);
                matchingEntries.put(key, entry);
                // the entry of the primary root is found, no need to scan further
                if (key.equals(primaryRootName)) {
                    break;
                }

            }
            // Keys from entryKeyOf are never null, so with no marker get(null) returns null and
            // the fallback runs. A candidate stored before its marker appeared is still found here
            // by key.
            if (matchingEntries.get(primaryRootName) != null) {
                // an entry of the primary root exists
                in = new ByteArrayInputStream(ZipUtils.readAllBytes(zipFile.a(matchingEntries.get(primaryRootName))));
            } else {
                if (firstMatchingEntry != null) {
                    // otherwise fall back to the first matching entry found
                    in = new ByteArrayInputStream(ZipUtils.readAllBytes(zipFile.a(firstMatchingEntry)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }

        return in;
    }

    /**
     * Keys an entry by the directory prefix of its name, as computed by toDirectoryPrefix.
     */
    public static String entryKeyOf(ZipEntry entry) {
        return toDirectoryPrefix(entry.getName());
    }

    /**
     * Writing S for the a_2.a string: a name ending with S that holds one S gives "", and one with
     * more gives its parent prefix, so "aSbS" gives "aS". Other names give everything up to and
     * including the last S, so "aSbSc.txt" gives "aSbS", or "" when there is no S.
     */
    public static String toDirectoryPrefix(String entryName) {
        if (entryName.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
            if (countOccurrences(entryName, com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) == 1) {
                return "";
            } else if (countOccurrences(entryName, com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) > 1) {
                String dirEntryPrefix = entryName.substring(0, entryName.lastIndexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))));
                return dirEntryPrefix.substring(0, dirEntryPrefix.lastIndexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) + 1);
            }
        } else {
            int idx = entryName.indexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")));
            if (idx != -1) {
                return entryName.substring(0, entryName.lastIndexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) + 1);
            }
            return "";
        }
        // Reached only when the name ends with the string but countOccurrences reports zero; the
        // name is returned unchanged.
        return entryName;
    }

    /**
     * Collects the text between the first and last a_2.a string for names that start with it and
     * contain it exactly twice, so "SfooSbar" and "SfooS" both add "foo". If constructing y fails,
     * the call to a() throws inside the second try and an empty set is returned.
     */
    public static Set<String> listSubfolderNames(Context context, DocumentFile file) {
        y zipFile = null;
        Set<String> folders = new HashSet<String>();

        try {
            zipFile = new y(context, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                if (entryName.startsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                    if (countOccurrences(entryName, com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) == 2) {
                        folders.add(entryName.substring(entryName.indexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) + 1, entryName.lastIndexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return folders;
    }

    /**
     * Uses the same filter as listSubfolderNames and maps each folder name to the first matching
     * entry name that ends with the a_2.a string, or to null when none does.
     */
    public static Map<String, String> mapFolderEntries(Context context, DocumentFile file) {

        y zipFile = null;
        Map<String, String> folderMap = new HashMap<>();

        try {
            zipFile = new y(context, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Enumeration<ZipEntry> entries = zipFile.a();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                if (entryName.startsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                    if (countOccurrences(entryName, com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) == 2) {

                        String folder = entryName.substring(entryName.indexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))) + 1, entryName.lastIndexOf(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a(""))));
                        // A stored null still reads as absent here, so later entries of that
                        // folder are checked again until one ending with the string is stored.
                        // After that, later entries are ignored.
                        if (folderMap.get(folder) == null) {
                            // no entry stored for the folder yet
                            folderMap.put(folder, null);
                            if (entryName.endsWith(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")))) {
                                folderMap.put(folder, entryName);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return folderMap;

    }

    /**
     * Tries up to four fixed entry names, two at a time, and reads the first one found with
     * FileUtils.readAll. The second pair is consulted only when neither of the first pair exists.
     * Returns null when none exists or reading fails.
     */
    public static String readFirstEntryText(Context context, DocumentFile file) {
        String text = null;
        y zipFile = null;
        try {
            zipFile = new y(context, file);

            ZipEntry entry = zipFile.a(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")));
            if (entry == null) {
                entry = zipFile.a(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")));
            }
            if (entry != null) {
                text = FileUtils.readAll(zipFile.a(entry));
            } else {
                entry = zipFile.a(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")));
                if (entry == null) {
                    entry = zipFile.a(com.a.a.a.a.a_2.a(com.a.a.a.a.a_2.a("")));
                }
                if (entry != null) {
                    text = FileUtils.readAll(zipFile.a(entry));
                }
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return text;
    }

    /**
     * Canonical paths resolve "." and "..", so a target counts as inside only when it equals the
     * base or starts with the base plus a separator. The added separator keeps "/out2/f" from
     * passing as inside "/out". The IOException from getCanonicalPath reaches the caller's catch.
     */
    private static boolean isWithin(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Returns 0 when either argument is null.
     */
    private static int countOccurrences(String haystack, String needle) {
        if (haystack == null || needle == null)
            return 0;

        // Fast path for single-character
        if (needle.length() == 1) {
            // The single-character path counts every matching char in one pass.
            int occurrences = 0;
            char c = needle.charAt(0);
            char[] arr = haystack.toCharArray();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == c)
                    occurrences++;
            }
            return occurrences;
        }

        // General case (substring)
        int count = 0, idx = 0;
        // Each match trims the haystack past that match, so occurrences never overlap: "aaaa"
        // searched for "aa" counts 2.
        while ((idx = haystack.indexOf(needle)) != -1) {
            count++;
            haystack = haystack.substring(idx + needle.length());
        }

        return count;
    }

}
