/*
 * Callbacks a file list row raises when an entry is acted on, selected, or its checkbox is
 * toggled.
 */
package com.cc.dsmmNew.callback;

import android.widget.CheckBox;

import com.cc.dsmmNew.entity.FileEntry;

public interface EntryCheckListener {
    void onItemAction(FileEntry item);

    void onItemSelected(FileEntry item);

    void onItemChecked(FileEntry item, CheckBox checkBox);
}
