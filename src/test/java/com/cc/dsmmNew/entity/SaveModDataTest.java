/*
 * Saves SaveModData rows through LitePal using the fileType codes that the saving tasks use. It
 * then queries by each code that the loaders use, checking that the right rows come back and that
 * getFileType maps them to MOD or FILE. Every path shares the /codes/ prefix, so found skips rows
 * this test did not write. Because the expected results collapse into two groups, several
 * EntryMode constants must map to the same stored number.
 */
package com.cc.dsmmNew.entity;

import com.cc.dsmmNew.entity.FileEntry.EntryMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The fileType codes the tasks save are the ones the loaders query: mod rows (saved with DEFAULT, ZIP or MOD) are
 * found by ZIP (ModListLoader:84), MOD (ObbScanTask:91) and DEFAULT (RemoveModsTask:45); backup rows (saved with OBB,
 * FILE or SECONDARY) by OBB (ObbModLoader:73) and FILE (ObbFileFragment2:429), and come back as rows the fragments
 * select (mode FILE). The loaders' own where-clauses are hidden strings, so the query here is written with '?'.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveModDataTest {
    /**
     * Prefix shared by every saved path; found keeps only rows under it and strips it to leave the
     * bare name.
     */
    private static final String ROOT = "/codes/";

    /**
     * A null fileType skips the setter, so the row keeps the constructor's default, which the test
     * expects to count as a mod.
     */
    private static void save(String name, Integer fileType) {
        SaveModData row = new SaveModData(ROOT + name, 1L);
        if (fileType != null) {
            row.setFileType(fileType);
        }
        row.save();
    }

    private static List<String> found(int code, EntryMode expectedMode) {
        List<String> names = new ArrayList<>();
        // The code is bound as a string argument to the placeholder, and rows outside ROOT are
        // ignored.
        for (SaveModData row : LitePal.where("fileType = ?", String.valueOf(code)).find(SaveModData.class)) {
            if (row.getFilePath().startsWith(ROOT)) {
                names.add(row.getFilePath().substring(ROOT.length()));
                // Every matched row must also report the expected mode, so the stored number and
                // the mode mapping are checked together.
                assertEquals(expectedMode, row.getFileType());
            }
        }
        return names;
    }

    @Test
    public void rowsSavedWithTheTasksCodesAreFoundByTheCodesTheLoadersQuery() {
        // The expected lists below follow this save order.
        save("listed.zip", null);                                    // ModListLoader:130, ContentActivity:325
        save("rescanned.zip", EntryMode.ZIP.getValue());             // ModListLoader:147
        save("scanned", EntryMode.MOD.getCode());                    // ModScanTask:337, 420
        save("backup.zip", EntryMode.OBB.getValue());                // ObbModLoader:123
        save("scanned-backup.zip", EntryMode.FILE.getCode());        // ModScanTask:396, 440
        save("downloaded-backup.zip", EntryMode.SECONDARY.getValue()); // ContentActivity:345

        List<String> mods = Arrays.asList("listed.zip", "rescanned.zip", "scanned");
        List<String> backups = Arrays.asList("backup.zip", "scanned-backup.zip", "downloaded-backup.zip");
        assertEquals(mods, found(EntryMode.ZIP.getValue(), EntryMode.MOD));
        // Different mode constants are used as the query code on these lines, and each must find
        // the same three mod rows.
        assertEquals(mods, found(EntryMode.MOD.getValue(), EntryMode.MOD));
        assertEquals(mods, found(EntryMode.DEFAULT.getValue(), EntryMode.MOD));
        assertEquals(backups, found(EntryMode.OBB.getValue(), EntryMode.FILE));
        assertEquals(backups, found(EntryMode.FILE.getId(), EntryMode.FILE));
    }
}
