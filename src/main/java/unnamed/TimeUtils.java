/*
 * Durations and dates as text.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String millisToStrTime(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
