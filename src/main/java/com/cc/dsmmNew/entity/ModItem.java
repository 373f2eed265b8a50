/*
 * Holds one item's display data (icon, title, version, description, author, path) and its status
 * flags, all set one field at a time through setters. The only logic is toString, which builds a
 * text from the title, version, installed and selected fields.
 */
package com.cc.dsmmNew.entity;

import android.graphics.drawable.Drawable;

import com.strings.crypto.codec.core.StringDecoder;

public class ModItem {
    /**
     * installed and selected can only be written through setters here, and toString is their only
     * reader.
     */
    private boolean installed;
    private boolean selected;

    /**
     * A Drawable for the list UI, so an instance is tied to Android graphics and is not plain
     * data.
     */
    private Drawable icon;
    private String title;
    private String version;
    private String description;
    private String author;

    private boolean hidden;

    private String path;

    /**
     * Size is kept as ready-made text, not a byte count. This field, onSdCard and userApp have
     * setters but no getters.
     */
    private String size;
    private boolean onSdCard;
    private boolean userApp;

    public void setSize(String size) {
        this.size = size;
    }

    public void setOnSdCard(boolean onSdCard) {
        this.onSdCard = onSdCard;
    }

    public void setUserApp(boolean userApp) {
        this.userApp = userApp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {

        return path;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    /**
     * Joins decoded literal pieces with title and version (each followed by a single quote), then
     * installed and selected, and closes with '}'. A null title or version prints as "null".
     */
    @Override
    public String toString() {
        return StringDecoder.decode(StringDecoder.decode("")) + StringDecoder.decode(StringDecoder.decode("")) + title + '\'' +
                StringDecoder.decode(StringDecoder.decode("")) + version + '\'' +
                StringDecoder.decode(StringDecoder.decode("")) + installed +
                StringDecoder.decode(StringDecoder.decode("")) + selected +
                '}';
    }
}
