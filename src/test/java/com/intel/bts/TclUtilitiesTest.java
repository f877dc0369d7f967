/*
 * Checks that text quoted with tclQuote and joined into a line splits back into the same words,
 * and that splitTclList strips grouping braces, quotes and escapes.
 */
package com.intel.bts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TclUtilitiesTest {

    @Test
    void quotedStringsSplitBackToOneWordEach() {
        // These values hold spaces, braces, quotes, a dollar sign, brackets, a backslash and the
        // empty string, so each one needs quoting to stay a single word.
        String[] values = { "/devices/10M50DA(.|ES)|1@2#USB-1#Cable on localhost/(link)/JTAG/(110:132 v1 #0)/phy_0",
                "a b", "{x}", "q\"$[y]\\", "" };
        StringBuilder line = new StringBuilder();
        for (String v : values) {
            // This leaves a trailing space after the last word, and the splitter must not turn it
            // into an extra empty item.
            line.append(TclUtilities.tclQuote(v)).append(' ');
        }
        assertEquals(List.of(values), TclUtilities.splitTclList(line.toString()));
    }

    @Test
    void splitRemovesBracesAndQuotesAndReturnsArrayList() {
        // Only the outer braces are removed, so "{b c}" stays literal inside the first item, and
        // the escaped space keeps f and g in one word.
        List<String> items = TclUtilities.splitTclList("  {a {b c}} \"d e\" f\\ g  ");
        assertTrue(items instanceof ArrayList);
        assertEquals(List.of("a {b c}", "d e", "f g"), items);
        assertEquals(List.of(), TclUtilities.splitTclList(""));
    }
}
