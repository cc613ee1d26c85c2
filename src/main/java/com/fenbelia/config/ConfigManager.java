/*
 * Reads config.yml through the owning plugin's Bukkit configuration and hands out one typed value
 * per key, read live from the loaded FileConfiguration with a fallback when the key is absent.
 * Calling load() again swaps in a freshly read configuration, so later accessor calls see edited
 * values. Apart from that configuration object nothing is cached, and derived values such as the
 * byte limit are computed on each call.
 */
package com.fenbelia.config;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and exposes all values from config.yml.
 * All methods return the configured value, falling back to the declared default.
 */
public final class ConfigManager {

    /**
     * The owning plugin writes, rereads and supplies the configuration; its logger is captured
     * once in the constructor.
     */
    private final JavaPlugin plugin;
    private final Logger log;
    /**
     * Replaced on every load() and null until the first one, so load() must run before any
     * accessor is called.
     */
    private FileConfiguration cfg;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /** Load (or reload) config from disk. */
    public void load() {
        // Writes the bundled default config.yml only when no file exists yet; it comes before the
        // reload so that on a first start the reload has a file to read.
        plugin.saveDefaultConfig();
        // Rereads the file from disk; without this a second load() would keep the configuration
        // already held in memory.
        plugin.reloadConfig();
        // Fetched after the reload because reloading replaces the plugin's configuration object,
        // and keeping the old reference would keep the old values.
        this.cfg = plugin.getConfig();
        log.info("config.yml loaded.");
    }

    // ── Queue & limits ────────────────────────────────────────────────────────
    public int getMaxSimultaneousDownloads()     { return cfg.getInt("max-simultaneous-downloads", 3); }
    public long getMaxFileSizeMb()               { return cfg.getLong("max-file-size-mb", 2048); }
    /**
     * Done in long arithmetic because getMaxFileSizeMb returns long: the default 2048 gives 2048 ×
     * 1024 × 1024 = 2,147,483,648 bytes, one past the int maximum, with no overflow.
     */
    public long getMaxFileSizeBytes()            { return getMaxFileSizeMb() * 1024 * 1024; }
    public boolean isAllowUnknownSize()          { return cfg.getBoolean("allow-unknown-size", false); }

    // ── File handling ─────────────────────────────────────────────────────────
    public boolean isOverwriteDefault()          { return cfg.getBoolean("overwrite-default", false); }
    public boolean isBackupBeforeOverwrite()     { return cfg.getBoolean("backup-before-overwrite", true); }
    public int getBackupRetentionCount()         { return cfg.getInt("backup-retention-count", 3); }
    /**
     * Folder names are returned exactly as written; resolving them against a base directory is
     * left to the caller.
     */
    public String getBackupFolder()              { return cfg.getString("backup-folder", "fenbelia-backups"); }
    public String getTempFolder()                { return cfg.getString("temp-folder", "fenbelia-temp"); }
    public boolean isAutoDeleteTempOnSuccess()   { return cfg.getBoolean("auto-delete-temp-on-success", true); }

    // ── Extraction ────────────────────────────────────────────────────────────
    public boolean isAutoUnzip()                 { return cfg.getBoolean("auto-unzip", false); }
    public boolean isDeleteArchiveAfterUnzip()   { return cfg.getBoolean("delete-archive-after-unzip", false); }

    // ── Retry ─────────────────────────────────────────────────────────────────
    public int getRetryCount()                   { return cfg.getInt("retry-count", 2); }
    public int getRetryDelaySeconds()            { return cfg.getInt("retry-delay-seconds", 5); }

    // ── Timeouts ──────────────────────────────────────────────────────────────
    public int getConnectionTimeoutSeconds()     { return cfg.getInt("connection-timeout-seconds", 30); }
    public int getReadTimeoutSeconds()           { return cfg.getInt("read-timeout-seconds", 60); }
    public boolean isAllowResume()               { return cfg.getBoolean("allow-resume", true); }

    // ── Progress ──────────────────────────────────────────────────────────────
    public int getProgressUpdateIntervalSeconds(){ return cfg.getInt("progress-update-interval-seconds", 2); }

    // ── History ───────────────────────────────────────────────────────────────
    public int getHistoryLimit()                 { return cfg.getInt("history-limit", 100); }

    // ── Queue persistence ─────────────────────────────────────────────────────
    public boolean isPersistQueueOnShutdown()    { return cfg.getBoolean("persist-queue-on-shutdown", true); }

    // ── Security ─────────────────────────────────────────────────────────────
    public boolean isRequireChecksumForSensitivePaths() {
        return cfg.getBoolean("require-checksum-for-sensitive-paths", false);
    }
    public boolean isOperatorNotifyOnComplete()  { return cfg.getBoolean("operator-notify-on-complete", true); }
    public boolean isOperatorNotifyOnJoin()      { return cfg.getBoolean("operator-notify-on-join", true); }
    public int getInputSessionTimeoutSeconds()   { return cfg.getInt("input-session-timeout-seconds", 60); }

    // ── Domain allowlist / blocklist ──────────────────────────────────────────
    public List<String> getAllowedDomains()       { return cfg.getStringList("allowed-domains"); }
    /**
     * Unlike the other accessors, the list getters declare no default; Bukkit's getStringList
     * gives an empty list for a missing key.
     */
    public List<String> getBlockedDomains()       { return cfg.getStringList("blocked-domains"); }
    public boolean isAllowCrossDomainRedirects()  { return cfg.getBoolean("allow-cross-domain-redirects", false); }
    public int getMaxRedirects()                  { return cfg.getInt("max-redirects", 5); }

    // ── Extension / MIME filters ──────────────────────────────────────────────
    public List<String> getBlockedExtensions()    { return cfg.getStringList("blocked-extensions"); }
    /**
     * An empty list here cannot be told apart from a key that is missing from the file.
     */
    public List<String> getAllowedExtensions()    { return cfg.getStringList("allowed-extensions"); }
    public List<String> getBlockedContentTypes()  { return cfg.getStringList("blocked-content-types"); }
}
