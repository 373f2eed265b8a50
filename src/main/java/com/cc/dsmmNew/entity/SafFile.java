/*
 * A File subclass that can answer isFile, isDirectory, exists, length and lastModified through a
 * DocumentFile instead of the plain path. enableSaf or refreshSaf must run first with a Context:
 * they look up the DocumentFile through DocumentFileHelper and cache it. Every override uses the
 * cached DocumentFile only while useSaf is true and it is non-null, and otherwise falls back to
 * java.io.File. The class also carries UI flags (selected, readOnly, deletable) and formatted size
 * and date texts built on the overridden length and lastModified.
 */
package com.cc.dsmmNew.entity;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.cc.dsmmNew.archive.DocumentFileHelper;
import com.cc.dsmmNew.archive.FileUtils;

import java.io.File;

/**
 * 支持Saf权限的File类
 */
public class SafFile extends File {
    /**
     * Stored only by enableSaf. After that, getDocumentFile returns it without another lookup.
     */
    private DocumentFile documentFile;
    /**
     * 是否使用Saf解析该文件
     */
    private boolean useSaf;
    private boolean readOnly;
    private boolean deletable;
    /**
     * 是否选中
     */
    private boolean selected;

    public SafFile(String pathname) {
        super(pathname);
    }

    /**
     * Calling setUseSaf(true) without enableSaf leaves documentFile null, so the overrides still
     * use the plain File answers.
     */
    public void setUseSaf(boolean useSaf) {
        this.useSaf = useSaf;
    }

    /**
     * 使用SAF权限解析文件
     *
     * @param enable 是否解析
     */
    public void enableSaf(Context context, boolean enable) {
        useSaf = enable;
        // The lookup and caching also happen when enable is false. The overrides then ignore the
        // cached object until useSaf becomes true.
        documentFile = getDocumentFile(context);
        //找不到DocumentFile时不使用Saf
        if (documentFile == null) useSaf = false;
    }

    /**
     * 返回是否使用Saf方式解析
     *
     * @return 是否使用
     */
    public boolean isUseSaf() {
        return useSaf;
    }

    /**
     * 刷新safFile标志位
     */
    public void refreshSaf(Context context) {
        // A path that is not a SAF path only clears useSaf. Any DocumentFile cached earlier stays
        // stored.
        if (DocumentFileHelper.isSafPath(this)) {
            enableSaf(context, true);
        } else {
            setUseSaf(false);
        }
    }


    /**
     * 获取SafFile的DocumentFile，用于读取DocumentFile的信息
     *
     * @return documentFile对象
     */
    public DocumentFile getDocumentFile(Context context) {
        if (documentFile != null) return documentFile;
        // When nothing is cached, the looked-up result is returned but not kept, so each call
        // repeats the lookup.
        return DocumentFileHelper.findDocumentFile(context, getPath());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * lastModified is the overridden one, so the text shows the SAF timestamp when SAF is active.
     */
    public String getModifiedText() {
        //格式化修改时间
        return FileUtils.formatDate(lastModified());
    }

    public String getSizeText() {
        //获取大小字符串
        return FileUtils.formatSize(length());
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    /**
     * =========================下面方法为判断，会自动根据设置判断
     */

    @Override
    public boolean isFile() {
        // The same two-part guard opens every override below. Both conditions are needed, because
        // useSaf can be true while documentFile is null (see setUseSaf).
        if (useSaf && documentFile != null)
            return documentFile.isFile();
        return super.isFile();
    }

    @Override
    public boolean isDirectory() {
        if (useSaf && documentFile != null)
            return documentFile.isDirectory();
        return super.isDirectory();
    }

    @Override
    public boolean exists() {
        if (useSaf && documentFile != null)
            return documentFile.exists();
        return super.exists();
    }

    @Override
    public long length() {
        if (useSaf && documentFile != null)
            return documentFile.length();
        return super.length();
    }

    @Override
    public long lastModified() {
        if (useSaf && documentFile != null)
            return documentFile.lastModified();
        return super.lastModified();
    }
}
