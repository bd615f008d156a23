/*
 * Formats a time in milliseconds as player clock text.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis The time in milliseconds; a negative time (-1 = none) gives "0:00"
     */
    public static String format(int millis) {
        // Negatives become 0 and are truncated to whole seconds: 3725000 ms is 3725 s, which is 1
        // h, 2 min, 5 s, giving "1:02:05"; 65000 ms gives "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
