/*
 * Pairs a source path with a target path, plus enabled and selected flags and an optional name.
 * After construction only selected and name can change; the paths and enabled are fixed.
 */
package com.cc.dsmmNew.entity;

/**
 * sourcePath 源文件路径
 * targetPath 目标路径
 * selected 是否被选中
 * name 名字
 */

public class ScanEntry {
    private String sourcePath;
    private String targetPath;
    private boolean selected;
    private boolean enabled;
    private String name;

    public ScanEntry(String sourcePath, String targetPath, boolean enabled) {
        // The three-argument form always starts the entry unselected.
        this(sourcePath, targetPath, enabled, false);
    }

    public ScanEntry(String sourcePath, String targetPath, boolean enabled, boolean selected) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.selected = selected;
        this.enabled = enabled;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
