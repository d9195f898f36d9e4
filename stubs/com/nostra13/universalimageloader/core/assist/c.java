/*
 * Stand-in: the app's code calls Universal Image Loader by obfuscated names. This class stands in
 * for assist.ImageSize of the real UIL 1.9.5.
 */
package com.nostra13.universalimageloader.core.assist;

/**
 * An image size (width, height).
 */
public class c extends ImageSize {
    public c(int width, int height) {
        super(width, height);
    }
}
