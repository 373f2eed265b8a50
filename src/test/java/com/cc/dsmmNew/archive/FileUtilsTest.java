/*
 * Exercises the FileUtils and FileStreams helpers against real files in a JUnit temporary folder:
 * copying trees and single files, recursive delete, listing subfolders, reading a stream into
 * text, and FileStreams.transformStream's byte transform. Each test builds its own input, calls
 * one or two helpers, and reads the result back with plain java.nio, so a check never relies on
 * the helper it is checking. The two transform tests pin both the output length (declared size
 * minus the held-back count) and the minus-one shift applied to every byte.
 */
package com.cc.dsmmNew.archive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The file helpers the copy, install and restore jobs rest on (FileUtils, FileStreams).
 * FileStreams.readTail of an existing file stops on its hidden RandomAccessFile mode (FileStreams:54), so only its
 * missing-file answer is covered.
 */
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, so callers can pass nested paths such as
     * sub/deep/b.txt under a fresh folder.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copyDirectoryCopiesTheWholeTreeAndDeleteRecursivelyRemovesIt() throws Exception {
        File source = tmp.newFolder("mod");
        write(new File(source, "a.txt"), "A");
        write(new File(source, "sub/deep/b.txt"), "B");
        // The copy target does not exist yet, so copyDirectory has to create it along with the
        // nested sub/deep folders.
        File target = new File(tmp.getRoot(), "copy");

        FileUtils.copyDirectory(source.getPath(), target.getPath());

        assertEquals("A", text(new File(target, "a.txt")));
        assertEquals("B", text(new File(target, "sub/deep/b.txt")));
        // Both the true result and the folder's absence afterwards are asserted.
        assertTrue(FileUtils.deleteRecursively(target));
        assertFalse(target.exists());
    }

    @Test
    public void copyFileCopiesTheBytesAndListSubdirectoriesNamesOnlyFolders() throws Exception {
        File source = write(new File(tmp.getRoot(), "dir/a.txt"), "A");
        // An empty subfolder next to the files; listSubdirectories must return only its name and
        // leave out a.txt and b.txt.
        new File(tmp.getRoot(), "dir/sub").mkdirs();

        FileUtils.copyFile(source.getPath(), new File(tmp.getRoot(), "dir/b.txt").getPath());

        assertEquals("A", text(new File(tmp.getRoot(), "dir/b.txt")));
        assertEquals(Collections.singletonList("sub"), FileUtils.listSubdirectories(new File(tmp.getRoot(), "dir").getPath()));
    }

    @Test
    public void readAllEndsEveryLineWithANewline() {
        // The input mixes a CRLF ending with a last line that has none, and the expected text
        // shows that both come out ending in a single \n.
        InputStream in = new ByteArrayInputStream("first\r\nsecond".getBytes(StandardCharsets.UTF_8));

        assertEquals("first\nsecond\n", FileUtils.readAll(in));
    }

    @Test
    public void transformStreamTakesAllButTheLastBytesEachLoweredByOne() throws Exception {
        // Values cycle through 0..6, so lowering by one gives -1 for every seventh byte, where
        // data is 0.
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 7);
        }
        byte[] expected = new byte[1400];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (data[i] - 1);
        }

        // With 1500 bytes declared and 100 held back, only 1500 - 100 = 1400 bytes come out, which
        // the length check below pins.
        InputStream out = FileStreams.transformStream(new ByteArrayInputStream(data), 1500, 100);

        byte[] result = new byte[1500];
        // A single read into a 1500-byte buffer is expected to return all 1400 bytes at once.
        int n = out.read(result);
        assertEquals(1400, n);
        assertArrayEquals(expected, Arrays.copyOf(result, n));
        // readTail of a path that was never created returns null.
        assertNull(FileStreams.readTail(new File(tmp.getRoot(), "missing.log").getPath(), 10));
    }

    @Test
    public void transformStreamTakesEveryByteOfAStreamThatHandsThemOutInSmallChunks() throws Exception {
        byte[] data = new byte[1500];
        byte[] expected = new byte[1400];
        for (int i = 0; i < data.length; i++) {
            // Values here run 1..7, so lowering by one gives 0..6 with no wrap, matching i % 7.
            data[i] = (byte) (i % 7 + 1);
            if (i < expected.length) {
                expected[i] = (byte) (i % 7);
            }
        }
        // Caps every bulk read at 100 bytes, so transformStream has to keep reading until it has
        // all its bytes instead of relying on one read to fill its buffer.
        InputStream chunked = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };

        // readAllBytes drains the returned stream, so any bytes lost to a short underlying read
        // would show up as a shorter array.
        assertArrayEquals(expected, FileStreams.transformStream(chunked, 1500, 100).readAllBytes());
    }
}
