/*
 * Seven job states; DownloadResult treats only COMPLETED as success.
 */
package com.fenbelia.model;

/**
 * Status of a download job.
 */
public enum DownloadStatus {
    QUEUED,
    STARTING,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
