/*
 * Two conversions for ride times: elapsed milliseconds to an hours:minutes:seconds string, and a
 * server timestamp string to epoch milliseconds.
 */
package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {
    /**
     * 用时: 330000 ms gives "00:05:30".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Hours do not wrap at a day, so 90000000 ms (25 h) gives "25:00:00".
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * 服务器时间 "yyyy-MM-dd HH:mm:ss" to milliseconds; a time that does not parse counts as now.
     */
    public static long formatStringtoLong(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }
}
