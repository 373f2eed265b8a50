/*
 * Builds small zip archives with zip4j in a temporary folder, one with standard zip encryption and
 * one without. It then checks that ArchiveChecker.isEncrypted answers true only for the encrypted
 * archive, and false for a plain one or a path with no file. The zip helper first writes a text
 * file and then packs it, so each call needs a name not yet used in the folder.
 */
package com.cc.dsmmNew.archive;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * isEncrypted is true for the backups ExtractTask2 cannot unpack (an encrypted zip) and false for a plain zip or none.
 */
public class ArchiveCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes "save" into name.txt and packs it into name.zip with deflate. When encrypted is set,
     * the entry is also encrypted with zip4j's standard method and a fixed password, which is what
     * isEncrypted has to detect.
     */
    private File zip(String name, boolean encrypted) throws Exception {
        File content = tmp.newFile(name + ".txt");
        Files.write(content.toPath(), "save".getBytes(StandardCharsets.UTF_8));
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        if (encrypted) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword("secret");
        }
        // The archive file is named but not created here; zip4j's ZipFile creates it when the
        // first file is added.
        File zip = new File(tmp.getRoot(), name + ".zip");
        new ZipFile(zip).addFile(content, parameters);
        return zip;
    }

    @Test
    public void isEncryptedTellsAnEncryptedZipFromAPlainOneOrNone() throws Exception {
        assertTrue(ArchiveChecker.isEncrypted(zip("locked", true).getPath()));
        assertFalse(ArchiveChecker.isEncrypted(zip("open", false).getPath()));
        // Nothing is ever written at missing.zip, so this covers the absent-file answer rather
        // than a plain archive.
        assertFalse(ArchiveChecker.isEncrypted(new File(tmp.getRoot(), "missing.zip").getPath()));
    }
}
