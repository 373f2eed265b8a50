/*
 * A plain Button with the constructor that layouts use to inflate it from XML.
 */
package com.cc.dsmmNew.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MoveButton extends Button {
    public MoveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
