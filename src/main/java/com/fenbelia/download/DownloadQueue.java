package com.fenbelia.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thread-safe FIFO of jobs waiting for a free download slot.
 * Jobs are found by ID for removal and reordering.
 */
public final class DownloadQueue {

    private final List<DownloadJob> jobs = new ArrayList<>();

    public synchronized void enqueue(DownloadJob job) { jobs.add(job); }

    /** Removes and returns the first job, or null when the queue is empty. */
    public synchronized DownloadJob poll() { return jobs.isEmpty() ? null : jobs.remove(0); }

    public synchronized boolean isEmpty() { return jobs.isEmpty(); }

    public synchronized int size() { return jobs.size(); }

    /** An ordered copy of the queue, first job first. */
    public synchronized List<DownloadJob> snapshot() { return new ArrayList<>(jobs); }

    /** Returns true if a job with this ID was queued and is now removed. */
    public synchronized boolean remove(String jobId) { return jobs.removeIf(j -> j.getId().equals(jobId)); }

    /** Moves the job one place towards the front; false if it is first or absent. */
    public synchronized boolean moveUp(String jobId) { return move(jobId, -1); }

    /** Moves the job one place towards the back; false if it is last or absent. */
    public synchronized boolean moveDown(String jobId) { return move(jobId, 1); }

    private boolean move(String jobId, int step) {
        for (int i = 0; i < jobs.size(); i++) {
            if (!jobs.get(i).getId().equals(jobId)) continue;
            int target = i + step;
            if (target < 0 || target >= jobs.size()) return false;
            Collections.swap(jobs, i, target);
            return true;
        }
        return false;
    }
}
