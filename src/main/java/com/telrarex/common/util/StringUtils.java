/*
 * Small text helpers: one joins the string forms of any objects, the other cuts text to a length.
 */
package com.telrarex.common.util;

import java.util.List;

public class StringUtils {

    public static String join(List<?> items, String separator) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            if (result.length() > 0) {
                result.append(separator);
            }
            // Each item goes in by its toString, and a null item adds "null". For example, [1, 2]
            // with ", " gives "1, 2", and an empty list gives "".
            result.append(item);
        }
        return result.toString();
    }

    /**
     * The first maxLength characters, or the text itself when it is no longer.
     */
    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
