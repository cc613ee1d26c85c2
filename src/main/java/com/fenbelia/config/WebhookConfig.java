/*
 * Holds the settings read from webhook.yml, loaded through MessagesConfig.loadWithDefaults, and
 * exposes one typed getter per key with a fallback for absent keys. load() must run before any
 * getter or setter, since cfg is null until then.
 */
package com.fenbelia.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads webhook.yml and exposes typed accessors.
 */
public final class WebhookConfig {

    private final JavaPlugin plugin;
    private FileConfiguration cfg;

    public WebhookConfig(JavaPlugin plugin) { this.plugin = plugin; }

    public void load() {
        this.cfg = MessagesConfig.loadWithDefaults(plugin, "webhook.yml");
        plugin.getLogger().info("webhook.yml loaded.");
    }

    public boolean isEnabled()               { return cfg.getBoolean("enabled", false); }
    /**
     * Changes only the in-memory configuration; nothing in this class saves it, so the value lasts
     * until the next load() replaces cfg.
     */
    public void    setEnabled(boolean on)    { cfg.set("enabled", on); }
    public String  getWebhookUrl()           { return cfg.getString("webhook-url", ""); }
    public String  getUsername()             { return cfg.getString("username", "FenbeLia"); }
    public String  getAvatarUrl()            { return cfg.getString("avatar-url", ""); }
    public boolean isNotifyOnSuccess()       { return cfg.getBoolean("notify-on-success", true); }
    public boolean isNotifyOnFailure()       { return cfg.getBoolean("notify-on-failure", true); }
    public boolean isNotifyOnCancel()        { return cfg.getBoolean("notify-on-cancel", false); }
    /**
     * Colors are plain RGB integers in 0xRRGGBB form, read with getInt like any other number.
     */
    public int     getColorSuccess()         { return cfg.getInt("color-success", 0x4CAF50); }
    public int     getColorFailure()         { return cfg.getInt("color-failure", 0xF04747); }
    public int     getColorCancel()          { return cfg.getInt("color-cancel", 0xFFFF00); }
    public String  getServerName()           { return cfg.getString("server-name", "Minecraft Server"); }
}
