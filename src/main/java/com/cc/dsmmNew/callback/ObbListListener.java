/*
 * Callbacks an OBB list host receives: refresh requests, text messages, a selected OBB and a
 * loaded list of file entries.
 */
package com.cc.dsmmNew.callback;

import com.cc.dsmmNew.entity.FileEntry;
import com.cc.dsmmNew.entity.ObbData;

import java.util.List;

public interface ObbListListener {
    void refresh();

    void onMessage(String msg);

    void onObbSelected(ObbData item);

    void onListLoaded(List<FileEntry> files);
}
