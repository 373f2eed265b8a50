/*
 * Pairs a name with an EntryKind structure value; the constructor sets both, and the setters can
 * replace either one later.
 */
package com.cc.dsmmNew.entity;

/**
 * name: mod名
 * structure：mod架构，{@link FileEntry.EntryKind}
 */
public class NamedStructure {
    private String name;
    private FileEntry.EntryKind structure;

    public NamedStructure(String name, FileEntry.EntryKind structure) {
        this.name = name;
        this.structure = structure;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStructure(FileEntry.EntryKind structure) {
        this.structure = structure;
    }

    public FileEntry.EntryKind getStructure() {
        return structure;
    }
}
