/*
 * Walks external storage recursively and groups image files by the name of the folder holding
 * them. The result is cached in a shared map. A flag marks the cache as stale until the first scan
 * and again after flush(), and lookups by folder rescan only when the flag is set. Scans and reads
 * lock on the single instance.
 */
package com.talvalia.privatealbum.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans external storage for image files and groups them by the name of their folder.
 */
public class AlbumLoader {
    private static final AlbumLoader INSTANCE = new AlbumLoader();
    /**
     * Extensions are kept in lower case because isImage lowercases each name before the check.
     */
    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /* true until a scan has run, and again after flush() */
    private final AtomicBoolean needLoad = new AtomicBoolean(true);
    /**
     * The whole map is replaced after each scan, never changed in place.
     */
    private Map<String, List<ImageItem>> folderMap = new HashMap<>();

    public static AlbumLoader getInstance() {
        return INSTANCE;
    }

    public AtomicBoolean getNeedLoad() {
        return needLoad;
    }

    /**
     * Scans external storage; afterwards getFolderMap() holds every folder with images.
     */
    public synchronized void loadImages() {
        Map<String, List<ImageItem>> map = new HashMap<>();
        // The scan fills a new local map and only then replaces folderMap, so a caller holding the
        // old map never sees a half-filled one.
        scan(Environment.getExternalStorageDirectory(), map);
        folderMap = map;
        needLoad.set(false);
    }

    /**
     * The images of one folder, scanning first if the scan is stale.
     */
    public synchronized List<ImageItem> loadImages(String folderName) {
        if (needLoad.get()) {
            // Java locks are re-entrant, so calling the other synchronized loadImages while
            // holding the lock is allowed.
            loadImages();
        }
        List<ImageItem> images = folderMap.get(folderName);
        // An unknown folder gets a new empty list that is not stored in the map.
        return images != null ? images : new ArrayList<ImageItem>();
    }

    /**
     * Folder name → its images, by file name. Only folders holding images are keys.
     */
    public synchronized Map<String, List<ImageItem>> getFolderMap() {
        // The live map and its lists are returned, not copies.
        return folderMap;
    }

    /**
     * Marks the scan stale, so the next load scans again.
     */
    public void flush() {
        // flush does not wait for the lock, because the flag is atomic.
        needLoad.set(true);
    }

    private static void scan(File dir, Map<String, List<ImageItem>> map) {
        File[] files = dir.listFiles();
        // listFiles returns null for a folder that cannot be read, and that folder is then
        // skipped.
        if (files == null) {
            return;
        }
        // Sorting by path puts each folder's images in file-name order.
        Arrays.sort(files);
        for (File file : files) {
            // Hidden folders (thumbnails, caches) are skipped.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, map);
            } else if (isImage(file.getName())) {
                // The key is only the folder's own name, so images in a/Camera and b/Camera end up
                // in one list.
                List<ImageItem> images = map.get(dir.getName());
                if (images == null) {
                    images = new ArrayList<>();
                    map.put(dir.getName(), images);
                }
                images.add(new ImageItem("file://" + file.getAbsolutePath()));
            }
        }
    }

    private static boolean isImage(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names without a dot and names that only begin with one. For example,
        // IMG.JPG becomes jpg and matches, while photo.jpg.txt becomes txt and does not.
        return dot > 0 && IMAGE_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
