/*
 * Immutable record of one download's outcome: paths, checksums, size, timing, HTTP details and
 * terminal status. It adds two derived views used when reporting the outcome.
 */
package com.fenbelia.model;

import java.nio.file.Path;
import java.time.Instant;

/**
 * Final result of a completed or failed download.
 *
 * @param jobId              download ID
 * @param originalUrl        the source URL
 * @param filename           final filename
 * @param finalPath          absolute path where the file was saved
 * @param checksumExpected   the expected checksum (or null)
 * @param checksumActual     the computed checksum for verification
 * @param checksumPassed     whether checksum verification passed
 * @param fileSizeBytes      final file size in bytes
 * @param durationMillis     total duration from start to end
 * @param averageSpeedBytesPerSecond average bytes/second during download
 * @param httpResponseCode   the HTTP response code (200, 302, etc.)
 * @param redirectUrl        if the URL was redirected, the final URL (or null)
 * @param finalStatus        the terminal status
 * @param errorMessage       error message if failed
 * @param completedAt        when the download finished
 * @param retryCount         number of retry attempts
 */
public record DownloadResult(
        String jobId,
        String originalUrl,
        String filename,
        Path finalPath,
        String checksumExpected,
        String checksumActual,
        boolean checksumPassed,
        long fileSizeBytes,
        long durationMillis,
        long averageSpeedBytesPerSecond,
        int httpResponseCode,
        String redirectUrl,
        DownloadStatus finalStatus,
        String errorMessage,
        Instant completedAt,
        int retryCount
) {

    /**
     * Only COMPLETED counts as success; FAILED, CANCELLED and every other status, even PAUSED,
     * return false.
     */
    public boolean isSuccess() {
        return finalStatus == DownloadStatus.COMPLETED;
    }

    public String formattedDuration() {
        // Integer division truncates each unit and the modulo keeps the remainder. For example,
        // 3,725,000 ms gives 3725 s, 62 min and 1 h, which prints as "1h 2m 5s". 59,999 ms prints
        // as "59s", and anything under 1000 ms prints as "0s".
        long secs = durationMillis / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        if (hours > 0) return String.format("%dh %dm %ds", hours, mins % 60, secs % 60);
        if (mins > 0) return String.format("%dm %ds", mins, secs % 60);
        return secs + "s";
    }
}
