/*
 * Checks, under Robolectric, Highlighter's case-insensitive bolding of every query match and two
 * InputFilters, which are fed through type() to act like typing into the field "ab".
 */
package com.telrarex.vkapp;

import android.text.InputFilter;
import android.text.SpannedString;

import com.telrarex.vkapp.util.Highlighter;
import com.telrarex.vkapp.util.InputFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    /**
     * Inserts text at index at of "ab" and replaces nothing; by InputFilter's contract, null keeps
     * the typed text and "" drops it.
     */
    private static CharSequence type(InputFilter filter, String text, int at) {
        return filter.filter(text, 0, text.length(), new SpannedString("ab"), at, at);
    }

    @Test
    public void highlightMarksEveryMatchAndKeepsTheTextsCase() {
        String marked = Highlighter.highlight("Red font, red", "red");
        assertEquals("<b><font color=\"red\">Red</font></b> font, <b><font color=\"red\">red</font></b>", marked);
        // Both queries also occur inside the inserted markup, so these expectations show the
        // markup is not matched again.
        assertEquals("<b><font color=\"red\">font</font></b>", Highlighter.highlight("font", "font"));
    }

    @Test
    public void inputFiltersRefuseQuotesLeadingSpacesAndSurrogates() {
        InputFilter quotes = InputFilters.quotesFilter();
        assertEquals("", type(quotes, "\"", 1));
        assertEquals("", type(quotes, " ", 0));
        // A space is refused only at index 0, and the apostrophe in it's passes.
        assertNull(type(quotes, " ", 1));
        assertNull(type(quotes, "it's", 0));
        assertEquals("", type(InputFilters.surrogateFilter(), "a\uD83D\uDE00", 0));
        assertNull(type(InputFilters.surrogateFilter(), "plain", 0));
    }
}
