/*
 * Rate-limits two recurring jobs by storing each job's next due time, in epoch milliseconds, in
 * preferences. A check that finds a job due also moves the due time forward, so it returns true
 * once per interval: 3 hours (10,800,000 ms) for updates, 24 hours (86,400,000 ms) for cleanup.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.telrarex.common.util.PreferenceStore;

import java.util.Date;

public class IntervalGate {
    private PreferenceStore preferences;

    public IntervalGate(Context context) {
        this.preferences = new PreferenceStore(context);
    }

    private boolean isIntervalElapsed(String key, int interval) {
        boolean elapsed = false;
        String nextDueStr = preferences.getString(key);
        // An empty stored value counts as 0, so the first check is always due.
        long nextDue = !nextDueStr.isEmpty() ? Long.valueOf(nextDueStr) : 0L;
        long now = new Date().getTime();
        if (nextDue <= now) {
            preferences.putString(key, String.valueOf(now + interval));
            elapsed = true;
        }
        return elapsed;
    }

    public boolean isUpdateDue() {
        return isIntervalElapsed("next_update", 10800000);
    }

    public boolean isPostCleanDue() {
        return isIntervalElapsed("next_post_clean", 86400000);
    }
}
