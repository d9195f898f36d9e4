/*
 * Immutable value for one user of a package; SecondaryAccountService reads accountType to pick the
 * main (1) and clone (2) account for its notification buttons, and a null user goes out as a null
 * account name.
 */
package com.bellevo.appclonemultiaccount.monitor;

/**
 * One user of a package: user type and account type 1 for the app on the device, 2 for its clone
 * in the sandbox. The user is the account name last used there, or null when none is known.
 */
public class AccountInfo {
    private final String user;
    private final int userType;
    private final int accountType;

    public AccountInfo(String user, int userType, int accountType) {
        this.user = user;
        this.userType = userType;
        this.accountType = accountType;
    }

    public String getUser() {
        return user;
    }

    public int getUserType() {
        return userType;
    }

    public int getAccountType() {
        return accountType;
    }
}
