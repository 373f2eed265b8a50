package org.a.a.a;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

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
import org.apache.tools.zip.ZipEntry;

/**
 * Stand-in for the zip reader of a zip behind a Storage Access Framework document, which sits beside Ant's
 * zip classes in the app (not served by any registry). It reads the document through the ContentResolver as a
 * seekable channel for commons-compress's ZipFile and hands out Ant's ZipEntry: a() lists the entries,
 * a(String) finds one by name, a(ZipEntry) opens one for reading.
 */
public class y {
    private final ZipFile zipFile;
    private final List<ZipEntry> entries = new ArrayList<ZipEntry>();
    private final Map<String, ZipEntry> entriesByName = new HashMap<String, ZipEntry>();

    public y(Context context, DocumentFile file) throws IOException {
        zipFile = ZipFile.builder().setSeekableByteChannel(new ParcelFileDescriptor.AutoCloseInputStream(
                context.getContentResolver().openFileDescriptor(file.getUri(), "r")).getChannel()).get();
        for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
            ZipEntry copy = new ZipEntry(entry);
            entries.add(copy);
            if (!entriesByName.containsKey(copy.getName())) {
                entriesByName.put(copy.getName(), copy);
            }
        }
    }

    public Enumeration<ZipEntry> a() {
        return Collections.enumeration(entries);
    }

    public ZipEntry a(String name) {
        return entriesByName.get(name);
    }

    public InputStream a(ZipEntry entry) throws IOException {
        return zipFile.getInputStream(zipFile.getEntry(entry.getName()));
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
