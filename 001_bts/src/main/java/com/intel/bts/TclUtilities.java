package com.intel.bts;

import java.util.ArrayList;
import java.util.List;

/**
 * Tcl helpers for the System Console command line: quoting a value as one Tcl word,
 * and splitting a Tcl list reply into its elements.
 */
public class TclUtilities {

    /**
     * Makes any string one Tcl word: a string that needs no quoting is returned as it is,
     * otherwise every special character is escaped with a backslash.
     */
    public static String tclQuote(String s) {
        if (s == null || s.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case ' ': case '{': case '}': case '[': case ']': case '$': case '"':
                case ';': case '\\':
                    sb.append('\\').append(c);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a Tcl list into its elements, with the braces or quotes around an element
     * removed and backslash escapes outside braces resolved.
     */
    public static List<String> splitTclList(String list) {
        ArrayList<String> result = new ArrayList<String>();
        int i = 0;
        int n = list.length();
        while (true) {
            while (i < n && Character.isWhitespace(list.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            char c = list.charAt(i);
            if (c == '{') {
                int depth = 1;
                i++;
                while (i < n) {
                    c = list.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        sb.append(c).append(list.charAt(i + 1));
                        i += 2;
                        continue;
                    }
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        i++;
                        break;
                    }
                    sb.append(c);
                    i++;
                }
            } else {
                boolean quoted = (c == '"');
                if (quoted) {
                    i++;
                }
                while (i < n) {
                    c = list.charAt(i);
                    if (quoted ? c == '"' : Character.isWhitespace(c)) {
                        if (quoted) {
                            i++;
                        }
                        break;
                    }
                    if (c == '\\' && i + 1 < n) {
                        char e = list.charAt(++i);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                    } else {
                        sb.append(c);
                    }
                    i++;
                }
            }
            result.add(sb.toString());
        }
        return result;
    }
}
