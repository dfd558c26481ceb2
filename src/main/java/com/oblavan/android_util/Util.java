package com.oblavan.android_util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Small parsing and formatting helpers.
 */
public class Util {

    public static int parseIntWithDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Joins the arrays in the given order into one new array.
     */
    public static String[] concatArrays(String[]... arrays) {
        List<String> list = new ArrayList<>();
        for (String[] array : arrays) {
            list.addAll(Arrays.asList(array));
        }
        return list.toArray(new String[0]);
    }

    /**
     * Joins the items with single spaces, as a command line is written.
     */
    public static String arrayToString(String[] array) {
        return String.join(" ", array);
    }

    /**
     * With si the units step by 1000 (kB, MB), otherwise by 1024 (KiB, MiB): 1500 gives "1.5 kB"
     * with si and "1.5 KiB" without.
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * 3725 seconds gives "01:02:05".
     */
    public static String secondsToTimeString(long seconds) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
