/*
 * Downloads one job's URL over HTTP into a temp file under the server root, then verifies it and
 * moves it to its validated destination. execute wraps runDownload in a retry loop with doubling
 * back-off. runDownload sends the request, adding a Range header when a partial temp file can be
 * resumed. It screens the response by status, redirect policy, size and content type, then streams
 * the body through streamToFile, checks an optional checksum, backs up any existing target, moves
 * the file into place and optionally extracts a zip. Progress and outcome are written onto the
 * DownloadJob, whose cancel flag is polled before each attempt and after each buffer read.
 */
package com.fenbelia.download;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.config.ConfigManager;
import com.fenbelia.model.DownloadStatus;
import com.fenbelia.util.ChecksumService;
import com.fenbelia.util.FormatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Executes one {@link DownloadJob}.
 *
 * Rules:
 *  - Downloads ONLY to a temp file first.
 *  - Never overwrites the final destination until checksum passes (if provided).
 */
public final class DownloadWorker {

    /** Buffer size for streaming reads — 64 KiB. */
    private static final int BUFFER_SIZE = 65536;

    private final FenbeLiaPlugin plugin;
    private final ConfigManager config;
    private final Logger log;
    private final HttpClient http;

    /**
     * Config manager and logger are fetched once here, so the plugin must already provide them;
     * redirect following is decided by how the supplied HttpClient was built.
     */
    public DownloadWorker(final FenbeLiaPlugin plugin, final HttpClient http) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.log = plugin.getLogger();
        this.http = http;
    }

    /**
     * Run the download job synchronously, retrying on failure.
     * Updates {@code job.setStatus(...)} and other fields in place.
     */
    public void execute(final DownloadJob job) {
        // Status and start time are set once per job, not per attempt.
        job.setStatus(DownloadStatus.STARTING);
        job.setStartedAt(Instant.now());

        int maxRetries = config.getRetryCount();
        int attempt = 0;

        // Makes up to maxRetries + 1 attempts: with a retry count of 3, attempts 1 to 4 run and
        // the fourth failure ends the job as FAILED.
        while (attempt <= maxRetries) {
            // Checked before every attempt, so a cancel raised during a back-off sleep stops the
            // job before the next request.
            if (job.isCancelRequested()) {
                finish(job, DownloadStatus.CANCELLED, null);
                return;
            }

            try {
                // runDownload calls finish with COMPLETED itself, so success only needs to return
                // here.
                runDownload(job);
                return; // success
            } catch (CancelledException ce) {
                finish(job, DownloadStatus.CANCELLED, null);
                return;
            } catch (Exception e) {
                attempt++;
                job.incrementRetryCount();
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                log.warning("[FenbeLia] Download " + job.getId()
                        + " failed (attempt " + attempt + "): " + reason);

                if (attempt > maxRetries) {
                    job.setLastErrorMessage(reason);
                    finish(job, DownloadStatus.FAILED, reason);
                    return;
                }

                // Exponential back-off before retry
                long delayMs = config.getRetryDelaySeconds() * 1000L * (long) Math.pow(2, attempt - 1);
                // The delay doubles per failure: with 5 seconds configured, the waits after
                // failures 1, 2 and 3 are 5000, 10000 and 20000 ms.
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored so the calling thread can still see it, and
                    // the job ends CANCELLED rather than retrying.
                    Thread.currentThread().interrupt();
                    finish(job, DownloadStatus.CANCELLED, "Interrupted during retry wait");
                    return;
                }
            }
        }
    }


    /**
     * One attempt from request to final move; any failure is thrown back to execute, and only a
     * full success calls finish.
     */
    private void runDownload(final DownloadJob job) throws Exception {
        // --- Prepare temp directory ---
        Path tempDir = plugin.getServerRoot().resolve(config.getTempFolder());
        Files.createDirectories(tempDir);
        String filename = job.getDisplayFilename();
        // The temp name depends only on the display filename, so each attempt of a job, and any
        // job with the same filename, uses the same temp path; that reuse is what lets a retry
        // resume.
        Path tempFile = tempDir.resolve(filename + ".fenbelia.tmp");
        job.setTempFilePath(tempFile);

        // --- Detect existing partial file for resume ---
        long resumeFrom = 0L;
        // A zero-length temp file still sets resume, but no Range header is sent for it below.
        boolean resume = config.isAllowResume() && Files.exists(tempFile);
        if (resume) {
            resumeFrom = Files.size(tempFile);
            log.info("[FenbeLia] Attempting to resume " + job.getId() + " from byte " + resumeFrom);
        }

        // --- Build request ---
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                .uri(URI.create(job.getUrl()))
                .timeout(Duration.ofSeconds(config.getConnectionTimeoutSeconds()))
                .GET();
        if (resume && resumeFrom > 0) {
            reqBuilder.header("Range", "bytes=" + resumeFrom + "-");
        }
        HttpRequest request = reqBuilder.build();

        // --- Send request ---
        HttpResponse<InputStream> response = http.send(request,
                HttpResponse.BodyHandlers.ofInputStream());

        // Recorded before any check so a failed attempt still shows the code it got.
        job.setHttpResponseCode(response.statusCode());

        // Capture final URI after redirects
        URI finalUri = response.uri();
        // response.uri() is the URI of the final response, so it differs from the job URL only
        // when the client followed a redirect; the redirect is recorded even if the policy then
        // rejects it.
        if (finalUri != null && !finalUri.toString().equals(job.getUrl())) {
            job.setResolvedRedirectUrl(finalUri.toString());
            if (!plugin.getUrlValidator().isRedirectAllowed(job.getUrl(), finalUri.toString())) {
                // The body stream is closed before each early throw so the connection is not left
                // holding an unread response.
                response.body().close();
                throw new IOException("Redirect to " + finalUri + " is not allowed by the redirect policy.");
            }
        }

        int status = response.statusCode();

        // --- Handle resume response variants ---
        if (status == 416) {
            // Range not satisfiable — restart
            log.warning("[FenbeLia] Server returned 416 for " + job.getId() + "; restarting without resume.");
            // 416 means the requested range cannot be served, so the partial file is dropped and
            // the request is repeated once, within this attempt, without a Range header.
            Files.deleteIfExists(tempFile);
            resumeFrom = 0;
            resume = false;
            response.body().close();
            // Redo without Range header
            response = http.send(
                    HttpRequest.newBuilder().uri(URI.create(job.getUrl()))
                            .timeout(Duration.ofSeconds(config.getConnectionTimeoutSeconds()))
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            job.setHttpResponseCode(response.statusCode());
            status = response.statusCode();
        }

        // 206 confirms the range was honoured; the counter starts at the bytes already on disk so
        // progress and the streaming size limit cover the whole file.
        if (status == 206) {
            // Partial content — resume confirmed
            job.setResumeSupported(true);
            job.setBytesDownloaded(resumeFrom);
        } else if (status == 200) {
            // Full content — server ignored Range; restart from scratch
            job.setResumeSupported(false);
            // The count starts again: bytes of an earlier attempt are not in this file
            job.setBytesDownloaded(0L);
            // The server sent the whole body despite the Range header, so the partial file is
            // deleted and resumeFrom reset, making streamToFile truncate rather than append.
            if (resume) {
                Files.deleteIfExists(tempFile);
                resumeFrom = 0;
            }
        } else {
            // Any other status, including a redirect the client did not follow, fails the attempt.
            response.body().close();
            throw new IOException("HTTP " + status + " for " + job.getUrl());
        }

        // --- Determine total size ---
        long contentLength = response
                .headers()
                .firstValueAsLong("content-length")
                .orElse(-1L);

        if (contentLength > 0) {
            // For a 206 the Content-Length covers only the remaining bytes: 4,000 bytes on disk
            // plus a 6,000-byte body gives a total of 10,000.
            long totalExpected = resumeFrom + contentLength;
            job.setTotalBytes(totalExpected);

            // Size guard
            long maxBytes = config.getMaxFileSizeBytes();
            // A limit of zero or less disables this check and the one in streamToFile.
            if (maxBytes > 0 && totalExpected > maxBytes) {
                response.body().close();
                throw new IOException("File size " + FormatUtil.formatBytes(totalExpected)
                        + " exceeds limit of " + FormatUtil.formatBytes(maxBytes));
            }
        } else if (!config.isAllowUnknownSize()) {
            response.body().close();
            throw new IOException("Server did not provide Content-Length and allow-unknown-size is false.");
        }

        // --- Blocked content type check ---
        String contentType = response.headers()
                .firstValue("content-type").orElse("");
        // Case-insensitive prefix match, so a blocked entry of text/html also matches "text/html;
        // charset=utf-8".
        for (String blocked : config.getBlockedContentTypes()) {
            if (contentType.toLowerCase().startsWith(blocked.toLowerCase())) {
                response.body().close();
                throw new IOException("Content-Type '" + contentType + "' is blocked.");
            }
        }

        // --- Stream download ---
        job.setStatus(DownloadStatus.DOWNLOADING);
        streamToFile(job, response.body(), tempFile, resumeFrom);

        // streamToFile checks cancellation only after a read returns data, so a cancel raised
        // during the last read is caught here, before the destination is touched.
        if (job.isCancelRequested()) {
            throw new CancelledException();
        }

        // --- Resolve final path ---
        Path finalPath = resolveDestination(job, filename);
        // The destination is validated before the checksum and move, so a rejected path fails
        // without touching any existing file.
        job.setFinalFilePath(finalPath);

        // --- Checksum verification (before overwriting ANY final file) ---
        if (job.getChecksumExpected() != null && !job.getChecksumExpected().isBlank()) {
            log.info("[FenbeLia] Verifying checksum for " + job.getId() + "...");
            boolean ok;
            try {
                ok = ChecksumService.verify(tempFile, job.getChecksumExpected());
            } catch (NoSuchAlgorithmException e) {
                // Wrapping makes a missing algorithm an ordinary failed attempt that execute
                // retries.
                throw new IOException("SHA-256 unavailable on this JVM", e);
            }
            // On mismatch the temp file is deleted, so the next attempt finds nothing to resume
            // and downloads from byte zero; the actual hash only feeds the message and falls back
            // to "?" if it cannot be computed.
            if (!ok) {
                String actual;
                try { actual = ChecksumService.sha256(tempFile); }
                catch (Exception e2) { actual = "?"; }
                // Delete mismatching temp file
                Files.deleteIfExists(tempFile);
                throw new IOException("Checksum mismatch. Expected: "
                        + job.getChecksumExpected() + " | Actual: " + actual);
            }
        }

        // --- Backup existing file ---
        if (Files.exists(finalPath) && config.isBackupBeforeOverwrite()) {
            // The backup is taken before the move so the old file survives being replaced.
            createBackup(finalPath);
        }

        // --- Move temp → final (atomic) ---
        Files.createDirectories(finalPath.getParent());
        // With ATOMIC_MOVE, Files.move throws if the file system cannot move atomically, for
        // example across file stores, and that fails the attempt; REPLACE_EXISTING lets it
        // overwrite the old target.
        Files.move(tempFile, finalPath, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

        // --- Optional unzip ---
        if (config.isAutoUnzip() && filename.toLowerCase().endsWith(".zip")) {
            // The archive is extracted into the destination's own folder; the zip test uses the
            // display filename, not the content type.
            unzip(finalPath, finalPath.getParent());
            if (config.isDeleteArchiveAfterUnzip()) {
                Files.deleteIfExists(finalPath);
            }
        }

        finish(job, DownloadStatus.COMPLETED, null);
    }


    private void streamToFile(final DownloadJob job,
                               final InputStream in,
                               final Path tempFile,
                               final long resumeFrom) throws IOException, CancelledException {
        // Resuming opens with APPEND twice; a fresh download uses CREATE plus TRUNCATE_EXISTING,
        // so a missing file is created and a leftover one is emptied.
        OpenOption openOption = resumeFrom > 0 ? StandardOpenOption.APPEND : StandardOpenOption.CREATE;
        // A fresh download must not keep stale bytes from an older temp file
        OpenOption sizeOption = resumeFrom > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        long lastReportTime = System.currentTimeMillis();
        // On resume the job's count already includes resumeFrom, so taking it as the baseline
        // makes the first speed sample count only new bytes.
        long bytesAtLastReport = job.getBytesDownloaded();
        // An interval of zero recomputes speed and ETA after every buffer.
        int progressInterval = config.getProgressUpdateIntervalSeconds() * 1000;

        // Listing in in the resources closes the response body on every exit, including the cancel
        // and size-limit throws.
        try (in; OutputStream out = Files.newOutputStream(tempFile,
                StandardOpenOption.WRITE, openOption, sizeOption)) {
            while ((read = in.read(buffer)) != -1) {
                // The check comes after the read and before the write, so the chunk just read is
                // discarded on cancel.
                if (job.isCancelRequested()) throw new CancelledException();

                out.write(buffer, 0, read);
                job.addBytesDownloaded(read);

                // Update speed / ETA periodically
                long now = System.currentTimeMillis();
                if (now - lastReportTime >= progressInterval) {
                    long elapsed = now - lastReportTime;
                    long newBytes = job.getBytesDownloaded() - bytesAtLastReport;
                    // Bytes per second over the elapsed window: 3,000,000 new bytes in 2000 ms
                    // gives 1,500,000; with 9,000,000 bytes remaining the ETA is 6 seconds.
                    long speed = elapsed > 0 ? (newBytes * 1000L / elapsed) : 0L;
                    job.setSpeedBytesPerSecond(speed);
                    // With no known total, remaining is not positive and the previous ETA is kept.
                    long remaining = job.getTotalBytes() - job.getBytesDownloaded();
                    if (speed > 0 && remaining > 0) {
                        job.setEtaSeconds(remaining / speed);
                    }
                    lastReportTime = now;
                    bytesAtLastReport = job.getBytesDownloaded();
                }

                // Max file size guard during streaming (for unknown-size downloads)
                long maxBytes = config.getMaxFileSizeBytes();
                // The count includes any resumed prefix, which catches bodies without a
                // Content-Length and bodies longer than declared.
                if (maxBytes > 0 && job.getBytesDownloaded() > maxBytes) {
                    throw new IOException("Download exceeded maximum file size of "
                            + FormatUtil.formatBytes(maxBytes) + ".");
                }
            }
        }

        // For unknown-size downloads the total becomes the number of bytes actually received.
        if (job.getTotalBytes() <= 0) {
            job.setTotalBytes(job.getBytesDownloaded());
        }
    }


    /**
     * Resolve the absolute final destination path through the path validator.
     */
    private Path resolveDestination(final DownloadJob job, final String filename) throws IOException {
        var result = plugin.getPathValidator().validate(job.getDestinationRelative());
        if (!result.valid()) {
            throw new IOException("Path rejected: " + result.reason());
        }
        // The filename is appended to whatever directory the validator resolved from the job's
        // relative destination.
        return result.resolvedPath().resolve(filename);
    }


    private void createBackup(final Path original) throws IOException {
        // Colons are replaced so the timestamp is valid in file names on systems that reject them.
        String timestamp = Instant.now().toString().replace(":", "-");
        // Backups go to backupFolder/<name>/<name>.<timestamp>.bak, one folder per target
        // filename.
        Path backupDir = plugin.getServerRoot().resolve(config.getBackupFolder())
                .resolve(original.getFileName().toString());
        Files.createDirectories(backupDir);
        Path backup = backupDir.resolve(original.getFileName() + "." + timestamp + ".bak");
        Files.copy(original, backup, StandardCopyOption.REPLACE_EXISTING);
        log.info("[FenbeLia] Backed up existing file to: " + backup);

        // Prune old backups beyond retention count
        pruneBackups(backupDir, config.getBackupRetentionCount());
    }

    private void pruneBackups(final Path dir, final int maxKeep) {
        try (var stream = Files.list(dir)) {
            var backups = stream
                    .filter(p -> p.toString().endsWith(".bak"))
                    .sorted()
                    .toList();
            // Entries are ordered by full path string and the lowest-sorting surplus is deleted:
            // with 7 backups and maxKeep 5, the first two go; a maxKeep of 0 deletes all of them,
            // including the new one.
            if (backups.size() > maxKeep) {
                for (int i = 0; i < backups.size() - maxKeep; i++) {
                    Files.deleteIfExists(backups.get(i));
                    log.info("[FenbeLia] Pruned old backup: " + backups.get(i).getFileName());
                }
            }
        } catch (IOException e) {
            // A pruning failure is only logged and does not fail the download.
            log.warning("[FenbeLia] Could not prune backups: " + e.getMessage());
        }
    }


    /**
     * Extract a zip archive.
     * Path-traversal protection: each entry's resolved path must be inside targetDir.
     */
    private void unzip(final Path archive, final Path targetDir) throws IOException {
        log.info("[FenbeLia] Extracting archive: " + archive);
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // normalize collapses "..", and startsWith compares whole path elements, so an
                // entry such as "../x.txt" resolves outside targetDir and is skipped.
                Path entryPath = targetDir.resolve(entry.getName()).normalize();
                // Zip-slip protection
                if (!entryPath.startsWith(targetDir)) {
                    log.warning("[FenbeLia] Skipping zip entry with path traversal: " + entry.getName());
                    zis.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    Files.createDirectories(entryPath.getParent());
                    // Files.copy reads zis only up to the end of the current entry and overwrites
                    // existing files of the same name.
                    Files.copy(zis, entryPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
        log.info("[FenbeLia] Extraction complete: " + archive.getFileName());
    }


    /**
     * Sets the terminal status and completion time; an error message is recorded only when one is
     * given.
     */
    private void finish(final DownloadJob job, final DownloadStatus status, final String errorMsg) {
        job.setStatus(status);
        job.setCompletedAt(Instant.now());
        if (errorMsg != null) {
            job.setLastErrorMessage(errorMsg);
        }

        // Remove leftover temp file after a successful download
        if (status == DownloadStatus.COMPLETED && config.isAutoDeleteTempOnSuccess()) {
            // After a completed move the temp path normally no longer exists, so this delete
            // usually does nothing.
            try {
                if (job.getTempFilePath() != null) {
                    Files.deleteIfExists(job.getTempFilePath());
                }
            } catch (IOException e) {
                log.warning("[FenbeLia] Could not delete temp file: " + e.getMessage());
            }
        }

        log.info("[FenbeLia] Job " + job.getId() + " finished with status: "
                + status + (errorMsg != null ? " — " + errorMsg : ""));
    }

    /** Thrown internally to propagate cancel through the call stack. */
    private static final class CancelledException extends Exception {
        CancelledException() {
            // No message and no cause; a false writableStackTrace skips capturing a stack trace,
            // so throwing it to signal cancellation is cheap.
            super(null, null, true, false);
        }
    }
}
