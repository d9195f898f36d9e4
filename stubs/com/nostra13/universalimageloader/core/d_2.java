/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for ImageLoader and hands on to the real UIL 1.9.5 singleton.
 */
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * The image loader: a() is getInstance(), b() isInited(), c() clearMemoryCache(), and the
 * six-argument a(...) displayImage().
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    public boolean b() {
        return ImageLoader.getInstance().isInited();
    }

    public void c() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Displays the image at uri in the view. A null size falls back to the options' default size.
     */
    public void a(String uri, com.nostra13.universalimageloader.core.c.b imageAware, c_2 options,
                  com.nostra13.universalimageloader.core.d.c listener,
                  ImageLoadingProgressListener progressListener,
                  com.nostra13.universalimageloader.core.assist.c size) {
        ImageLoader.getInstance().displayImage(uri, imageAware, options.options,
                size != null ? size : options.targetSize, listener, progressListener);
    }
}
