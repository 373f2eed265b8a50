/*
 * Holds one row of a file list: either a header or a file with its size, date and mod details. The
 * SafFile constructor fills a file row from the file and leaves its mode at FILE. The title
 * constructor makes a row with only a title and a mode, such as a header or a loading row. Several
 * setter and getter pairs are just different names for the same field, so a value written through
 * one name is read back through all the others.
 */
package com.cc.dsmmNew.entity;

/**
 * 列表条目：mod、OBB备份、OBB里的mod，或者分类标题
 */
public class FileEntry {

    /**
     * 条目模式，也是存档的文件类型（{@link SaveModData} 的 fileType）
     * 同一个模式有多个名字：FILE 为可选中的条目，SECTION 为标题，MOD 为mod存档
     */
    public enum EntryMode {
        /**
         * The ordinals are the stored values (LOADING 0, SECTION 1, FILE 2, MOD 3), so reordering
         * or inserting constants changes what saved data means.
         */
        LOADING, SECTION, FILE, MOD;

        /**
         * These are the same objects as FILE, so == between any of them is true: PRIMARY == OBB.
         */
        public static final EntryMode PRIMARY = FILE, SECONDARY = FILE, OBB = FILE, RESTORE = FILE;
        public static final EntryMode PARENT = SECTION, HEADER = SECTION;
        public static final EntryMode ZIP = MOD, DEFAULT = MOD;

        public int getValue() {
            return ordinal();
        }

        public int getCode() {
            return ordinal();
        }

        public int getId() {
            return ordinal();
        }

        /**
         * Throws ArrayIndexOutOfBoundsException outside 0 to 3; fromValue(2) gives FILE.
         */
        public static EntryMode fromValue(int value) {
            return values()[value];
        }
    }

    /**
     * mod架构
     */
    public enum EntryKind {
        /**
         * Ordinals are NONE 0, FOLDER 1, ARCHIVE 2 and BACKUP_ARCHIVE 3, and fromValue reads them
         * back.
         */
        NONE, FOLDER, ARCHIVE, BACKUP_ARCHIVE;

        public static final EntryKind DIRECTORY = FOLDER;

        public int getValue() {
            return ordinal();
        }

        public int getCode() {
            return ordinal();
        }

        public static EntryKind fromValue(int value) {
            return values()[value];
        }
    }

    /**
     * A row starts as FILE and NONE until a constructor or setter changes them.
     */
    private EntryMode mode = EntryMode.FILE;
    private EntryKind kind = EntryKind.NONE;
    private String path;
    private String title;
    /**
     * zip文件里的mod名
     */
    private String modName;
    private String label;
    /**
     * 缩略图在压缩包里的条目名
     */
    private String thumbnail;
    private String date;
    private String sizeText;
    private long size;
    /**
     * 是否使用Saf解析该文件
     */
    private boolean badge;
    private boolean checked;

    public FileEntry(SafFile file, EntryKind kind) {
        this.path = file.getPath();
        this.title = file.getName();
        this.date = file.getModifiedText();
        this.sizeText = file.getSizeText();
        this.size = file.length();
        this.badge = file.isUseSaf();
        this.kind = kind;
    }

    /**
     * Leaves path null and kind NONE.
     */
    public FileEntry(String title, EntryMode mode) {
        this.title = title;
        this.mode = mode;
    }

    public void setEntryMode(EntryMode mode) {
        this.mode = mode;
    }

    public void setFileType(EntryMode fileType) {
        this.mode = fileType;
    }

    public EntryMode getMode() {
        return mode;
    }

    public EntryKind getKind() {
        return kind;
    }

    /**
     * Returns the constant's name, for example "BACKUP_ARCHIVE", not a file extension.
     */
    public String getType() {
        return kind.name();
    }

    public void setObbPath(String obbPath) {
        this.path = obbPath;
    }

    public String getPath() {
        return path;
    }

    public String getSummary() {
        return path;
    }

    public void setFileName(String fileName) {
        this.title = fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setModName(String modName) {
        this.modName = modName;
    }

    public void setModInZipName(String modInZipName) {
        this.modName = modInZipName;
    }

    public String getModName() {
        return modName;
    }

    /**
     * True once a mod name has been set through either setter.
     */
    public boolean hasDescription() {
        return modName != null;
    }

    public String getDescription() {
        return modName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return label;
    }

    /**
     * Writes the thumbnail field that getThumbnail reads.
     */
    public void setDirName(String dirName) {
        this.thumbnail = dirName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean hasBadge() {
        return badge;
    }

    public String getDate() {
        return date;
    }

    public String getSizeText() {
        return sizeText;
    }

    public long getSize() {
        return size;
    }

    public long getBytes() {
        return size;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Shares the checked flag with setChecked.
     */
    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public boolean isSelected() {
        return checked;
    }
}
