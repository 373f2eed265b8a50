package org.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Stand-in for the zip library's zip output stream (that library is not served by any registry).
 * It is commons-compress's ZipArchiveOutputStream: a(v) starts an entry, b() closes it.
 */
public class aa extends ZipArchiveOutputStream {
    public aa(OutputStream out) {
        super(out);
    }

    public aa(File file) throws IOException {
        super(file);
    }

    public void a(v entry) throws IOException {
        putArchiveEntry(entry);
    }

    public void b() throws IOException {
        closeArchiveEntry();
    }
}
