package com.cc.dsmmNew.extract;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.cc.dsmmNew.entity.SafFile;

public class FileComparator implements Comparator<SafFile> {

    @Override
    public int compare(SafFile item, SafFile t1) {
        return compareEntries(item, t1);
    }

    public int compareEntries(SafFile item, SafFile t1) {
        if (item.isDirectory() && t1.isDirectory()) {
            return item.getName().compareToIgnoreCase(t1.getName());

        } else if (item.isDirectory() && t1.isFile()) {
            return -1;

        } else if (t1.isDirectory() && item.isFile()) {
            return 1;

        } else {
            return item.getName().compareToIgnoreCase(t1.getName());
        }

    }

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
