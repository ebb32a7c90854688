/*
 * Case-insensitive prefix and suffix checks on strings, both resting on String.regionMatches with
 * ignoreCase set to true.
 */
package com.dianping.dpdl.utils;

public class StringUtil {

    /**
     * True when searchIn, after any leading whitespace, starts with searchFor in any case.
     */
    public static boolean startsWithIgnoreCaseAndWs(String searchIn, String searchFor) {
        int begin = 0;
        while (begin < searchIn.length() && Character.isWhitespace(searchIn.charAt(begin))) {
            begin++;
        }
        return searchIn.regionMatches(true, begin, searchFor, 0, searchFor.length());
    }

    public static boolean endsWithIgnoreCase(String searchIn, String searchFor) {
        // A searchFor longer than searchIn gives a negative start offset, which regionMatches
        // answers with false.
        return searchIn.regionMatches(true, searchIn.length() - searchFor.length(), searchFor, 0,
                searchFor.length());
    }
}
