/*
 * Turns a post or comment timestamp into day.month.year and 24-hour time, using the device's
 * locale and time zone.
 */
package com.telrarex.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * Takes epoch milliseconds, or VK's epoch seconds (any value below 10^10, which as milliseconds
     * would fall in April 1970).
     */
    public static String format(long time) {
        // For example, 1500000000 is below the limit, so it is read as seconds and becomes
        // 1500000000000 ms.
        long millis = time < 10000000000L ? time * 1000 : time;
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
