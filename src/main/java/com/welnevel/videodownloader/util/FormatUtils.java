package com.welnevel.videodownloader.util;

import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class FormatUtils {
    /**
     * A byte count in binary units, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static long freeSpace(File directory) {
        return new StatFs(directory.getPath()).getAvailableBytes();
    }

    /**
     * A name that no file in the directory has yet: "clip.mp4", then "clip-1.mp4" and so on.
     */
    public static String makeFileName(File directory, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; new File(directory, candidate).exists(); i++) candidate = base + "-" + i + extension;
        return candidate;
    }
}
