/*
 * Captures the hardware canvas's maximum bitmap width and height into BitmapLimits on the layout's
 * first draw. The constructors turn on onDraw with setWillNotDraw(false), and onDraw turns it off
 * again after that pass.
 */
package com.sytabex.musikpopsunda;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap size of the hardware-accelerated canvas
 * on the first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        MaxTextureSizeLinearLayout.this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MaxTextureSizeLinearLayout.this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Software canvases are skipped, leaving BitmapLimits as they were.
        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            BitmapLimits.width = canvas.getMaximumBitmapWidth();
            BitmapLimits.height = canvas.getMaximumBitmapHeight();
        }

        // Runs whether or not limits were recorded, so a software-drawn first frame leaves them
        // unset.
        MaxTextureSizeLinearLayout.this.setWillNotDraw(true);
    }

}
