/*
 * Orders SafFile entries with directories ahead of files and, within each group, by name ignoring
 * case; sortFiles applies this ordering to a list in place.
 */
package com.cc.dsmmNew.extract;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.cc.dsmmNew.entity.SafFile;

public class FileComparator implements Comparator<SafFile> {

    @Override
    public int compare(SafFile file1, SafFile file2) {
        return compareEntries(file1, file2);
    }

    /**
     * Example: directory "b", file "A" and directory "a" sort to a, b, A.
     */
    public int compareEntries(SafFile file1, SafFile file2) {
        if (file1.isDirectory() && file2.isDirectory()) {
            return file1.getName().compareToIgnoreCase(file2.getName());

        } else if (file1.isDirectory() && file2.isFile()) {
            return -1;

        } else if (file2.isDirectory() && file1.isFile()) {
            return 1;

        } else {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }

    }

    /**
     * Sorts the passed list itself and returns that same reference; any exception is printed and
     * the list is returned as it stands.
     */
    public static List<SafFile> sortFiles(List<SafFile> list) {
        try {
            Collections.sort(list, new FileComparator());
            return list;

        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }
}
