/*
 * Turns copying of log lines to a private log file on and off by handing the file to LogUtils2. On
 * request, it copies that file to the cache folder and reports the copy's path through a Handler
 * message. startLog must run before any lines reach the file.
 */
package com.talvalia.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.talvalia.support.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Switches LogUtils2's copy of log lines to a file on and off, and collects that file for a
 * feedback upload.
 */
public class LogHelper {
    private static final String LOG_DIR = "log";
    private static final String LOG_FILE = "app.log";

    /**
     * From now on LogUtils2 also appends each log line to the log file.
     */
    public static void startLog() {
        File file = getLogFile();
        // FileWriter in LogUtils2 does not create missing folders, so the log folder is created
        // first. Its result is ignored because it returns false when the folder already exists.
        file.getParentFile().mkdirs();
        // The folder exists before the file is handed over, so the first write can find it.
        LogUtils2.setLogFile(file);
    }

    /**
     * Stops the copy to the file. The lines written so far stay in it.
     */
    public static void stopLog() {
        LogUtils2.setLogFile(null);
    }

    private static File getLogFile() {
        // The path is the app's files folder, then log, then app.log.
        return new File(new File(AppContext.getContext().getFilesDir(), LOG_DIR), LOG_FILE);
    }

    /**
     * Copies the log file (an empty file when there is none yet) to a new file in the cache folder
     * and sends its path to the handler as the "LogPath" string of the message data. When the copy
     * fails the message carries no path.
     */
    public static class LogCollector implements Runnable {
        private final Handler handler;

        public LogCollector(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            String path = null;
            try {
                // createTempFile creates an empty file with a unique name, so repeated collections
                // never overwrite each other. When there is no log yet, the path still points to a
                // real file.
                File copy = File.createTempFile("feedback", ".log", AppContext.getContext().getCacheDir());
                File source = getLogFile();
                if (source.exists()) {
                    FileUtils.copy(source, copy);
                }
                // The path is set only after every step has succeeded. An IOException leaves it
                // null.
                path = copy.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The handler delivers the message on its own looper's thread, so run() may execute on
            // a worker thread.
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            // A null path is stored as null, so the receiver gets null from getString("LogPath").
            data.putString("LogPath", path);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
