/*
 * Orders strings so that runs of digits compare by number and other runs compare as text, so "a2"
 * sorts before "a10". compare walks both strings in step, cutting each into its next chunk with
 * getChunk, compares the chunk pair, and falls back to string length once one string runs out.
 */
package com.obteza.smrtconnect.Helpers;

import java.util.Comparator;

public abstract class AlphanumComparator implements Comparator {
    /**
     * Returns the longest run starting at marker that is either all digits or all non-digits. For
     * example, "ab12c" at marker 2 gives "12". The caller must keep marker below slength.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    private final boolean isDigit(char ch) {
        // Accepts only ASCII '0' to '9', so other Unicode digits are treated as text.
        return ch >= 48 && ch <= 57;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Any argument that is not a String compares as equal.
        if (!(o1 instanceof String) || !(o2 instanceof String)) {
            return 0;
        }
        String s1 = (String)o1;
        String s2 = (String)o2;

        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();

        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // When both chunks are numeric, the longer run wins. Leading zeros are kept, so
                // "007" against "10" gives 3 - 2 = 1.
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        // For runs of equal length, the first differing digit decides: "123"
                        // against "129" gives '3' - '9' = -6.
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // Any pair that is not two digit runs compares by UTF-16 code, case-sensitively.
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // If every chunk matched, the shorter string comes first: "ab" against "ab1" gives -1.
        return s1Length - s2Length;
    }
}
