/*
 * Clips drawing to the largest circle centred in the view, then lets ImageView draw the image
 * inside that clip.
 */
package com.cc.dsmmNew.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    private final Path clipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.clipPath.reset();
        // The radius is half the shorter side: a 200x100 view gets a circle of radius 50 centred
        // at (100, 50).
        this.clipPath.addCircle(this.getWidth() / 2f, this.getHeight() / 2f, Math.min(this.getWidth(), this.getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
    }
}
