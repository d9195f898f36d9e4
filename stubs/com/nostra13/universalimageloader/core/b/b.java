/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for display.SimpleBitmapDisplayer of the real UIL 1.9.5 (final there, so it is delegated to).
 */
package com.nostra13.universalimageloader.core.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the loaded bitmap as it is.
 */
public class b implements BitmapDisplayer {
    private final SimpleBitmapDisplayer displayer = new SimpleBitmapDisplayer();

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        displayer.display(bitmap, imageAware, loadedFrom);
    }
}
