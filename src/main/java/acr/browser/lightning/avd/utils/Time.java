package acr.browser.lightning.avd.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Time {
    private static final Pattern HH_MM_SS = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+))?");

    /**
     * Milliseconds of an FFmpeg time such as "00:19:03.02" (1143020); -1 when it is not one, e.g. "n/a".
     */
    public static long dateParseRegExp(String time) {
        Matcher m = HH_MM_SS.matcher(time == null ? "" : time.trim());
        if (!m.matches()) return -1;
        long ms = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000;
        if (m.group(4) != null) ms += Math.round(Double.parseDouble("0." + m.group(4)) * 1000);
        return ms;
    }
}
