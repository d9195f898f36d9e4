/*
 * Plain holder that AppConfigManager fills for one entry of the apps array and keys by pkgName.
 */
package com.bellevo.appclonemultiaccount.model;

/**
 * One entry of assets/app_config.json.
 */
public class AppConfigInfo {
    public String pkgName;
    /** Category of the app, e.g. "Private_Browser". */
    public String appTag;
    /** Icon file under assets, or empty. */
    public String iconPath;
}
