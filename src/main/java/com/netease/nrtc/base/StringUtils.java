/*
 * Null-safe string checks: emptiness, trimming with null mapped to "", and a digit test.
 */
package com.netease.nrtc.base;

public final class StringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static String trimToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str.trim();
    }

    /**
     * Walks by code point so supplementary-plane digits count; an empty sequence returns true and
     * a null one throws at cs.length().
     */
    public static boolean isNumeric(CharSequence cs) {
        int sz = cs.length();

        for (int i = 0; i < sz;) {
            int codePoint = Character.codePointAt(cs, i);
            if (!Character.isDigit(codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }

        return true;
    }
}
