/*
 * Hands an APK file to the system package installer: installApk first loosens file permissions
 * through elevatedPrivileges, then builds a VIEW intent with the APK MIME type and starts it only
 * if some activity can resolve it.
 */
package com.bellevo.appclonemultiaccount.upgrade.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class CAppTask {
    private static final String TAG = "CAppTask";

    /**
     * Returns true only when a resolvable installer activity was started; the mime argument is
     * unused, since the package-archive type is always set, and the permission step's result is
     * ignored.
     */
    public static boolean installApk(Context context, String pathName, String mime) {
        // 提升权限
        elevatedPrivileges(pathName);
        // 安装程序
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(pathName);
        // A bare filesystem path parses with no scheme, so it becomes a file URI; a string that
        // already has a scheme is used as is.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(pathName));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        try {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Runs chmod 755 on the grandparent, great-grandparent and parent directories, then 644 on the
     * file, waiting for each; any exception, including a missing parent, leaves the result false.
     */
    public static boolean elevatedPrivileges(String fileName) {
        boolean rootwork = false;
        try {
            File destFile = new File(fileName);
            File parentDir = destFile.getParentFile().getParentFile();
            String chmod = "chmod 755 " + parentDir.getAbsolutePath();
            Runtime.getRuntime().exec(chmod).waitFor();

            chmod = "chmod 755 " + parentDir.getParentFile().getAbsolutePath();
            Runtime.getRuntime().exec(chmod).waitFor();

            chmod = "chmod 755 " + destFile.getParentFile().getAbsolutePath();
            Runtime.getRuntime().exec(chmod).waitFor();

            chmod = "chmod 644 " + destFile.getAbsolutePath();
            Runtime.getRuntime().exec(chmod).waitFor();
            rootwork = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootwork;
    }
}
