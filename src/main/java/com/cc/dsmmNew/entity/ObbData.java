/*
 * A stored record of one OBB file: its display name, its path and whether it is the checked one.
 * LitePalSupport gives it the save and query methods that persist these fields.
 */
package com.cc.dsmmNew.entity;

import org.litepal.crud.LitePalSupport;

/**
 * OBB实体数据类，使用LitePal存储
 */
public class ObbData extends LitePalSupport {
    private String name;
    private String path;
    /**
     * 是否为当前选中的OBB
     */
    private boolean isCheck;

    public ObbData(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean isCheck() {
        return isCheck;
    }
}
