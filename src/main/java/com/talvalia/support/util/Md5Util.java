/*
 * Streams a file through an MD5 MessageDigest in 8 KB blocks and renders the 16-byte digest as
 * hex. A missing algorithm and read errors both reach the caller as IOException.
 */
package com.talvalia.support.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * MD5 of a file's bytes, as 32 lower-case hex digits.
     */
    public static String getFileMd5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is wrapped, so callers handle a single failure type.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // The mask first turns a signed byte into the range 0 to 255: byte -1 prints as "ff",
            // and 10 prints as "0a" because of the zero padding.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
