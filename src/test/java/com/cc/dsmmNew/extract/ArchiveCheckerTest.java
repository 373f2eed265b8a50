/*
 * Checks how ArchiveChecker sorts folders, file lists and zip archives into EntryKind values, both
 * by path and through a Context with a DocumentFile. The zips are built with java.util.zip, and
 * each entry holds its own name as content. The backup test swaps the static AppConfig.secretNames
 * array for one with a single known name, and the @After method puts the saved array back. Scan
 * results come back as a NamedStructure, whose kind and name are checked separately.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry.EntryKind;
import com.cc.dsmmNew.entity.NamedStructure;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * What the loaders and ContentActivity decide a mod or backup is. The one-top-folder rule (BACKUP_ARCHIVE named
 * after the folder) is not reached: the top names come from ZipUtils.listNames / ZipUtils2.listFolders, which cut
 * each entry name at the hidden separator (ZipUtils:231-236, ZipUtils2:229-230), so it is not asserted here.
 * The ending a mod folder's file must have is a hidden string too (FileUtils:214, 243): as built, any file counts.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before a test changes the static field, so
     * restoreSecretNames can undo the change.
     */
    private final String[] secretNames = AppConfig.secretNames;

    @After
    public void restoreSecretNames() {
        // Runs after every test, including a failing one, because the array is shared static
        // state.
        AppConfig.secretNames = secretNames;
    }

    private File zip(String name, String... entries) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's content is its own name, so no entry is empty.
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void aFolderHoldingAFileIsAModFolderAndOneWithoutIsNot() throws Exception {
        File mod = tmp.newFolder("mod");
        // mod gets one real file, while empty gets only a subfolder, which must not count as a
        // file.
        Files.write(new File(mod, "data.bin").toPath(), new byte[]{1});
        File empty = tmp.newFolder("empty");
        new File(empty, "sub").mkdir();

        assertEquals(EntryKind.FOLDER, ArchiveChecker.checkDirectory(mod.getPath()));
        assertEquals(EntryKind.NONE, ArchiveChecker.checkDirectory(empty.getPath()));
        // checkFileList takes the folder's children rather than the folder, and must give the same
        // answer as checkDirectory.
        assertEquals(EntryKind.FOLDER, ArchiveChecker.checkFileList(Arrays.asList(mod.listFiles())));
        assertEquals(EntryKind.NONE, ArchiveChecker.checkFileList(Arrays.asList(empty.listFiles())));
    }

    @Test
    public void aZipOfFilesIsAnArchiveModAndAnythingElseIsNone() throws Exception {
        File files = zip("files.zip", "a.txt", "b.txt");
        File plain = tmp.newFile("plain.zip");
        Files.write(plain.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        NamedStructure scanned = ArchiveChecker.scanArchive(files.getPath());
        NamedStructure document = ArchiveChecker.scanContextArchive(context, DocumentFile.fromFile(files));

        assertEquals(EntryKind.ARCHIVE, scanned.getStructure());
        // An archive of loose files carries no name, so the name slot is null.
        assertNull(scanned.getName());
        assertEquals(EntryKind.ARCHIVE, document.getStructure());
        // plain is text under a .zip name, and both scanners report NONE for it.
        assertEquals(EntryKind.NONE, ArchiveChecker.scanArchive(plain.getPath()).getStructure());
        assertEquals(EntryKind.NONE, ArchiveChecker.scanContextArchive(context, DocumentFile.fromFile(plain)).getStructure());
    }

    @Test
    public void aZipWithAnEntryNamingASecretNameIsABackup() throws Exception {
        // Replaces the names for this test only; restoreSecretNames reverts the change.
        AppConfig.secretNames = new String[]{"profile.sav"};
        // The secret name sits under game/, so a nested entry is enough to mark the archive as a
        // backup.
        File backup = zip("backup.zip", "game/profile.sav", "game/readme.txt");
        File mod = zip("mod.zip", "game/readme.txt");

        assertEquals(EntryKind.BACKUP_ARCHIVE, ArchiveChecker.checkExtensions(backup.getPath()));
        assertEquals(EntryKind.BACKUP_ARCHIVE, ArchiveChecker.checkContextExtensions(context, DocumentFile.fromFile(backup)));
        assertEquals(EntryKind.NONE, ArchiveChecker.checkExtensions(mod.getPath()));
        assertEquals(EntryKind.NONE, ArchiveChecker.checkContextExtensions(context, DocumentFile.fromFile(mod)));
        // A missing file gives NONE.
        assertEquals(EntryKind.NONE, ArchiveChecker.checkExtensions(new File(tmp.getRoot(), "missing.zip").getPath()));
    }
}
