/*
 * Turns a timestamp into a short Mongolian relative-time label. The string overload parses a
 * "yyyy-MM-dd HH:mm:ss" value in the default time zone and passes the millis to the numeric
 * overload, which compares them with the current clock.
 */
package mn.singleton.enkuso.zar.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAgo {

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

public static String getTimeAgo(String timeString) {
    // on a parse failure the input is returned unchanged
    String returnData = timeString;
    try {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = dateFormat.parse(timeString);
        long time = date.getTime();
        returnData = getTimeAgo(time);
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return returnData;
}
    public static String getTimeAgo(long time) {
        // Values below 10^12 are taken as seconds; for example, 1700000000 becomes 1700000000000
        // ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future or non-positive times yield an empty label.
        if (time > now || time <= 0) {
            return "";
        }

        final long diff = now - time;
        // Limits are checked in ascending order, so each branch only sees differences at or above
        // the previous limit; for example, a 3-hour difference reaches the hour branch and prints
        // 3.
        if (diff < MINUTE_MILLIS) {
            return "саяхан";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "нэг минутын өмнө";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " минутын өмнө";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "нэг цагийн өмнө";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " цагийн өмнө";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "өчигдөр";
        } else if (diff < 7 * DAY_MILLIS) {
            return diff / DAY_MILLIS + " өдрийн өмнө";
        } else {
            // Anything two days old or more, up to a week, shows as a day count; older times show
            // as a calendar date.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.format(time);
        }
    }
}
