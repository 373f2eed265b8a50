/*
 * Callbacks for an OBB card: a click that also passes its CardView, opening the OBB, and checking
 * it.
 */
package com.cc.dsmmNew.callback;

import android.support.v7.widget.CardView;

import com.cc.dsmmNew.entity.ObbData;

public interface ObbCardListener {
    void onCardClicked(ObbData item, CardView card);

    void onObbOpened(ObbData item);

    void onObbChecked(ObbData item);
}
