/*
 * Keeps the ad-free subscription state in preferences: an order key and the subscription expiry
 * time in epoch milliseconds. Callers compute an expiry with addToDate, save it, and later call
 * hasActiveSubscription, which compares it with the current time.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.digest.Md5Crypt;

import com.telrarex.common.util.PreferenceStore;

public class SubscriptionStore {
    private PreferenceStore store;

    public static String REWARDED_VIDEO = "REWARDED_VIDEO";

    public static long addToDate(long date, int field, int count) {

        // Calendar arithmetic in the default time zone handles rollover, so adding 7 with
        // Calendar.DAY_OF_MONTH correctly crosses the end of a month.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        c.add(field, count);
        return c.getTime().getTime();
    }

    public static String NO_ADS_ONE_WEEK = "no_ads_one_week";
    public static String NO_ADS_ONE_MONTH = "no_ads_one_month";
    public static String NO_ADS_THREE_MONTHS = "no_ads_three_months";
    public static String NO_ADS_SIX_MONTHS = "no_ads_six_months";
    public static String DISABLE_AD_MINUTE = "disable_ad_minute";

    public SubscriptionStore(Context context) {
        store = new PreferenceStore(context);
    }

    public static String createOrderKey(String id, String price) {
        // md5Crypt without a salt argument picks a random salt, and the input includes the current
        // time as text, so repeated calls with the same id and price give different keys.
        String md5 = Md5Crypt.md5Crypt((id + new Date().toString() + price).getBytes());
        return md5;
    }

    public String getOrderKey() {
        return store.getString("order_key");
    }

    public void saveSubscriptionExpiry(long subscriptionTime) {
        store.putString("subscription_key", String.valueOf(subscriptionTime));
    }

    public void setOrderKey(String orderKey) {
        store.putString("order_key", orderKey);
    }

    public long getSubscriptionExpiry() {
        String strValue = store.getString("subscription_key");
        // A missing value reads as 0, so hasActiveSubscription is false until an expiry is saved.
        long value = !strValue.isEmpty() ? Long.valueOf(strValue) : 0;
        return value;
    }

    public boolean hasActiveSubscription() {
        return getSubscriptionExpiry() > new Date().getTime();
    }
}
