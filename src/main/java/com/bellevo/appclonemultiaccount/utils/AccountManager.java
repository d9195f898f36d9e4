/*
 * Builds the account list for a package from two independent checks: whether the package is
 * installed on the device, and whether the sandbox reports it as installed. It also trims account
 * names for display.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bellevo.appclonemultiaccount.monitor.AccountInfo;
import com.talvalia.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users of a package: 1 for the app on the device and 2 for its clone in the sandbox.
 * Account names are the ones the sandbox recorded as last used for each user.
 */
public class AccountManager {

    public static List<AccountInfo> getAccounts(String packageName) {
        List<AccountInfo> accounts = new ArrayList<>();
        if (TextUtils.isEmpty(packageName)) {
            return accounts;
        }
        try {
            // The result is ignored; this call only tests whether the package exists, and the
            // exception means it does not.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            accounts.add(new AccountInfo(PluginManager.getInstance().getAccountName(packageName, 1), 1, 1));
        } catch (PackageManager.NameNotFoundException e) {
            // not on the device: no main account
        }
        // This check does not depend on the one above, so a package that exists only in the
        // sandbox yields just the clone's account.
        if (SettingsUtils.isPluginInstalled(packageName)) {
            accounts.add(new AccountInfo(PluginManager.getInstance().getAccountName(packageName, 2), 2, 2));
        }
        return accounts;
    }

    /** The part of the name before an "@", or the whole name. */
    public static CharSequence getDisplayName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int at = name.indexOf('@');
        // The at > 0 test keeps a name that starts with "@" whole. Example: "ab@cd" gives "ab",
        // while "@cd" stays "@cd".
        return at > 0 ? name.substring(0, at) : name;
    }

    /** The first letter of the display name, upper-cased. */
    public static CharSequence getInitial(String name) {
        CharSequence displayName = getDisplayName(name);
        // Example: "ab@cd" gives "A". An empty or null name gives "".
        return displayName.length() == 0 ? "" : displayName.subSequence(0, 1).toString().toUpperCase();
    }
}
