/*
 * Copies a file byte for byte through a fixed 8 KB buffer; both streams are closed even when
 * opening, reading or writing throws.
 */
package com.talvalia.support.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the bytes of one file into another, which is created or overwritten.
     */
    public static void copy(File source, File dest) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // The outer finally also closes the input when dest cannot be opened.
            in.close();
        }
    }
}
