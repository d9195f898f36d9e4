/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for imageaware.ImageViewAware of the real UIL 1.9.5.
 */
package com.nostra13.universalimageloader.core.c;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * An ImageView as a display target.
 */
public class b extends ImageViewAware {
    public b(ImageView imageView) {
        super(imageView);
    }
}
