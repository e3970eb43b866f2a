package com.rensato.utils.glide_lottie;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * ImageView target for Drawable loads. A Lottie file arrives as a LottieDrawable (decoded by
 * LottieGlideModule) and plays in a loop; ImageViewTarget starts and stops it with the request.
 * Anything else, placeholders and error drawables are shown as plain images.
 */
public class LottieAwareTarget extends DrawableImageViewTarget {

    public LottieAwareTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Drawable resource) {
        if (resource instanceof LottieDrawable) {
            ((LottieDrawable) resource).setRepeatCount(LottieDrawable.INFINITE);
        }
        super.setResource(resource);
    }
}
