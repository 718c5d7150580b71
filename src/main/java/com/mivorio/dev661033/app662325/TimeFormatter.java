package com.mivorio.dev661033.app662325;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as the time label: m:ss, or h:mm:ss
 * from one hour on (0 is "0:00").
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the remainder: 59999 gives 0:59, and 3661000 gives 1:01:01.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
