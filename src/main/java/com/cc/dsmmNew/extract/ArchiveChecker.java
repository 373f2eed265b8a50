/*
 * Each public method reads a folder or a zip and names its kind. scanArchive and
 * scanContextArchive pass top-level names to structureOf, and checkExtensions and
 * checkContextExtensions pass all entry names to backupKindOf. The two folder checks ask FileUtils
 * for a first matching file. The path-based methods try ZipUtils first and ZipUtils3 second, while
 * the DocumentFile versions go through ZipUtils2. Every method returns NONE, never null, when
 * nothing fits.
 */
package com.cc.dsmmNew.extract;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.archive.FileUtils;
import com.cc.dsmmNew.archive.ZipUtils;
import com.cc.dsmmNew.archive.ZipUtils2;
import com.cc.dsmmNew.archive.ZipUtils3;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.NamedStructure;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Tells what a folder or an archive holds, in the kinds FileCopier installs:
 * a mod folder holds a file with the expected ending (FOLDER); a mod archive
 * holds either one folder at its top, named after the mod (BACKUP_ARCHIVE,
 * FileCopier extracts that folder by its name), or only files (ARCHIVE,
 * FileCopier extracts them into a new folder). An archive with an entry naming
 * one of AppConfig.secretNames is a backup FileSearchTask can restore.
 */
public class ArchiveChecker {

    public static NamedStructure scanArchive(String path) {
        Set<String> topNames = null;
        // When neither zip reader accepts the file, topNames stays null and the result is NONE.
        if (ZipUtils.isZipFile(path)) {
            topNames = ZipUtils.listNames(path, true);
        } else if (ZipUtils3.isZipFile(path)) {
            topNames = ZipUtils3.listTopLevelDirs(path, true);
        }
        return structureOf(topNames);
    }

    public static NamedStructure scanContextArchive(Context context, DocumentFile file) {
        return structureOf(ZipUtils2.listFolders(context, file, true));
    }

    public static FileEntry.EntryKind checkDirectory(String path) {
        return FileUtils.findFirstFile(path) != null ? FileEntry.EntryKind.FOLDER : FileEntry.EntryKind.NONE;
    }

    public static FileEntry.EntryKind checkFileList(List<File> files) {
        return FileUtils.findFirstFileIn(files) != null ? FileEntry.EntryKind.FOLDER : FileEntry.EntryKind.NONE;
    }

    public static FileEntry.EntryKind checkExtensions(String path) {
        List<String> entryNames = null;
        if (ZipUtils.isZipFile(path)) {
            entryNames = ZipUtils.listEntries(path);
        } else if (ZipUtils3.isZipFile(path)) {
            entryNames = ZipUtils3.listEntryNames(path);
        }
        return backupKindOf(entryNames);
    }

    public static FileEntry.EntryKind checkContextExtensions(Context context, DocumentFile file) {
        return backupKindOf(ZipUtils2.listEntryNames(context, file));
    }

    // the top names of a zip: folders end with "/", files at the top do not
    private static NamedStructure structureOf(Set<String> topNames) {
        String folderName = null;
        int folders = 0;
        int files = 0;
        if (topNames != null) {
            for (String name : topNames) {
                if (name.endsWith("/")) {
                    folders++;
                    // Keeps the last folder seen, but it is only used when there was exactly one:
                    // "MyMod/" gives "MyMod".
                    folderName = name.substring(0, name.length() - 1);
                } else {
                    files++;
                }
            }
        }
        // Files beside a single folder do not change the result, so {"MyMod/", "readme.txt"} is
        // still BACKUP_ARCHIVE. Two folders, or no names at all, give NONE.
        if (folders == 1) {
            return new NamedStructure(folderName, FileEntry.EntryKind.BACKUP_ARCHIVE);
        } else if (folders == 0 && files > 0) {
            return new NamedStructure(null, FileEntry.EntryKind.ARCHIVE);
        }
        return new NamedStructure(null, FileEntry.EntryKind.NONE);
    }

    private static FileEntry.EntryKind backupKindOf(List<String> entryNames) {
        if (entryNames != null) {
            for (String entryName : entryNames) {
                for (String secretName : AppConfig.secretNames) {
                    // A substring test on the full entry name, so a match anywhere in the path
                    // counts. The first hit ends both loops.
                    if (entryName.contains(secretName)) {
                        return FileEntry.EntryKind.BACKUP_ARCHIVE;
                    }
                }
            }
        }
        return FileEntry.EntryKind.NONE;
    }
}
