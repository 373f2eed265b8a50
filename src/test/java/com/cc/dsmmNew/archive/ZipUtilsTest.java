/*
 * Runs the three zip helper classes side by side on the same archives. ZipUtils and ZipUtils3 take
 * a file path, while ZipUtils2 takes a Context and a DocumentFile, which is why the class runs
 * under Robolectric. The static zip helper writes every archive with java.util.zip, so each
 * expected name and byte comes from what that helper put in. For each helper the tests cover
 * listing entry names in stored order, telling a zip from a non-zip or a folder, reading one
 * entry, and extracting into a target folder. During extraction, an entry named ../evil.txt must
 * not end up in the folder above the target. Target paths are always passed with a trailing
 * separator.
 */
package com.cc.dsmmNew.archive;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The three zip helpers (path, DocumentFile and java.util.zip based): listing, reading entries and extracting
 * with the guard that keeps an entry like "../x" out of anywhere but the target folder.
 * Methods that reach countOccurrences with the hidden "" separator (they never return) are not called.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application, used only as the Context that the ZipUtils2 calls take.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entry names in the order modZip writes them, including the folder entry mod/ with its
     * trailing slash; the listers must keep both the order and the slash.
     */
    private static final List<String> NAMES = Arrays.asList("mod/", "mod/a.txt", "b.txt");

    /** A zip of name/text pairs; a null text makes a folder entry. */
    static File zip(File file, String... pairs) throws Exception {
        // pairs is read two at a time as name then text, so it must have an even length. Closing
        // the stream writes the central directory that the path-based readers rely on.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                // A null text leaves the entry empty, and because its name ends in a slash,
                // ZipEntry reports it as a directory.
                if (pairs[i + 1] != null) {
                    out.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Shared fixture: the folder entry mod/, mod/a.txt holding A, and top-level b.txt holding B,
     * matching NAMES.
     */
    private File modZip() throws Exception {
        return zip(tmp.newFile("mod.zip"), "mod/", null, "mod/a.txt", "A", "b.txt", "B");
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listingNamesEveryEntryAndTellsZipsFromOtherFiles() throws Exception {
        File zip = modZip();
        File plain = tmp.newFile("plain.zip");
        // Plain text under a .zip name, so the checks below must look at the content, not the
        // extension.
        Files.write(plain.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        assertEquals(NAMES, ZipUtils.listEntries(zip.getPath()));
        assertEquals(NAMES, ZipUtils3.listEntryNames(zip.getPath()));
        assertEquals(NAMES, ZipUtils2.listEntryNames(context, DocumentFile.fromFile(zip)));
        // For a path with no file, the path-based listers return null rather than an empty list.
        assertNull(ZipUtils.listEntries(new File(tmp.getRoot(), "missing.zip").getPath()));
        assertNull(ZipUtils3.listEntryNames(new File(tmp.getRoot(), "missing.zip").getPath()));

        assertTrue(ZipUtils.isZipFile(zip.getPath()));
        assertTrue(ZipUtils3.isZipFile(zip.getPath()));
        assertTrue(ZipUtils2.isValidZip(context, DocumentFile.fromFile(zip)));
        assertFalse(ZipUtils.isZipFile(plain.getPath()));
        assertFalse(ZipUtils3.isZipFile(plain.getPath()));
        assertFalse(ZipUtils2.isValidZip(context, DocumentFile.fromFile(plain)));
        // The temporary root is a directory, and both path-based checks reject it.
        assertFalse(ZipUtils.isZipFile(tmp.getRoot().getPath()));
        assertFalse(ZipUtils3.isZipFile(tmp.getRoot().getPath()));
    }

    @Test
    public void readingAnEntryGivesItsBytesAndNullForAnAbsentOne() throws Exception {
        File zip = modZip();

        assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), ZipUtils.readEntry(zip.getPath(), "mod/a.txt"));
        assertArrayEquals("B".getBytes(StandardCharsets.UTF_8), ZipUtils3.readEntry(zip.getPath(), "b.txt"));
        // A name that is not in the archive gives null rather than an empty array.
        assertNull(ZipUtils.readEntry(zip.getPath(), "mod/none.txt"));
        assertNull(ZipUtils3.readEntry(zip.getPath(), "mod/none.txt"));
        assertNull(ZipUtils2.openEntry(context, DocumentFile.fromFile(zip), "mod/none.txt"));
    }

    @Test
    public void zipUtilsExtractAllWritesTheEntriesButNothingOutsideTheTarget() throws Exception {
        // Resolved against out, ../evil.txt would point at evil.txt in the temporary root, which
        // is the file the last assertion looks for.
        File zip = zip(tmp.newFile("evil.zip"), "mod/a.txt", "A", "../evil.txt", "E");
        File target = tmp.newFolder("out");

        // false means no folder named after the archive is made, so entries land directly under
        // the target.
        ZipUtils.extractAll(zip.getPath(), target.getPath() + File.separator, false);

        assertEquals("A", text(new File(target, "mod/a.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void zipUtils2ExtractToWritesTheEntriesButNothingOutsideTheTarget() throws Exception {
        File zip = zip(tmp.newFile("evil.zip"), "mod/a.txt", "A", "../evil.txt", "E");
        File target = tmp.newFolder("out");

        ZipUtils2.extractTo(context, DocumentFile.fromFile(zip), "evil.zip", target.getPath() + File.separator, false);

        assertEquals("A", text(new File(target, "mod/a.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void zipUtils3ExtractAllAndExtractStreamWriteTheEntriesButNothingOutsideTheTarget() throws Exception {
        File zip = zip(tmp.newFile("evil.zip"), "mod/a.txt", "A", "../evil.txt", "E");
        File fromFile = tmp.newFolder("file");
        File fromStream = tmp.newFolder("stream");

        ZipUtils3.extractAll(zip.getPath(), fromFile.getPath() + File.separator, false);
        // The stream variant is given the archive name separately, since a stream carries none,
        // and it gets its own target so the two results cannot stand in for each other.
        ZipUtils3.extractStream(new FileInputStream(zip), "evil.zip", fromStream.getPath() + File.separator, false);

        assertEquals("A", text(new File(fromFile, "mod/a.txt")));
        assertEquals("A", text(new File(fromStream, "mod/a.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void zipUtils2OpenEntryGivesAStreamThatCanStillBeRead() throws Exception {
        // The returned stream is read only after openEntry has returned, so it must not depend on
        // anything openEntry closes on the way out.
        InputStream in = ZipUtils2.openEntry(context, DocumentFile.fromFile(modZip()), "mod/a.txt");

        assertEquals("A", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void extractingWithTheArchiveNamePutsTheEntriesInAFolderOfThatName() throws Exception {
        File zip = zip(tmp.newFile("pack.zip"), "mod/a.txt", "A");
        // One separate target per extraction path, so one helper's output cannot satisfy another's
        // assertion.
        File[] targets = {tmp.newFolder("one"), tmp.newFolder("two"), tmp.newFolder("three"), tmp.newFolder("four")};

        ZipUtils.extractAll(zip.getPath(), targets[0].getPath() + File.separator, true);
        ZipUtils2.extractTo(context, DocumentFile.fromFile(zip), "pack.zip", targets[1].getPath() + File.separator, true);
        ZipUtils3.extractAll(zip.getPath(), targets[2].getPath() + File.separator, true);
        ZipUtils3.extractStream(new FileInputStream(zip), "pack.zip", targets[3].getPath() + File.separator, true);

        for (File target : targets) {
            // With the flag true, every helper nests the entries under a folder named exactly like
            // the archive, extension included, as in pack.zip/mod/a.txt.
            assertEquals("A", text(new File(target, "pack.zip/mod/a.txt")));
        }
    }
}
