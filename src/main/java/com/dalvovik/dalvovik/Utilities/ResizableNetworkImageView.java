/*
 * Sizes a network image to the full width it is offered and a height scaled by the drawable's own
 * ratio. FIT_XY then stretches the picture to exactly that box.
 */
package com.dalvovik.dalvovik.Utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that takes the width it is given and a height that keeps its image's aspect
 * ratio.
 */
public class ResizableNetworkImageView extends NetworkImageView {

    public ResizableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, an offered width of 300 and a 400x200 picture give a height of
            // 300*200/400 = 150. The width check above also avoids dividing by zero.
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
