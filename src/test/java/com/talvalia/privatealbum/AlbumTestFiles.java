/*
 * Helpers shared by the album tests: image() writes a file whose content is "image " plus its
 * relative path, and waitFor polls a condition while draining the main looper, where the album's
 * background loaders post their results.
 */
package com.talvalia.privatealbum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Writes image files into external storage and waits for the album's loader threads.
 */
class AlbumTestFiles {

    /** Writes a small file named name into the folder at relPath under external storage. */
    static File image(String relPath, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), relPath);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // The length follows from the path, so DCIM/Camera/1.jpg holds 23 bytes, which the import
        // test checks after the move.
        out.write(("image " + relPath + "/" + name).getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives background threads time to post between idles. After 10 s the loop
            // ends in an AssertionError.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
