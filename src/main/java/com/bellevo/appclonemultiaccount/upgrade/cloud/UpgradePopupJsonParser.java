/*
 * Reads the cloud-pulled upgrade popup file into a PopupUpgradeSettings on every call, taking the
 * whole file as UTF-8 text and parsing it with org.json. Nothing is cached, so each call sees the
 * current file. A missing file, a read error or a missing required key gives null instead of an
 * exception.
 */
package com.bellevo.appclonemultiaccount.upgrade.cloud;

import com.bellevo.appclonemultiaccount.upgrade.common.Constants;
import com.bellevo.appclonemultiaccount.upgrade.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the upgrade popup settings file that a cloud pull leaves in Constants.getFileDir(DIR_CLOUD):
 * {"versionCode", "apkName", "apkMD5", "notifyInterval", "forceDialogVersionLow",
 * "forceDialogVersionHigh", "explains": {"en": {"exampleA", "exampleB", "exampleC"}, ...}}
 */
public class UpgradePopupJsonParser {
    private static final String TAG = "UpgradePopupJsonParser";
    /**
     * Created on first use in getInstance; the instance holds no state.
     */
    private static UpgradePopupJsonParser sInstance;

    private UpgradePopupJsonParser() {
    }

    /**
     * Synchronized so that two threads never create two instances.
     */
    public static synchronized UpgradePopupJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradePopupJsonParser();
        }
        return sInstance;
    }

    /**
     * The settings in the file, or null when the file is missing or unreadable.
     */
    public PopupUpgradeSettings getUpgradPopupSettings() {
        // getFileDir also creates the folder, so this call can leave an empty directory even when
        // the file is absent.
        File file = new File(Constants.getFileDir(Constants.DIR_CLOUD), Constants.UPGRADE_POPUP_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(readText(file));
            Map<String, NewVersionExplainBean> explains = new HashMap<>();
            // optJSONObject gives null for a missing or non-object value, which leaves the map
            // empty.
            JSONObject explainJson = json.optJSONObject("explains");
            if (explainJson != null) {
                Iterator<String> keys = explainJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getJSONObject throws when an entry is not an object, which fails the whole
                    // read and returns null.
                    JSONObject item = explainJson.getJSONObject(key);
                    explains.put(key, new NewVersionExplainBean(item.optString("exampleA"),
                            item.optString("exampleB"), item.optString("exampleC")));
                }
            }
            // versionCode, apkName, notifyInterval and both bounds are read with get*, so a
            // missing one ends in the catch; apkMD5 alone is optional.
            return new PopupUpgradeSettings(json.getLong("versionCode"), json.getString("apkName"),
                    json.optString("apkMD5"), json.getInt("notifyInterval"),
                    json.getLong("forceDialogVersionLow"), json.getLong("forceDialogVersionHigh"), explains);
        } catch (IOException | JSONException e) {
            LogUtils.LOGD(TAG, "getUpgradPopupSettings: " + e);
            return null;
        }
    }

    /**
     * Reads in 4 KB chunks into memory and decodes once at the end, so a multi-byte character
     * split across two chunks is still decoded whole.
     */
    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed in finally so the file is released even when a read throws.
            in.close();
        }
    }
}
