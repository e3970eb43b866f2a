/*
 * ImageView that, when its drawable has a positive intrinsic width, measures to the full offered
 * width and scales the height by the drawable's proportions; otherwise ImageView measures as
 * usual.
 */
package com.rensato.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // keep the drawable's aspect ratio at the available width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int intrinsicWidth = d.getIntrinsicWidth();
            // Drawables without an intrinsic size report -1, so they fall back instead of dividing
            // by zero or a negative.
            if (intrinsicWidth > 0) {
                // Integer math truncates: width 1080 with a 400 x 300 drawable gives 1080 * 300 /
                // 400 = 810. The height spec is ignored.
                int height = width * d.getIntrinsicHeight() / intrinsicWidth;
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
