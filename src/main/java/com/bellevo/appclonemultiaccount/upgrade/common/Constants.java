/*
 * Maps folder kinds to directories under the app's files folder and names the upgrade popup file.
 * A kind number becomes a folder named upgrade_ followed by that number.
 */
package com.bellevo.appclonemultiaccount.upgrade.common;

import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.io.File;

public class Constants {
    /** Folder where a cloud pull puts its settings files. */
    public static final int DIR_CLOUD = 101;
    /** The upgrade popup settings file in DIR_CLOUD. */
    public static final String UPGRADE_POPUP_FILE = "upgrade_popup.json";

    /**
     * The app-private folder of the given kind, created when missing.
     */
    public static String getFileDir(int type) {
        // Kind 101 (DIR_CLOUD), for example, becomes the folder upgrade_101 inside the app's files
        // directory.
        File dir = new File(AppContext.getContext().getFilesDir(), "upgrade_" + type);
        // Creates missing parents too; the path is returned whether or not creation succeeded.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
