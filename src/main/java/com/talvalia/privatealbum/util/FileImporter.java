/*
 * Copies or moves one file into a folder under the app's private files directory, under a name
 * that does not clash with a file already there. getAlbumDir supplies that folder and is called
 * again on every naming attempt, so the folder exists before any copy starts. Nothing is returned;
 * a failed copy is only logged, and the source is then left in place.
 */
package com.talvalia.privatealbum.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talvalia.support.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Brings files into the private album folder in app-private storage.
 */
public class FileImporter {
    private static final String ALBUM_DIR = "private_album";

    /**
     * The private album folder, created if missing.
     */
    public static File getAlbumDir(Context context) {
        File dir = new File(context.getFilesDir(), ALBUM_DIR);
        // The result is ignored because it is false whenever the folder already exists; a folder
        // that truly cannot be made shows up later, when the copy cannot open dest.
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the file at the uri's path into the album folder, under a free name, and with
     * MoveOption.MOVE deletes the source. A file that can't be copied stays where it is.
     */
    public static void importFile(Context context, Uri uri, MoveOption option) {
        // AlbumLoader's uri is "file://" and the path as it is: getPath() would end at a '#' in it.
        File source = new File(uri.toString().substring("file://".length()));
        File dest = new File(getAlbumDir(context), source.getName());
        // Tries the plain name first, then "1_name", "2_name" and so on: with a.jpg and 1_a.jpg
        // already present, the file lands as 2_a.jpg.
        for (int i = 1; dest.exists(); i++) {
            dest = new File(getAlbumDir(context), i + "_" + source.getName());
        }
        // A rename is enough on one file system; external and app storage usually differ, so the
        // bytes are copied otherwise.
        if (!(option == MoveOption.MOVE && source.renameTo(dest))) {
            try {
                FileUtils.copy(source, dest);
            } catch (IOException e) {
                Log.w("FileImporter", "cannot import " + source, e);
                // Removes a partly written copy so that no truncated file stays in the album.
                dest.delete();
                return;
            }
            // Reached only after a complete copy, so the source is deleted only once all its bytes
            // are in dest.
            if (option == MoveOption.MOVE) {
                source.delete();
            }
        }
    }
}
