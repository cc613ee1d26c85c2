/*
 * Starts and stops the plugin and holds one shared instance of each config and service object,
 * which other classes reach through the getters. onEnable builds and loads the four config objects
 * first, then the services that read them, then the download manager from the queue, notifier and
 * two validators, and finally commands and event listeners. onDisable stops the input timeout
 * task, shuts down downloads and saves history. reloadAllConfigs reloads the four configs in place
 * without rebuilding any service.
 */
package com.fenbelia;

import com.fenbelia.command.FenbeLiaCommand;
import com.fenbelia.command.FenbeLiaTabCompleter;
import com.fenbelia.config.ConfigManager;
import com.fenbelia.config.MessagesConfig;
import com.fenbelia.config.PathsConfig;
import com.fenbelia.config.WebhookConfig;
import com.fenbelia.download.DownloadManager;
import com.fenbelia.download.DownloadQueue;
import com.fenbelia.gui.GuiManager;
import com.fenbelia.history.DownloadHistoryService;
import com.fenbelia.input.InputSessionManager;
import com.fenbelia.notify.NotificationService;
import com.fenbelia.notify.WebhookService;
import com.fenbelia.security.PathValidator;
import com.fenbelia.security.UrlValidator;

import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class — lightweight coordinator.
 * Delegates all functionality to specialized manager classes.
 */
public final class FenbeLiaPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessagesConfig messagesConfig;
    private PathsConfig pathsConfig;
    private WebhookConfig webhookConfig;
    private DownloadHistoryService historyService;
    private PathValidator pathValidator;
    private UrlValidator urlValidator;
    private NotificationService notificationService;
    private WebhookService webhookService;
    private DownloadQueue downloadQueue;
    private DownloadManager downloadManager;
    private GuiManager guiManager;
    private InputSessionManager inputManager;

    /**
     * Absolute, normalized server working directory; it is the base passed to PathValidator and is
     * only logged otherwise here.
     */
    private Path serverRoot;

    @Override
    public void onEnable() {
        getLogger().info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        getLogger().info("  FenbeLia v" + getDescription().getVersion() + " \u2014 Paper 1.21.x");
        getLogger().info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Resolve server root
        serverRoot = getServer().getWorldContainer().toPath().toAbsolutePath().normalize();

        // Ensure data folder exists
        getDataFolder().mkdirs();

        // Load all config managers
        configManager = new ConfigManager(this);
        messagesConfig = new MessagesConfig(this);
        pathsConfig    = new PathsConfig(this);
        webhookConfig  = new WebhookConfig(this);

        // Configs must be loaded before the services below are built, because historyService and
        // the validators are constructed from these objects and the history limit is read from
        // configManager at this point.
        configManager.load();
        messagesConfig.load();
        pathsConfig.load();
        webhookConfig.load();

        // Initialize services
        historyService = new DownloadHistoryService(this, configManager.getHistoryLimit());
        historyService.load();

        pathValidator = new PathValidator(serverRoot, configManager, pathsConfig);
        urlValidator  = new UrlValidator(configManager);

        notificationService = new NotificationService(this);
        webhookService      = new WebhookService(this);
        downloadQueue       = new DownloadQueue();

        // The manager takes the same queue, notifier and validator instances held in the fields
        // above, so getters and the manager share their state.
        downloadManager = new DownloadManager(this, downloadQueue, notificationService, pathValidator, urlValidator);

        // Initialize GUI + Input
        guiManager   = new GuiManager(this);
        inputManager = new InputSessionManager(this);
        // Paired with stopTimeoutTask in onDisable; the task keeps running until the plugin is
        // disabled.
        inputManager.startTimeoutTask();

        // Register commands
        FenbeLiaCommand executor = new FenbeLiaCommand(this);
        FenbeLiaTabCompleter tabCompleter = new FenbeLiaTabCompleter(this);

        // Bukkit returns null for a command not declared in the plugin descriptor, so each name is
        // wired only if present; both names share one executor and one tab completer.
        PluginCommand fenbeliaCmd = getCommand("fenbelia");
        PluginCommand udCmd      = getCommand("ud");

        if (fenbeliaCmd != null) {
            fenbeliaCmd.setExecutor(executor);
            fenbeliaCmd.setTabCompleter(tabCompleter);
        }
        if (udCmd != null) {
            udCmd.setExecutor(executor);
            udCmd.setTabCompleter(tabCompleter);
        }

        // Register listeners
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(inputManager, this);
        getServer().getPluginManager().registerEvents(notificationService, this);

        getLogger().info("FenbeLia enabled. Server root: " + serverRoot);
        getLogger().info("Path aliases loaded: " + pathsConfig.getAliases().keySet());
    }

    @Override
    public void onDisable() {
        getLogger().info("[FenbeLia] Shutting down...");

        // Each field is null-checked because onEnable may have thrown before assigning it, and
        // onDisable still runs. History is saved after the download manager has been shut down.
        if (inputManager != null) inputManager.stopTimeoutTask();
        if (downloadManager != null) downloadManager.shutdown();
        if (historyService != null) historyService.save();

        getLogger().info("[FenbeLia] Shutdown complete.");
    }

    // Plugin API

    /** Reload all configs without restart. */
    public void reloadAllConfigs() {
        // Reloads in the same order as onEnable; the validators and managers keep their existing
        // config references rather than being recreated.
        configManager.load();
        messagesConfig.load();
        pathsConfig.load();
        webhookConfig.load();
        getLogger().info("[FenbeLia] All configs reloaded.");
    }

    public Path getServerRoot()             { return serverRoot; }
    public ConfigManager getConfigManager() { return configManager; }
    public MessagesConfig getMessages()     { return messagesConfig; }
    public PathsConfig getPathsConfig()     { return pathsConfig; }
    public WebhookConfig getWebhookConfig() { return webhookConfig; }
    public DownloadHistoryService getHistoryService() { return historyService; }
    public PathValidator getPathValidator() { return pathValidator; }
    public UrlValidator getUrlValidator()   { return urlValidator; }
    public NotificationService getNotifications() { return notificationService; }
    public WebhookService getWebhookService() { return webhookService; }
    public DownloadQueue getDownloadQueue() { return downloadQueue; }
    public DownloadManager getDownloadManager() { return downloadManager; }
    public GuiManager getGuiManager()       { return guiManager; }
    public InputSessionManager getInputManager() { return inputManager; }
}
