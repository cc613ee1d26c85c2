package com.fenbelia.util;

import java.net.URI;

/**
 * Human-readable sizes, speeds, times and progress bars for chat and menus.
 * Negative sizes and times stand for "unknown".
 */
public final class FormatUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FormatUtil() {}

    /** 1536 → "1.5 KB"; a negative count → "unknown". */
    public static String formatBytes(long bytes) {
        if (bytes < 0) return "unknown";
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, UNITS[unit]);
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    /** 3725 → "1h 2m 5s"; a negative ETA → "unknown". */
    public static String formatEta(long seconds) {
        if (seconds < 0) return "unknown";
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    /** A MiniMessage bar of {@code width} cells; a fraction below 0 (unknown size) gives a grey bar. */
    public static String progressBarMM(double fraction, int width) {
        if (fraction < 0) return "<dark_gray>" + "▒".repeat(width) + "</dark_gray>";
        int filled = (int) Math.round(Math.min(1.0, fraction) * width);
        return "<green>" + "█".repeat(filled) + "</green><dark_gray>" + "█".repeat(width - filled) + "</dark_gray>";
    }

    /** The URL's host, or "unknown" when it has none. */
    public static String extractDomain(String url) {
        try {
            String host = new URI(url).getHost();
            return host != null ? host : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Shortens text longer than {@code max} to max characters ending in "...". */
    public static String truncate(String text, int max) {
        if (text == null) return "";
        return text.length() > max ? text.substring(0, max - 3) + "..." : text;
    }
}
