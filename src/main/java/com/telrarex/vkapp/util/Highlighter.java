/*
 * Wraps every case-insensitive occurrence of a phrase in bold red HTML tags. highlight searches a
 * lowercased copy and passes each match's bounds to insertMarkup, which splices in the opening tag
 * and then the closing tag. The search resumes after the inserted closing tag, so tags that were
 * already inserted are never searched again.
 */
package com.telrarex.vkapp.util;

public class Highlighter {
    private static String markStart = "<b><font color=\"red\">";
    private static String markEnd = "</font></b>";

    private static String insertMarkup(String text, int indexStart, int indexEnd) {
        // The closing tag goes at indexEnd shifted by the opening tag's length. For example, text
        // "abc" with bounds 1..2 becomes "a", start tag, "b", end tag, "c".
        final int startToEnd = indexEnd + markStart.length();
        String markedText = text.substring(0, indexStart) +
                markStart + text.substring(indexStart, text.length());
        markedText = markedText.substring(0, startToEnd) + markEnd +
                markedText.substring(startToEnd, markedText.length());
        return markedText;
    }

    public static String highlight(String source, String phrase) {
        //find request phrase index in the text
        String matchPhrasePattern = phrase.toLowerCase();
        String textLowerCase = source.toLowerCase();
        final int patternLength = phrase.length();
        int indexStart = textLowerCase.indexOf(matchPhrasePattern);
        while (indexStart >= 0) {
            final int indexEnd = indexStart + patternLength;
            source = insertMarkup(source, indexStart, indexEnd);
            // continue searching after the inserted markup
            indexStart = source.toLowerCase().indexOf(matchPhrasePattern, indexEnd + markStart.length() + markEnd.length());
        }
        return source;
    }
}
