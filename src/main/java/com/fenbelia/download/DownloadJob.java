/*
 * Holds the state of one download request, shared between the thread that submits it and the
 * worker thread that runs it. Request details are fixed at construction, while status, counters,
 * paths and timestamps are volatile or atomic so that changes made by the worker are visible to
 * other readers. DownloadManager builds a job, starts or queues it, attaches its future with
 * setFuture once the worker task is submitted, and later reads it back to build the result.
 * Progress text is derived from bytesDownloaded and totalBytes, and cancellation goes through both
 * a flag and that future.
 */
package com.fenbelia.download;

import com.fenbelia.model.DownloadStatus;

import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mutable, thread-safe job state.
 *
 * Fields that change during the download lifecycle are volatile / atomic.
 * Read-only metadata uses final fields set at construction.
 */
public final class DownloadJob {

    // ── Immutable metadata ─────────────────────────────────────────────────────
    private final String id;
    private final UUID   requesterUuid;
    private final String requesterName;
    private final String url;                  // original requested URL
    private final String destinationRelative;  // relative path inside download root
    private final String customFilename;       // null → derive from URL
    private final String checksumExpected;     // optional SHA-256

    // ── Mutable state ──────────────────────────────────────────────────────────
    private volatile DownloadStatus status          = DownloadStatus.QUEUED;
    private final AtomicLong bytesDownloaded        = new AtomicLong(0);
    /**
     * Stays -1 until a size is set; any value of zero or below makes progressFraction report the
     * size as unknown.
     */
    private final AtomicLong totalBytes             = new AtomicLong(-1);
    private volatile long speedBytesPerSecond       = 0;
    private volatile long etaSeconds               = -1;
    private volatile int  httpResponseCode          = 0;
    private volatile String resolvedRedirectUrl     = null;
    private volatile boolean resumeSupported        = false;
    private volatile String lastErrorMessage        = null;
    private volatile int retryCount                 = 0;
    private volatile Path tempFilePath              = null;
    private volatile Path finalFilePath             = null;
    /**
     * Captured once when the object is created, unlike startedAt, which stays null until a caller
     * sets it.
     */
    private final Instant createdAt                 = Instant.now();
    private volatile Instant startedAt              = null;
    private volatile Instant completedAt            = null;

    // Running task and cancellation flag
    private final AtomicReference<CompletableFuture<Void>> future = new AtomicReference<>();
    /**
     * Volatile so that a cancel requested from another thread is seen by the worker polling
     * isCancelRequested.
     */
    private volatile boolean cancelRequested = false;

    public DownloadJob(UUID requesterUuid, String requesterName, String url,
                       String destinationRelative, String customFilename, String checksumExpected) {
        // Takes the first eight hex digits of a random UUID, the part before its first dash, in
        // upper case, so 3f2a9c1b-… becomes 3F2A9C1B; DownloadManager uses it as the key for
        // active jobs and for queue lookups.
        this.id = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        this.requesterUuid        = requesterUuid;
        this.requesterName        = requesterName;
        this.url                  = url;
        this.destinationRelative  = destinationRelative;
        this.customFilename       = customFilename;
        this.checksumExpected     = checksumExpected;
    }

    // ── Progress helpers ───────────────────────────────────────────────────────

    public double progressFraction() {
        // Reads the total once, so the check and the division both use the same value even if
        // another thread changes it in between.
        long total = totalBytes.get();
        // Returns -1 as an unknown marker when no size is known, which also prevents a division by
        // zero.
        if (total <= 0) return -1.0;
        return (double) bytesDownloaded.get() / total;
    }

    public String progressPercent() {
        double frac = progressFraction();
        if (frac < 0) return "?%";
        // For example, 512 of 2048 bytes gives 0.25, formatted as 25.0%; String.format uses the
        // default locale, so the decimal mark may be a comma.
        return String.format("%.1f%%", frac * 100);
    }

    // ── Cancellation ──────────────────────────────────────────────────────────

    public void requestCancel() {
        // The flag is set first, so a job whose future has not been attached yet still sees the
        // cancel.
        cancelRequested = true;
        CompletableFuture<Void> f = future.get();
        // CompletableFuture.cancel does not interrupt the running thread; it only completes the
        // future, so the worker must check the flag to stop.
        if (f != null) f.cancel(true);
    }

    public boolean isCancelRequested() { return cancelRequested; }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String getId()                  { return id; }
    public UUID getRequesterUuid()         { return requesterUuid; }
    public String getRequesterName()       { return requesterName; }
    public String getUrl()                 { return url; }
    public String getDestinationRelative() { return destinationRelative; }
    public String getCustomFilename()      { return customFilename; }
    public String getChecksumExpected()    { return checksumExpected; }
    public DownloadStatus getStatus()      { return status; }
    public long getBytesDownloaded()       { return bytesDownloaded.get(); }
    public long getTotalBytes()            { return totalBytes.get(); }
    public long getSpeedBytesPerSecond()   { return speedBytesPerSecond; }
    public long getEtaSeconds()            { return etaSeconds; }
    public int getHttpResponseCode()       { return httpResponseCode; }
    public String getResolvedRedirectUrl() { return resolvedRedirectUrl; }
    public boolean isResumeSupported()     { return resumeSupported; }
    public String getLastErrorMessage()    { return lastErrorMessage; }
    public int getRetryCount()             { return retryCount; }
    public Path getTempFilePath()          { return tempFilePath; }
    public Path getFinalFilePath()         { return finalFilePath; }
    public Instant getCreatedAt()          { return createdAt; }
    public Instant getStartedAt()          { return startedAt; }
    public Instant getCompletedAt()        { return completedAt; }

    // ── Setters (mutable state) ────────────────────────────────────────────────

    public void setStatus(DownloadStatus status)             { this.status = status; }
    /**
     * An atomic add, so increments from different threads are not lost.
     */
    public void addBytesDownloaded(long delta)               { bytesDownloaded.addAndGet(delta); }
    public void setTotalBytes(long total)                    { totalBytes.set(total); }
    public void setSpeedBytesPerSecond(long speed)           { this.speedBytesPerSecond = speed; }
    public void setEtaSeconds(long eta)                      { this.etaSeconds = eta; }
    public void setHttpResponseCode(int code)                { this.httpResponseCode = code; }
    public void setResolvedRedirectUrl(String url)           { this.resolvedRedirectUrl = url; }
    public void setResumeSupported(boolean v)                { this.resumeSupported = v; }
    public void setLastErrorMessage(String msg)              { this.lastErrorMessage = msg; }
    public void incrementRetryCount()                        { retryCount++; }
    public void setTempFilePath(Path p)                      { this.tempFilePath = p; }
    public void setFinalFilePath(Path p)                     { this.finalFilePath = p; }
    public void setStartedAt(Instant t)                      { this.startedAt = t; }
    public void setCompletedAt(Instant t)                    { this.completedAt = t; }
    public void setFuture(CompletableFuture<Void> f)         { this.future.set(f); }
    /**
     * Overwrites the counter instead of adding to it.
     */
    public void setBytesDownloaded(long bytes)              { bytesDownloaded.set(bytes); }

    /** Filename shown to players — resolved from custom or URL path. */
    public String getDisplayFilename() {
        // A non-blank custom name always takes priority over the URL.
        if (customFilename != null && !customFilename.isBlank()) return customFilename;
        try {
            // getPath excludes the query and the fragment, so only path text is considered.
            String path = new URL(url).getPath();
            // When there is no slash, lastIndexOf returns -1 and the substring starts at 0; a path
            // ending in '/' gives an empty segment.
            String segment = path.substring(path.lastIndexOf('/') + 1);
            // For example, the path /files/pack.zip yields pack.zip, while / or an empty path
            // yields download- followed by the id.
            return segment.isBlank() ? "download-" + id : segment;
        } catch (Exception e) {
            // A malformed or null URL makes the URL constructor throw, and the job falls back to
            // the same generated name.
            return "download-" + id;
        }
    }
}
