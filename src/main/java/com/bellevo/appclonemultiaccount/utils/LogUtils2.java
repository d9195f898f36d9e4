/*
 * Builds log tags from a class's simple name and sends info lines to logcat, copying each one to a
 * file while setLogFile holds one. The file reference is shared static state. setLogFile and
 * writeToFile both lock on the class, so the file cannot be swapped while a line is being written
 * to it.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log: tags made from class names, and lines written to logcat.
 */
public class LogUtils2 {

    public static boolean DEBUG = false;

    /** While set (by LogHelper), log() also appends each line to this file. */
    private static File logFile;

    public static synchronized void setLogFile(File file) {
        logFile = file;
    }

    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static String makeTag(Class<?> clazz) {
        return getTag(clazz);
    }

    public static String makeLogTag(Class<?> clazz) {
        return getTag(clazz);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        // The logcat line is written first, so it appears even when the file write fails.
        writeToFile(tag, msg);
    }

    private static synchronized void writeToFile(String tag, String msg) {
        if (logFile == null) {
            return;
        }
        try {
            // The file is opened in append mode for every line, so earlier lines stay. A failed
            // write is only reported as a logcat warning and does not reach the caller.
            FileWriter writer = new FileWriter(logFile, true);
            try {
                // Each line is the epoch time in milliseconds, a space, the tag, a colon and the
                // message.
                writer.write(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.w("LogUtils2", "cannot write " + logFile, e);
        }
    }

    public static void debug(String tag, String msg) {
        // Debug lines go to logcat only and are never copied to the file.
        Log.d(tag, msg);
    }
}
