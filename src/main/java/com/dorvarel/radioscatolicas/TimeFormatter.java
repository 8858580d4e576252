/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.dorvarel.radioscatolicas;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss": 75000 gives "1:15".
     */
    static String format(int millis) {
        // Integer division drops leftover milliseconds: 75999 still gives "1:15".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
