/*
 * Holds one image's location as an immutable string, which getPath returns unchanged.
 */
package com.talvalia.privatealbum.util;

/**
 * One image file found by AlbumLoader.
 */
public class ImageItem {
    private final String path;

    public ImageItem(String path) {
        this.path = path;
    }

    /**
     * The image's file:// URI, as Universal Image Loader and Uri.parse take it.
     */
    public String getPath() {
        return path;
    }
}
