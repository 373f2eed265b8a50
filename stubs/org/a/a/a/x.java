package org.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Stand-in for the zip library's zip file reader (that library is not served by any registry).
 * It hands on to commons-compress's ZipFile: a() lists the entries, a(String) finds one by name,
 * a(v) opens one for reading, b(x) closes quietly.
 */
public class x {
    private final ZipFile zipFile;
    private final List<v> entries = new ArrayList<v>();
    private final Map<String, v> entriesByName = new HashMap<String, v>();

    public x(String path) throws IOException {
        this(new File(path));
    }

    public x(File file) throws IOException {
        this(ZipFile.builder().setFile(file).get());
    }

    x(ZipFile zipFile) throws IOException {
        this.zipFile = zipFile;
        for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
            v copy = new v(entry);
            entries.add(copy);
            if (!entriesByName.containsKey(copy.getName())) {
                entriesByName.put(copy.getName(), copy);
            }
        }
    }

    public Enumeration<v> a() {
        return Collections.enumeration(entries);
    }

    public v a(String name) {
        return entriesByName.get(name);
    }

    /**
     * The data of the entry of that name in this file; null when there is none.
     */
    public InputStream a(v entry) throws IOException {
        return zipFile.getInputStream(zipFile.getEntry(entry.getName()));
    }

    public void close() throws IOException {
        zipFile.close();
    }

    public static void b(x zipFile) {
        if (zipFile != null) {
            ZipFile.closeQuietly(zipFile.zipFile);
        }
    }
}
