/*
 * Snapshot of one installed package, built from its PackageInfo, holding the package name and
 * label a grid cell shows.
 */
package com.bellevo.appclonemultiaccount.model;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * An app of the device as a grid cell shows it: its package and label.
 */
public class PackageItem {
    public String mPkgName;
    public CharSequence mLabel;

    public PackageItem(Context context, PackageInfo info) {
        mPkgName = info.packageName;
        // Without applicationInfo the cell shows the package name as its label.
        mLabel = info.applicationInfo == null ? info.packageName
                : info.applicationInfo.loadLabel(context.getPackageManager());
    }
}
