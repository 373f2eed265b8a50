package org.a.a.a;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Stand-in for the zip library's reader of a zip behind a Storage Access Framework document
 * (that library is not served by any registry). The same members as x, reading the document
 * through the ContentResolver as a seekable channel for commons-compress's ZipFile.
 */
public class y extends x {
    public y(Context context, DocumentFile file) throws IOException {
        super(ZipFile.builder().setSeekableByteChannel(new ParcelFileDescriptor.AutoCloseInputStream(
                context.getContentResolver().openFileDescriptor(file.getUri(), "r")).getChannel()).get());
    }
}
