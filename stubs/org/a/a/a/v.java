package org.a.a.a;

import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * Stand-in for the zip library's entry class (that library is not served by any registry).
 * It hands on to commons-compress: it is a ZipArchiveEntry, so a java.util.zip.ZipEntry.
 */
public class v extends ZipArchiveEntry {
    public v(String name) {
        super(name);
    }

    v(ZipArchiveEntry entry) throws ZipException {
        super(entry);
    }
}
