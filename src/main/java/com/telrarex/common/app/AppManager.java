/*
 * Bundles the per-app values that shared code needs into one immutable holder, plus a settings
 * object.
 */
package com.telrarex.common.app;

import android.content.Context;

/**
 * One app built on the reader: its package name (the FileProvider authority's prefix), its context,
 * its display name (the gallery album and the footer of shared posts) and its short name (the
 * names of shared and saved images).
 */
public class AppManager {

    private final String appId;
    private final Context context;
    private final String albumName;
    private final String name;
    private final Settings settings = new Settings();

    public AppManager(String appId, Context context, String albumName, String name) {
        this.appId = appId;
        this.context = context;
        this.albumName = albumName;
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The context that stores the app's preferences.
     */
    public Context getToken() {
        // Returns the same object as getContext().
        return context;
    }

    public String getName() {
        return name;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getFooter() {
        // The footer and the album name are one value.
        return albumName;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * One Settings is made with each AppManager and never replaced; hideCounters starts false and
     * has no setter here.
     */
    public static class Settings {
        private boolean hideCounters;

        public boolean isHideCounters() {
            return hideCounters;
        }
    }
}
