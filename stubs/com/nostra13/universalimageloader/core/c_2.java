/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for DisplayImageOptions (and its Builder, as c_2.a) and hands on to the real UIL 1.9.5.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Display options: the real DisplayImageOptions plus a default target size for the display call.
 */
public class c_2 {
    final DisplayImageOptions options;
    final ImageSize targetSize;

    c_2(DisplayImageOptions options, ImageSize targetSize) {
        this.options = options;
        this.targetSize = targetSize;
    }

    /**
     * Builder, handing each call to DisplayImageOptions.Builder.
     */
    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        private ImageSize targetSize;

        /** cacheInMemory */
        public a a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        /** cacheOnDisk */
        public a b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        /** showImageForEmptyUri */
        public a b(int imageRes) {
            builder.showImageForEmptyUri(imageRes);
            return this;
        }

        /** showImageOnFail */
        public a c(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        /** showImageOnLoading */
        public a a(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        /** bitmapConfig */
        public a a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** Default target size, used by a display call that passes none. */
        public a a(com.nostra13.universalimageloader.core.assist.c size) {
            targetSize = size;
            return this;
        }

        /** displayer */
        public a a(com.nostra13.universalimageloader.core.b.b displayer) {
            builder.displayer(displayer);
            return this;
        }

        /** build */
        public c_2 a() {
            return new c_2(builder.build(), targetSize);
        }
    }
}
