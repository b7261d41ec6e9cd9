/*
 * Static helpers for text checks, splitting, counting, replacing, number parsing, phone
 * formatting, Base64 and stream reading. Most methods map null or empty input to a fixed result
 * (false, 0, null, "" or the input itself) instead of throwing. decodeBytes, encodeBytes and
 * toByteArray do no null check of their own and pass their input straight to the library or
 * stream.
 */
package com.pelvivia.xy.main.common;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe text helpers: a null argument counts as empty text and never throws.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        // Blank means empty after trim, so text made only of spaces, tabs or other characters up
        // to U+0020 counts as blank.
        return text == null || text.toString().trim().length() == 0;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        // Compares content through toString, so a String and a StringBuilder with the same
        // characters are equal; two nulls are equal too.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // A non-null a against a null b gives false, since equalsIgnoreCase returns false for
        // null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** A blank search matches nothing, as a blank word in containsBadWord does. */
    public static boolean contains(String text, String search) {
        return text != null && !isEmpty(search) && text.contains(search);
    }

    public static boolean containsDeviceId(String deviceIds, String deviceId) {
        return contains(deviceIds, deviceId);
    }

    /** Whether the file or package name carries the book's folder name. */
    public static boolean matchesLocalPath(String name, String localPathFlag) {
        return !isEmpty(localPathFlag) && contains(name, localPathFlag);
    }

    public static boolean containsBadWord(String text, String[] words) {
        if (text == null || words == null) {
            return false;
        }
        for (String word : words) {
            // Null and empty words are skipped, since an empty word would be contained in every
            // text.
            if (word != null && word.length() > 0 && text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    /**
     * Splits at any of the separator characters, taken literally; empty pieces are dropped.
     * Null text gives null.
     */
    public static String[] split(String text, String separatorChars) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A null separator set means no character separates, so the whole text becomes one
            // piece, or none when the text is empty.
            if (separatorChars != null && separatorChars.indexOf(c) >= 0) {
                if (part.length() > 0) {
                    parts.add(part.toString());
                }
                // Runs of separators give no empty pieces: split(",a,,b,", ",") yields [a, b].
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString());
        }
        // Empty text, or text made only of separators, gives an empty array, not null.
        return parts.toArray(new String[0]);
    }

    /** Number of separated non-empty pieces. */
    public static int countParts(String text, String separatorChars) {
        String[] parts = split(text, separatorChars);
        return parts == null ? 0 : parts.length;
    }

    public static int countMatches(String text, String search) {
        if (isEmpty(text) || isEmpty(search)) {
            return 0;
        }
        int count = 0;
        // Each search resumes after the previous match, so matches never overlap: "aaaa" holds
        // "aa" twice, not three times.
        for (int i = text.indexOf(search); i >= 0; i = text.indexOf(search, i + search.length())) {
            count++;
        }
        return count;
    }

    /** Replaces every occurrence; an empty search leaves the text as it is. */
    public static String replace(String text, String search, String replacement) {
        if (isEmpty(text) || isEmpty(search) || replacement == null) {
            return text;
        }
        return text.replace(search, replacement);
    }

    public static String replaceAll(String text, String[] searches, String[] replacements) {
        if (text == null || searches == null || replacements == null) {
            return text;
        }
        // Pairs are applied in order, each on the result of the one before. Entries beyond the
        // shorter array are ignored, and a null or empty search at i is skipped by replace.
        for (int i = 0; i < searches.length && i < replacements.length; i++) {
            text = replace(text, searches[i], replacements[i]);
        }
        return text;
    }

    public static String join(String[] parts) {
        if (parts == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            // A null element is appended as "null"; an empty array gives "".
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    public static String truncate(String text, int maxLength) {
        // A negative maxLength leaves the text whole instead of throwing.
        if (text == null || maxLength < 0 || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    /** The leading number of the text ("12#" gives 12); 0 when there is none. */
    public static int toInt(String text) {
        if (isBlank(text)) {
            return 0;
        }
        String s = text.trim();
        int end = 0;
        // One leading sign is accepted. For example, " -12ab" trims to "-12ab", end stops at 3,
        // and "-12" parses to -12.
        if (end < s.length() && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            end++;
        }
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        try {
            // A lone sign, no leading digits, or a value outside int range makes parseInt throw,
            // and the result is 0.
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String text) {
        return toInt(text);
    }

    public static float toFloat(String text) {
        return (float) toDouble(text);
    }

    public static double toDouble(String text) {
        if (isBlank(text)) {
            return 0;
        }
        try {
            // Whatever Double.parseDouble accepts is taken whole, so "1e3" gives 1000.0. Unlike
            // toInt, trailing text such as "12#" gives 0.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(String text) {
        return toDouble(text);
    }

    public static int length(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    /** Characters other than white space. */
    public static int getCharCount(String text) {
        // \s matches ASCII white space only, so other space characters are still counted.
        return text == null ? 0 : text.replaceAll("\\s", "").length();
    }

    /** Index of the first digit, or the length when there is none. */
    public static int indexOfNumber(String text) {
        if (text == null) {
            return 0;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return i;
            }
        }
        return text.length();
    }

    public static String substringFrom(String text, int start) {
        if (text == null) {
            return null;
        }
        // The start is clamped into 0..length, so out-of-range values give the whole text or ""
        // instead of throwing.
        return text.substring(Math.max(0, Math.min(start, text.length())));
    }

    /** What follows the last digit ("12#" gives "#"). */
    public static String getTail(String text) {
        if (text == null) {
            return "";
        }
        int end = text.length();
        // Scans back from the end. With no digit at all, end reaches 0 and the whole text is
        // returned, so "abc" gives "abc".
        while (end > 0 && !Character.isDigit(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(end);
    }

    public static String removeTail(String text, String tail) {
        if (text == null || isEmpty(tail) || !text.endsWith(tail)) {
            return text;
        }
        return text.substring(0, text.length() - tail.length());
    }

    public static String getUrlFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        // The query is cut first so that a '/' inside it is not taken as the path separator:
        // "a/b/c.mp3?x=1" gives "c.mp3", and a URL ending in '/' gives "".
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobileNumber(String text) {
        // matches requires the whole text to match, so spaces or a leading + fail.
        return text != null && text.matches("1\\d{10}");
    }

    /** Letters, digits and underscores. */
    public static boolean isValidUsername(String text) {
        return text != null && text.matches("[A-Za-z0-9_]+");
    }

    /** "13812345678" as "138 1234 5678". */
    public static String formatPhoneNumber(String phone) {
        if (!isMobileNumber(phone)) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /** "13812345678" as "138****5678". */
    public static String maskPhoneNumber(String phone) {
        // Unlike formatPhoneNumber, any text of 11 or more characters is masked. Indexes 3 to 6
        // are replaced, so longer text keeps everything from index 7 on.
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static byte[] decodeBytes(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads in 8 KB steps until end of stream; the stream is not closed here, so the caller
        // must close it.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
