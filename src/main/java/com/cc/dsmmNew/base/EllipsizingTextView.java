/*
 * A TextView that can be switched to a single line with an ellipsis.
 */
package com.cc.dsmmNew.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsizingTextView extends TextView {
    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEllipsizeNoun(TextUtils.TruncateAt where) {
        // Single-line mode is set first because TextView only ellipsizes at START or MIDDLE in
        // single-line mode.
        this.setSingleLine(true);
        this.setEllipsize(where);
    }
}
