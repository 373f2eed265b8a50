/*
 * A LitePal-persisted record that links a file path and its modification time to a mod structure
 * and an entry mode. Both enums are stored as ints: setters take the raw int, and getters convert
 * it back with fromValue. The two-argument constructor defaults fileType to EntryMode.DEFAULT, and
 * modInZipName is set separately.
 */
package com.cc.dsmmNew.entity;

import org.litepal.crud.LitePalSupport;

/**
 * 存档Mod实体数据类，使用LitePal存储
 */
public class SaveModData extends LitePalSupport {
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * zip文件里面有多个mod的情况，对应的mod名
     */
    private String modInZipName;
    /**
     * mod架构，{@link FileEntry.EntryKind}
     */
    private int modStructure;
    /**
     * 文件上次修改日期
     */
    private long fileTime;

    /**
     * {@link FileEntry.EntryMode}
     */
    private int fileType;

    public SaveModData(String filePath, long fileTime) {
        this.filePath = filePath;
        this.fileTime = fileTime;
        // Stores the int of DEFAULT, so getFileType gives back the enum through fromValue.
        this.fileType = FileEntry.EntryMode.DEFAULT.getValue();
    }

    public SaveModData(String filePath, long fileTime, int fileType) {
        this.filePath = filePath;
        this.fileTime = fileTime;
        this.fileType = fileType;
    }

    public void setModInZipName(String modInZipName) {
        this.modInZipName = modInZipName;
    }

    public String getModInZipName() {
        return modInZipName;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public FileEntry.EntryMode getFileType() {
        // Converts the stored int on every call. The stored column stays an int for LitePal.
        return FileEntry.EntryMode.fromValue(fileType);
    }

    public void setModStructure(int modStructure) {
        this.modStructure = modStructure;
    }

    public FileEntry.EntryKind getModStructure() {
        // modStructure is 0 until set, so before setModStructure this returns whatever fromValue
        // maps 0 to.
        return FileEntry.EntryKind.fromValue(modStructure);
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
