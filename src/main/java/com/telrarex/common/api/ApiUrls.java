/*
 * Builds each endpoint by joining a base read from a system property with a fixed path, so
 * getPostsUrl() under vkapp.server=X gives X/get_posts.
 */
package com.telrarex.common.api;

/**
 * Addresses of the app's server and of VK's API. Each comes from a setting (a system property), so a
 * run can point the app at another host: "vkapp.server" (default: this machine) and "vkapp.vk"
 * (default: VK's API).
 */
public class ApiUrls {

    /**
     * Read on every call, so a property set while the app runs applies to the next URL built; a
     * base ending in / yields a double slash.
     */
    private static String server() {
        return System.getProperty("vkapp.server", "http://127.0.0.1:8808");
    }

    private static String vk() {
        return System.getProperty("vkapp.vk", "https://api.vk.com");
    }

    public static String getWallUrl() {
        return vk() + "/method/wall.get";
    }

    public static String getPostsUrl() {
        return server() + "/get_posts";
    }

    public static String getAddPostsUrl() {
        return server() + "/add_posts";
    }

    public static String getAddLikesUrl() {
        return server() + "/add_likes";
    }

    public static String getCommentsUrl() {
        return server() + "/get_comments";
    }

    public static String getAddCommentUrl() {
        return server() + "/add_comment";
    }

    public static String getProfileUrl() {
        return server() + "/profile_get";
    }

    public static String getProfileUpdateUrl() {
        return server() + "/profile_update";
    }

    public static String getProxyUrl() {
        return server() + "/proxy";
    }
}
