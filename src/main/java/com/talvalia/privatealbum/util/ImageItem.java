package com.talvalia.privatealbum.util;

import com.nostra13.universalimageloader.core.assist.c;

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

    /**
     * The size to decode this image to. A scanned image has none of its own, so this is null and
     * the display options' default size applies.
     */
    public c getSize() {
        return null;
    }
}
