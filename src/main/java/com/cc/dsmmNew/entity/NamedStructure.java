package com.cc.dsmmNew.entity;

/**
 * name: mod名
 * structure：mod架构，{@link FileEntry.ModStructure}
 */
public class NamedStructure {
    private String name;
    private FileEntry.ModStructure structure;

    public NamedStructure(String name, FileEntry.ModStructure structure) {
        this.name = name;
        this.structure = structure;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStructure(FileEntry.ModStructure structure) {
        this.structure = structure;
    }

    public FileEntry.ModStructure getStructure() {
        return structure;
    }
}
