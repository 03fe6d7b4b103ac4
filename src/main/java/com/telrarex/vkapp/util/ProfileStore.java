/*
 * Persists the signed-in profile (email, username and gender) in preferences under three fixed
 * keys, rebuilds it on load, and lists the Google account names on the device. When no username is
 * stored, loadProfile derives one from the email through parseProfile.
 */
package com.telrarex.vkapp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.telrarex.common.util.PreferenceStore;
import com.telrarex.vkapp.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileStore {
    private Context context;
    private PreferenceStore store;

    private static String ACCOUNT_KEY = "profile_account";
    private static String USERNAME_KEY = "profile_username";
    private static String GENDER_KEY = "profile_gender";

    public ProfileStore(Context context) {
        this.context = context;
        this.store = new PreferenceStore(context);
    }

    public Profile parseProfile(String email) {
        Profile profile;
        // The part before the first @ becomes the username; with no @, split returns the whole
        // string, so the username equals the email.
        String[] accountInf = email.split("@");
        if (accountInf.length > 0 && accountInf[0] != null) {
            profile = new Profile(email, accountInf[0]);
        } else {
            profile = new Profile(email, email);
        }

        return profile;
    }

    public List<String> getDeviceAccounts() {
        List<String> deviceAccounts = new ArrayList<>();
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account a : accounts) {
            deviceAccounts.add(a.name);
        }
        return deviceAccounts;
    }

    public void saveProfile(Profile profile) {
        store.putString(ACCOUNT_KEY, profile.getEmail());
        store.putString(USERNAME_KEY, profile.getUsername());
        // Gender is stored as text and parsed back in loadProfile.
        store.putString(GENDER_KEY, String.valueOf(profile.getGender()));
    }

    /**
     * Returns null when no email is saved; an empty string is treated as absent throughout. A
     * stored gender that is empty reads as 0.
     */
    public Profile loadProfile() {
        Profile profile = null;
        String email = store.getString(ACCOUNT_KEY);
        if (!email.isEmpty()) {
            String username = store.getString(USERNAME_KEY);
            if (username.isEmpty()) {
                profile = parseProfile(email);
            } else {
                String gender = store.getString(GENDER_KEY);
                profile = new Profile(email, username, gender.isEmpty() ? 0 : Integer.parseInt(gender));
            }
        }
        return profile;
    }
}
