package com.jalvonix.contactpro.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the device owner's email address for the drawer header.
 */
public class UserEmailFetcher {

    /**
     * @return the name of the first Google account, else of the first account whose name is an
     * email address; null when there is none or the accounts cannot be read
     */
    public static String getEmail(Context context) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] googleAccounts = accountManager.getAccountsByType("com.google");
            if (googleAccounts != null && googleAccounts.length > 0) {
                return googleAccounts[0].name;
            }
            Account[] accounts = accountManager.getAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    if (Config.isEmailValid(account.name)) {
                        return account.name;
                    }
                }
            }
        } catch (SecurityException e) {
            // GET_ACCOUNTS not granted.
            e.printStackTrace();
        }
        return null;
    }
}
