/*
 * Loads the bundled JSON config once per process into five collections and answers lookups on
 * them: recommended apps in file order and by package, the excluded and blocked package sets, and
 * the ordered private category names. Private categories work by position: an index picks a tag
 * from privateTags, the tag picks a list from the caller's map, and SettingsUtils marks decide the
 * default app in it. The getters hand out the internal collections themselves, not copies.
 */
package com.bellevo.appclonemultiaccount.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bellevo.appclonemultiaccount.model.AppConfigInfo;
import com.bellevo.appclonemultiaccount.model.PackageItem;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads assets/app_config.json once: the recommended apps ({pkgName, appTag, iconPath}), the
 * excluded and blocked packages, and the private categories in their order.
 */
public class AppConfigManager {
    private static AppConfigManager sInstance;

    private final List<AppConfigInfo> mConfigList = new ArrayList<>();
    private final Map<String, AppConfigInfo> mConfigs = new LinkedHashMap<>();
    private final Set<String> mExcluded = new HashSet<>();
    private final Set<String> mBlocked = new HashSet<>();
    private final List<String> mPrivateTags = new ArrayList<>();

    public static synchronized AppConfigManager getInstance() {
        // Built lazily under the class lock, so the asset is parsed at most once.
        if (sInstance == null) {
            sInstance = new AppConfigManager();
        }
        return sInstance;
    }

    private AppConfigManager() {
        try {
            InputStream in = AppContext.getContext().getAssets().open("app_config.json");
            // The buffer is sized from available(), and the loop keeps reading because one read
            // may return fewer bytes; a negative return ends it early, and n holds the count
            // actually read.
            byte[] buf = new byte[in.available()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) break;
                n += r;
            }
            in.close();
            JSONObject root = new JSONObject(new String(buf, 0, n, "UTF-8"));
            JSONArray apps = root.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject o = apps.getJSONObject(i);
                AppConfigInfo info = new AppConfigInfo();
                // A missing pkgName throws, while appTag and iconPath come back empty when absent.
                info.pkgName = o.getString("pkgName");
                info.appTag = o.optString("appTag");
                info.iconPath = o.optString("iconPath");
                mConfigList.add(info);
                // A repeated pkgName gives two list entries but one map entry, which holds the
                // later info at the position of the first.
                mConfigs.put(info.pkgName, info);
            }
            // Any failure is caught below and ends loading where it stands; e.g. a missing blocked
            // array leaves excluded filled but blocked and privateTags empty.
            addAll(root.getJSONArray("excluded"), mExcluded);
            addAll(root.getJSONArray("blocked"), mBlocked);
            addAll(root.getJSONArray("privateTags"), mPrivateTags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addAll(JSONArray array, java.util.Collection<String> to) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            to.add(array.getString(i));
        }
    }

    /** The config entries keyed by package. */
    public Map<String, AppConfigInfo> getAppConfigs() {
        return mConfigs;
    }

    /** The config entries in file order. */
    public List<AppConfigInfo> getAppConfigList() {
        return mConfigList;
    }

    /** Packages that are never cloned nor shown. */
    public static boolean isExcludedPackage(String pkg) {
        // Goes through getInstance, so the first call may be the one that loads the config.
        return getInstance().mExcluded.contains(pkg);
    }

    public Set<String> getExcludedPackages() {
        return mExcluded;
    }

    /** Packages that may not be cloned. */
    public boolean isBlocked(String pkg) {
        return mBlocked.contains(pkg);
    }

    /** Whether the lock shade is on for the app. */
    public boolean isAppLocked(String pkg) {
        return SettingsUtils.isFloatWindowLocked(pkg);
    }

    /** The device's PackageInfo for the package, or null when it is not installed. */
    public PackageInfo getPackageInfo(String pkg) {
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** "Private_Browser", "Private_Album": the private categories in grid order. */
    public List<String> getPrivateAppTags() {
        return mPrivateTags;
    }

    /** The apps of the category at position i. */
    public ArrayList<PackageItem> getPrivateAppList(HashMap<String, ArrayList<PackageItem>> map, int i) {
        // A null map or an out-of-range index gives null, as does a tag with no entry in the map;
        // e.g. with tags [X, Y], i = 1 reads map.get(Y).
        if (map == null || i < 0 || i >= mPrivateTags.size()) {
            return null;
        }
        return map.get(mPrivateTags.get(i));
    }

    /** The first app of the category at position i that the user chose as private, or null. */
    public PackageItem getDefaultPrivateApp(HashMap<String, ArrayList<PackageItem>> map, int i) {
        ArrayList<PackageItem> list = getPrivateAppList(map, i);
        if (list != null) {
            // Scans in list order, so the earliest marked app wins.
            for (PackageItem item : list) {
                if (SettingsUtils.isAppMarked(item.mPkgName)) {
                    return item;
                }
            }
        }
        return null;
    }
}
