package com.fenbelia.download;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.model.DownloadStatus;
import com.fenbelia.notify.NotificationService;
import com.fenbelia.security.PathValidator;
import com.fenbelia.security.UrlValidator;

import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Orchestrates the download lifecycle.
 *
 * ┌─────────────────────────────────────────────────────────────┐
 * │  submitDownload() → validate → start or enqueue → drain()   │
 * └─────────────────────────────────────────────────────────────┘
 *
 * Uses Java 21 virtual threads for workers so we aren't
 * bounded by platform thread count while still respecting
 * the configured simultaneous-download limit.
 */
public final class DownloadManager {

    private final FenbeLiaPlugin plugin;
    private final Logger log;
    private final DownloadQueue queue;
    private final DownloadWorker worker;
    private final NotificationService notifications;
    private final PathValidator pathValidator;
    private final UrlValidator   urlValidator;

    /** Currently running jobs (by job ID). */
    private final ConcurrentHashMap<String, DownloadJob> activeJobs = new ConcurrentHashMap<>();

    /** Executor for download workers — virtual threads, one per in-flight job. */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private final HttpClient http;

    /** Set when shutdown begins: from then on the queue is not drained. */
    private volatile boolean shuttingDown;

    public DownloadManager(FenbeLiaPlugin plugin, DownloadQueue queue,
                           NotificationService notifications,
                           PathValidator pathValidator, UrlValidator urlValidator) {
        this.plugin         = plugin;
        this.log            = plugin.getLogger();
        this.queue          = queue;
        this.notifications  = notifications;
        this.pathValidator  = pathValidator;
        this.urlValidator   = urlValidator;

        this.http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(
                        plugin.getConfigManager().getConnectionTimeoutSeconds()))
                .build();

        this.worker = new DownloadWorker(plugin, http);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Submit / cancel / retry
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Validate inputs and start the download, or queue it when at capacity.
     *
     * @throws IllegalArgumentException if URL or path fails validation
     */
    public synchronized DownloadJob submitDownload(UUID requesterUuid, String requesterName,
                                      String url, String destRelative,
                                      String customFilename, String checksum) {
        // Validate URL
        UrlValidator.ValidationResult urlResult = urlValidator.validate(url);
        if (!urlResult.valid()) {
            throw new IllegalArgumentException("URL validation failed: " + urlResult.reason());
        }

        // Validate path
        PathValidator.ValidationResult pathResult = pathValidator.validate(destRelative);
        if (!pathResult.valid()) {
            throw new IllegalArgumentException("Path validation failed: " + pathResult.reason());
        }

        // Require checksum for sensitive paths if configured
        requireChecksumIfSensitive(pathResult, checksum);

        DownloadJob job = new DownloadJob(requesterUuid, requesterName,
                url, destRelative, customFilename, checksum);

        int maxActive = plugin.getConfigManager().getMaxSimultaneousDownloads();
        if (activeJobs.size() >= maxActive) {
            queue.enqueue(job);
            log.info("[FenbeLia] Job " + job.getId() + " queued at position " + queue.size());
            notifications.notifyQueued(job, queue.size());
        } else {
            startJob(job);
        }

        return job;
    }

    /** Validate URL, path and the checksum rule, then always enqueue the download. */
    public DownloadJob queueDownload(UUID requesterUuid, String requesterName,
                                     String url, String destRelative,
                                     String customFilename, String checksum) {
        UrlValidator.ValidationResult urlResult = urlValidator.validate(url);
        if (!urlResult.valid()) {
            throw new IllegalArgumentException("URL validation failed: " + urlResult.reason());
        }
        PathValidator.ValidationResult pathResult = pathValidator.validate(destRelative);
        if (!pathResult.valid()) {
            throw new IllegalArgumentException("Path validation failed: " + pathResult.reason());
        }
        requireChecksumIfSensitive(pathResult, checksum);

        DownloadJob job = new DownloadJob(requesterUuid, requesterName,
                url, destRelative, customFilename, checksum);
        queue.enqueue(job);
        notifications.notifyQueued(job, queue.size());
        return job;
    }

    /** Cancel an active or queued job by ID. Returns true if found and cancelled. */
    public boolean cancel(String jobId) {
        // Check active
        DownloadJob job = activeJobs.get(jobId);
        if (job != null) {
            job.requestCancel();
            return true;
        }
        // Check queue
        return queue.remove(jobId);
    }

    /** Submit a new download with the same parameters as an active or queued job. */
    public DownloadJob retry(String jobId) {
        // Search active then queue
        DownloadJob original = findJobById(jobId);
        if (original == null) {
            throw new IllegalArgumentException("Job not found: " + jobId);
        }
        return retry(original);
    }

    /** Submit a new download with the same parameters as the given job, which may have finished. */
    public DownloadJob retry(DownloadJob original) {
        return submitDownload(original.getRequesterUuid(), original.getRequesterName(),
                original.getUrl(), original.getDestinationRelative(),
                original.getCustomFilename(), original.getChecksumExpected());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────────────────────────────────

    public Collection<DownloadJob> getActiveJobs() {
        return Collections.unmodifiableCollection(activeJobs.values());
    }

    public List<DownloadJob> getQueuedJobs() {
        return queue.snapshot();
    }

    public DownloadJob getActiveJob(String jobId) {
        return activeJobs.get(jobId);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Internal flow
    // ─────────────────────────────────────────────────────────────────────────

    private void startJob(DownloadJob job) {
        activeJobs.put(job.getId(), job);
        notifications.notifyStarted(job);
        log.info("[FenbeLia] Starting job " + job.getId() + " → " + job.getUrl());

        // The task always runs to its end: requestCancel cancels only this future, and the
        // worker sees the cancel flag (a cancelled runAsync/whenComplete stage skips its action)
        CompletableFuture<Void> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                worker.execute(job);
            } catch (Exception e) {
                log.log(Level.SEVERE, "[FenbeLia] Unexpected error in job " + job.getId(), e);
                job.setStatus(DownloadStatus.FAILED);
                job.setLastErrorMessage(e.getMessage());
            } finally {
                onJobFinished(job);
                future.complete(null);
            }
        });

        job.setFuture(future);
    }

    private void onJobFinished(DownloadJob job) {
        activeJobs.remove(job.getId());

        long durationMs = job.getStartedAt() != null
                ? Duration.between(job.getStartedAt(), Instant.now()).toMillis() : 0;
        long avgSpeed = durationMs > 0 ? (job.getBytesDownloaded() * 1000L / durationMs) : 0;

        // Build result
        boolean checksumPassed = job.getStatus() == DownloadStatus.COMPLETED
                && (job.getChecksumExpected() == null || job.getChecksumExpected().isBlank()
                    || job.getLastErrorMessage() == null);

        DownloadResult result = new DownloadResult(
                job.getId(),
                job.getUrl(),
                job.getDisplayFilename(),
                job.getFinalFilePath(),
                job.getChecksumExpected(),
                null,   // actualChecksum (not computed here)
                checksumPassed,
                job.getBytesDownloaded(),
                durationMs,
                avgSpeed,
                job.getHttpResponseCode(),
                job.getResolvedRedirectUrl(),
                job.getStatus(),
                job.getLastErrorMessage(),
                Instant.now(),
                job.getRetryCount()
        );

        plugin.getHistoryService().addResult(result);
        notifications.notifyFinished(job, result);

        drainQueue();
    }

    /** Pull next items from queue while capacity allows. */
    private synchronized void drainQueue() {
        if (shuttingDown) return;
        int maxActive = plugin.getConfigManager().getMaxSimultaneousDownloads();
        while (activeJobs.size() < maxActive && !queue.isEmpty()) {
            DownloadJob next = queue.poll();
            if (next != null) startJob(next);
        }
    }

    private void requireChecksumIfSensitive(PathValidator.ValidationResult pathResult, String checksum) {
        if (plugin.getConfigManager().isRequireChecksumForSensitivePaths()
                && pathValidator.isSensitivePath(pathResult.resolvedPath())
                && (checksum == null || checksum.isBlank())) {
            throw new IllegalArgumentException(
                    "A SHA-256 checksum is required for writes to sensitive paths.");
        }
    }

    private DownloadJob findJobById(String jobId) {
        DownloadJob active = activeJobs.get(jobId);
        if (active != null) return active;
        for (DownloadJob j : queue.snapshot()) {
            if (j.getId().equals(jobId)) return j;
        }
        return null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Shutdown
    // ─────────────────────────────────────────────────────────────────────────

    /** Cancels all active jobs and stops the executor, waiting up to 10 seconds. */
    public void shutdown() {
        shuttingDown = true;
        log.info("[FenbeLia] Shutting down DownloadManager — cancelling "
                + activeJobs.size() + " active jobs.");
        activeJobs.values().forEach(DownloadJob::requestCancel);
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
