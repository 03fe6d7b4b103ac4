/*
 * Supplies two Android input filters; each returns "" to reject the inserted text and null to
 * accept it unchanged. quotesFilter rejects a quote and a space typed at the start of the field,
 * and surrogateFilter rejects text containing UTF-16 surrogates, such as emoji outside the Basic
 * Multilingual Plane.
 */
package com.telrarex.vkapp.util;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilters {

    public static InputFilter quotesFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source != null) {
                    final String QUOTES = "\"'";
                    // The test covers the whole inserted text, so a paste with quotes among other
                    // characters passes; an empty insert also matches and returns "".
                    if (QUOTES.contains("" + source)
                            || (dstart == 0 && source.equals(" "))) {
                        return "";
                    }
                }
                return null;
            }
        };
    }

    public static InputFilter surrogateFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // reject input that contains surrogate characters
                for (int index = start; index < end; index++)
                    if (Character.getType(source.charAt(index)) == Character.SURROGATE) {
                        return "";
                    }
                return null;
            }
        };
    }
}
