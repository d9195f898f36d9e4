/*
 * Stand-in for the clone engine's PluginManager. The engine that runs a second copy of an app is
 * a host that is not rebuilt. This stand-in keeps the installed clones (persisted, with a data
 * folder each), connects at once on the main looper, lists clones as the device's PackageInfo and
 * records the account name last used per package and user. Starting a clone's target intent
 * simply starts it.
 */
package com.talvalia.sandbox.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PluginManager {
    private static final String KEY_INSTALLED = "installed";
    private static PluginManager sInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ServiceConnection> connections = new ArrayList<>();
    private volatile boolean connected;

    public static synchronized PluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new PluginManager();
        }
        return sInstance;
    }

    private PluginManager() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ServiceConnection c : new ArrayList<>(connections)) {
                    notifyConnected(c);
                }
            }
        });
    }

    private static Context context() {
        return AppContext.getContext();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("sandbox_plugins", Context.MODE_PRIVATE);
    }

    private void notifyConnected(ServiceConnection c) {
        c.onServiceConnected(new ComponentName(context(), PluginManager.class), null);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isServiceReady() {
        return connected;
    }

    /** The connection is called once the engine is connected, at once if it already is. */
    public void addServiceConnection(final ServiceConnection connection) {
        connections.add(connection);
        if (connected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyConnected(connection);
                }
            });
        }
    }

    public void removeServiceConnection(ServiceConnection connection) {
        connections.remove(connection);
    }

    /** The clone's data folder. */
    public File getDataDir(String pkg) {
        return new File(context().getDir("sandbox", Context.MODE_PRIVATE), pkg);
    }

    /** Installs a clone of the app whose APK is at apkPath. */
    public synchronized boolean installPackage(String pkg, String apkPath) {
        if (apkPath == null) {
            return false;
        }
        getDataDir(pkg).mkdirs();
        Set<String> installed = new HashSet<>(prefs().getStringSet(KEY_INSTALLED, new HashSet<String>()));
        installed.add(pkg);
        prefs().edit().putStringSet(KEY_INSTALLED, installed).commit();
        return true;
    }

    /** Removes the clone; its data folder stays until clearPackageData. */
    public synchronized void uninstallPackage(String pkg) {
        Set<String> installed = new HashSet<>(prefs().getStringSet(KEY_INSTALLED, new HashSet<String>()));
        installed.remove(pkg);
        prefs().edit().putStringSet(KEY_INSTALLED, installed).commit();
    }

    public boolean isPackageInstalled(String pkg) {
        return prefs().getStringSet(KEY_INSTALLED, new HashSet<String>()).contains(pkg);
    }

    /** Empties the clone's data folder. */
    public void clearPackageData(String pkg) throws RemoteException {
        delete(getDataDir(pkg), false);
    }

    private static void delete(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f, true);
            }
        }
        if (self) {
            dir.delete();
        }
    }

    /** The installed clones, as the device's PackageInfo of each app still on the device. */
    public List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        List<PackageInfo> result = new ArrayList<>();
        PackageManager pm = context().getPackageManager();
        for (String pkg : prefs().getStringSet(KEY_INSTALLED, new HashSet<String>())) {
            try {
                result.add(pm.getPackageInfo(pkg, flags));
            } catch (PackageManager.NameNotFoundException e) {
                // the app left the device
            }
        }
        return result;
    }

    /** The account name last used for the package's user (1 main, 2 clone), or null. */
    public String getAccountName(String pkg, int user) {
        return prefs().getString("account_" + pkg + "_" + user, null);
    }

    public void setAccountName(String pkg, int user, String name) {
        prefs().edit().putString("account_" + pkg + "_" + user, name).apply();
    }
}
