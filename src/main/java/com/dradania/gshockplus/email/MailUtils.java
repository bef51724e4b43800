/*
 * Static helpers for reading mail protocol text. They pull the bare address out of a sender
 * header, split responses on single spaces, parse integers with -1 on failure and sort integers in
 * descending order. Address parsing finds quoted runs with a regex and lets findLocation skip
 * commas, angle brackets and spaces that lie inside them.
 */
package com.dradania.gshockplus.email;

import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailUtils {
    /**
     * Bounds come from Matcher.start() and end(); findLocation treats the start as inclusive and
     * the end as exclusive.
     */
    private static class Range {
        public final int mStart;
        public final int mEnd;
        public Range(final int aStart, final int aEnd){
            mStart = aStart;
            mEnd = aEnd;
        }
    }
    
    public static final class Const {
        public static final String CRLF = "\r\n";
        /**
         * 20 seconds, 20,000 ms; used as the socket connect timeout.
         */
        public static final int RESPONSE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);
        /**
         * A single space, so consecutive spaces produce empty tokens.
         */
        private static final String RESPONSE_SPLIT_STR = " ";

        private Const() { }
    }

    /**
     * Takes the first of several addresses and prefers the text inside angle brackets. Example:
     * for `"N, A" <a@b>, c@d` the comma inside the quotes is skipped, so the cut gives `"N, A"
     * <a@b>`. The quoted name and its space are then removed, and the brackets yield `a@b`.
     */
    public static String getAddressFromHeader(final String aLine) {
        if(aLine == null) {
            return null;
        }
        
        String address;
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [in] line="+aLine);
        address = aLine.trim();

        // Shortest quoted run whose closing quote is not preceded by a backslash.
        final Pattern pattern = Pattern.compile("\".*?[^\\\\]\"");
        int loc;
        loc = findLocation(address, ",", getMatchingRanges(pattern.matcher(address)));
        if(loc >=0 ) {
            address = address.substring(0, loc);
        }
        
        // Greedy, so it removes everything from the first quote to the last quote that is followed
        // by a space or tab.
        Matcher m = Pattern.compile("\".*\"( |\t)").matcher(address);
        if(m.find()) {
            address = m.replaceFirst("");
        }

        final List<Range> literalRanges = getMatchingRanges(pattern.matcher(address));
        final int startAngleBracket   = findLocation(address, "<", literalRanges);
        final int endAngleBracket     = findLocation(address, ">", literalRanges);
        // Both brackets must lie outside quotes with the opening one first; otherwise the
        // space-based fallback below is used.
        if(startAngleBracket >= 0 && endAngleBracket >= 0 && startAngleBracket < endAngleBracket) {
            address = address.substring(startAngleBracket + 1, endAngleBracket);
            Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret="+address);
            return address;
        }
        // With more than one quoted run, only the first still protects spaces in the fallback
        // search.
        if(literalRanges != null && literalRanges.size() > 1) {
            final Range firstRange = literalRanges.get(0);
            literalRanges.clear();
            literalRanges.add(firstRange);
        }
        // Without brackets the address ends at the first unquoted space: `a@b (Name)` gives `a@b`.
        final int firstSpace = findLocation(address, " ", literalRanges);
        if(firstSpace >= 0) {
            address = address.substring(0, firstSpace);
        }
        address = address.trim();
        Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret="+address);
        return address;
    }

    private static List<Range> getMatchingRanges(final Matcher aMatcher) {
        final List<Range> ranges = new ArrayList<Range>();
        while(aMatcher.find()) {
            ranges.add(new Range(aMatcher.start(), aMatcher.end()));
        }
        return ranges;
    }

    // Finds aStr in aLine, skipping occurrences that lie inside one of the given ranges
    private static int findLocation(final String aLine, final String aStr, final List<Range> aRangeList){
        int index = 0;
        while(true) {
            // Returns -1 when no occurrence remains; a null range list accepts the first
            // occurrence.
            index = aLine.indexOf(aStr, index);
            if(index < 0) {
                return -1;
            }
            if(aRangeList == null) {
                return index;
            }
            boolean loop = false;
            for(Range range : aRangeList) {
                if(range.mStart <= index && index < range.mEnd) {
                    loop = true;
                    break;
                }
            }
            if(loop) {
                // A match inside a quoted run is skipped by searching again from the next
                // character.
                index++;
            } else {
                return index;
            }
        }
    }
    
    /**
     * Returns -1 for any unparsable input, null included, so a literal "-1" cannot be told apart
     * from a failure.
     */
    public static int toInt(final String aStr) {
        try {
            return Integer.parseInt(aStr);
        } catch(NumberFormatException e) {
            return -1;
        }
    }
    
    public static String[] split(final String aResponse) {
        // String.split drops trailing empty strings, but empty tokens in the middle remain.
        return aResponse.split(Const.RESPONSE_SPLIT_STR);
    }
    
    /**
     * Sorts in place: [3, 1, 2] is copied and sorted to [1, 2, 3], then written back reversed as
     * [3, 2, 1].
     */
    public static void sortDescendingOrder(final int aList[]) {
        final int src[] = Arrays.copyOf(aList, aList.length);
        Arrays.sort(src);
        for(int i=0; i < src.length; i++) {
            aList[i] = src[(src.length - i - 1)];
        }
    }
    
    private MailUtils() {
    }
}
