/*
 * Turns text into a fixed-length SHA-256 hex string, so equal answers give equal strings that can
 * be compared.
 */
package com.bellevo.appclonemultiaccount.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the safety-question answer, so only the hash is stored and compared.
 */
public class PasswordHasher {

    /** SHA-256 of the UTF-8 text, as 64 lower-case hex digits. */
    public static String hash(String text) {
        try {
            // A null text throws a NullPointerException here.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte into 0 to 255, so %02x always prints two digits:
                // byte -1 becomes 255 and prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
