/*
 * Orders zip entries so that directories come before files, with case-insensitive name order
 * within each group. sortFiles applies this ordering in place through the raw Comparator method
 * compare.
 */
package com.cc.dsmmNew.extract;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.tools.zip.ZipEntry;

public class FileComparator2 implements Comparator {

    /**
     * Example: a directory entry "b/" against a file entry "A.txt" returns -1, so the directory
     * sorts first even though "A" comes before "b" by name.
     */
    public int compareFiles(ZipEntry file1, ZipEntry file2) {

        if (file1.isDirectory() && file2.isDirectory()) return file1.getName().compareToIgnoreCase(file2.getName());
            /* Directory before a file */
        else if (file1.isDirectory() && !file2.isDirectory()) return -1;
            /* File after directory */
        else if (file2.isDirectory() && !file1.isDirectory()) return 1;
            /* Alphabetic order otherwise */
        else return file1.getName().compareToIgnoreCase(file2.getName());
    }

    /**
     * Sorts the given list in place and returns that same list. If sorting throws, the trace is
     * printed and the list is returned in whatever order it was left.
     */
    public static List<ZipEntry> sortFiles(List<ZipEntry> files) {
        try {
            Collections.sort(files, new FileComparator2());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((ZipEntry)lhs, (ZipEntry)rhs);
    }
}
