/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for listener.SimpleImageLoadingListener of the real UIL 1.9.5.
 */
package com.nostra13.universalimageloader.core.d;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * A loading listener: a(uri, view, bitmap) receives a finished load, a(uri, view, reason) a
 * failed one.
 */
public class c extends SimpleImageLoadingListener {
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, failReason);
    }

    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    public void a(String imageUri, View view, FailReason failReason) {
    }
}
