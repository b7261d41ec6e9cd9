package com.pelvivia.xy.main.base.common;

/**
 * Text helpers used by the sentence test.
 */
public class TextUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Replaces every occurrence of search in text; a null text gives "".
     */
    public static String replace(String text, String search, String replacement) {
        if (text == null) {
            return "";
        }
        if (isEmpty(search)) {
            return text;
        }
        return text.replace(search, replacement == null ? "" : replacement);
    }
}
