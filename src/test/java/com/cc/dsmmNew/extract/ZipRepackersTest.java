/*
 * Checks the two repackers, ZipArchiver and FileZipRepacker, on the same small archive built by
 * obb(). Each must drop entries by name prefix, put an added file in place of an existing entry,
 * and leave the archive byte for byte unchanged when packing fails. Every test writes its result
 * back over the archive path, then reads entry names in stored order with names() and entry
 * contents with text(). Both classes get the same arguments and the same expected results, so each
 * pair of tests pins one behaviour on both.
 */
package com.cc.dsmmNew.extract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The repackers that rewrite an OBB: dropping the entries under the given prefixes (removing mods) and putting
 * added files in place of the entries of the same name (installing mods). The one-argument constructors stop on a
 * hidden string (ZipArchiver:44, FileZipRepacker:51), so the archive is opened with its temporary path given.
 */
public class ZipRepackersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File obb() throws Exception {
        File file = tmp.newFile("main.obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The names test prefix matching: mod10/b.txt begins with mod1 but not with mod1/, and
            // mod1/ is itself an entry that the prefix must also drop.
            for (String name : new String[]{"mod1/", "mod1/a.txt", "mod10/b.txt", "mod2/c.txt", "list.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // A directory entry gets no bytes, and every file holds "old " plus its own name,
                // so text() can tell a replaced entry from a kept one.
                out.write(name.endsWith("/") ? new byte[0] : ("old " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private static List<String> names(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            // Collections.list keeps the order in which ZipFile hands out the entries, so the list
            // assertions also fix the order the repackers write.
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
            return names;
        }
    }

    private static String text(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            // The array is sized from the uncompressed size the entry records, and readFully fills
            // exactly that many bytes or throws.
            byte[] bytes = new byte[(int) file.getEntry(name).getSize()];
            new java.io.DataInputStream(file.getInputStream(file.getEntry(name))).readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private File newMod() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void zipArchiverRepackExcludingDropsExactlyTheEntriesUnderTheGivenPrefixes() throws Exception {
        File obb = obb();

        new ZipArchiver(obb.getPath(), obb.getPath() + ".tmp").repackExcluding(Arrays.asList("mod1/", "mod2/"));

        // With the prefixes mod1/ and mod2/, the entries mod1/, mod1/a.txt and mod2/c.txt go,
        // while mod10/b.txt and list.txt stay in their old relative order.
        assertEquals(Arrays.asList("mod10/b.txt", "list.txt"), names(obb));
    }

    @Test
    public void fileZipRepackerCopyEntriesExceptDropsExactlyTheEntriesUnderTheGivenPrefixes() throws Exception {
        File obb = obb();

        new FileZipRepacker(obb.getPath(), obb.getPath() + ".tmp").copyEntriesExcept(Arrays.asList("mod1/", "mod2/"));

        assertEquals(Arrays.asList("mod10/b.txt", "list.txt"), names(obb));
    }

    @Test
    public void zipArchiverPackPutsAnAddedFileInPlaceOfTheEntryOfItsName() throws Exception {
        File obb = obb();
        ZipArchiver archiver = new ZipArchiver(obb.getPath(), obb.getPath() + ".tmp");
        // The pair is a local file and a folder name inside the archive; the result below shows
        // the file's name a.txt joined to mod1/ to give the entry mod1/a.txt.
        archiver.addEntry(new String[]{newMod().getPath(), "mod1/"});

        archiver.pack();

        // The added file is written first and the old mod1/a.txt is not kept beside it, so that
        // name appears once and reads "new".
        assertEquals(Arrays.asList("mod1/a.txt", "mod1/", "mod10/b.txt", "mod2/c.txt", "list.txt"), names(obb));
        assertEquals("new", text(obb, "mod1/a.txt"));
    }

    @Test
    public void fileZipRepackerWriteArchivePutsAnAddedFileInPlaceOfTheEntryOfItsName() throws Exception {
        File obb = obb();
        FileZipRepacker repacker = new FileZipRepacker(obb.getPath(), obb.getPath() + ".tmp");
        repacker.addEntry(new String[]{newMod().getPath(), "mod1/"});

        repacker.writeArchive();

        assertEquals(Arrays.asList("mod1/a.txt", "mod1/", "mod10/b.txt", "mod2/c.txt", "list.txt"), names(obb));
        assertEquals("new", text(obb, "mod1/a.txt"));
    }

    @Test
    public void packingAMissingFolderFailsAndKeepsTheObb() throws Exception {
        File obb = obb();
        byte[] before = Files.readAllBytes(obb.toPath());
        // The source path names nothing under the temporary root, so reading it must fail.
        String[] missing = {new File(tmp.getRoot(), "gone").getPath(), "mod1"};

        ZipArchiver archiver = new ZipArchiver(obb.getPath(), obb.getPath() + ".tmp");
        archiver.addEntry(missing);
        // Only a RuntimeException counts as the expected failure; a normal return reaches fail().
        try {
            archiver.pack();
            fail("ZipArchiver.pack reported success");
        } catch (RuntimeException expected) {
        }
        // The second repacker starts from whatever the first one left, and the final comparison
        // covers both attempts at once.
        FileZipRepacker repacker = new FileZipRepacker(obb.getPath(), obb.getPath() + ".tmp");
        repacker.addEntry(missing);
        try {
            repacker.writeArchive();
            fail("FileZipRepacker.writeArchive reported success");
        } catch (RuntimeException expected) {
        }

        // After both failures the archive must still equal the bytes obb() wrote.
        assertArrayEquals(before, Files.readAllBytes(obb.toPath()));
    }
}
