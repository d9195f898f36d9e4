/*
 * Immutable values that the JSON parser reads from the cloud file. The explains map is stored and
 * returned as the same instance, so every caller sees the parser's map.
 */
package com.bellevo.appclonemultiaccount.upgrade.cloud;

import java.util.Map;

/**
 * The upgrade popup settings pulled from the cloud.
 */
public class PopupUpgradeSettings {
    private final long versionCode;
    private final String apkName;
    /**
     * Empty when the file has no apkMD5, since the parser reads it with optString.
     */
    private final String apkMD5;
    private final int notifyInterval;
    private final long forceDialogVersionLow;
    private final long forceDialogVersionHigh;
    /** Explanations keyed by locale ("fr", "zh_CN", ...). */
    private final Map<String, NewVersionExplainBean> explains;

    public PopupUpgradeSettings(long versionCode, String apkName, String apkMD5, int notifyInterval,
                                long forceDialogVersionLow, long forceDialogVersionHigh,
                                Map<String, NewVersionExplainBean> explains) {
        this.versionCode = versionCode;
        this.apkName = apkName;
        this.apkMD5 = apkMD5;
        this.notifyInterval = notifyInterval;
        this.forceDialogVersionLow = forceDialogVersionLow;
        this.forceDialogVersionHigh = forceDialogVersionHigh;
        this.explains = explains;
    }

    /** Version code of the new version. */
    public long getVersionCode() {
        return versionCode;
    }

    /** File name of the new APK in Constants.getFileDir(100). */
    public String getApkName() {
        return apkName;
    }

    public String getApkMD5() {
        return apkMD5;
    }

    /** Hours between two shows of the dialog. */
    public int getNotifyInterval() {
        return notifyInterval;
    }

    /** The dialog shows to running version codes in [low, high]. */
    public long getForceDialogVersionLow() {
        return forceDialogVersionLow;
    }

    /**
     * Upper, inclusive end of the range given for the low bound.
     */
    public long getForceDialogVersionHigh() {
        return forceDialogVersionHigh;
    }

    /**
     * Empty, never null, when the file has no explains object, because the parser always passes a
     * map.
     */
    public Map<String, NewVersionExplainBean> getExplains() {
        return explains;
    }
}
