package com.fenbelia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads webhook.yml and exposes typed accessors.
 */
public final class WebhookConfig {

    private final JavaPlugin plugin;
    private FileConfiguration cfg;

    public WebhookConfig(JavaPlugin plugin) { this.plugin = plugin; }

    public void load() {
        File file = new File(plugin.getDataFolder(), "webhook.yml");
        if (!file.exists()) plugin.saveResource("webhook.yml", false);

        this.cfg = YamlConfiguration.loadConfiguration(file);

        // Use the JAR copy as defaults for keys missing from the user's file
        try (InputStream in = plugin.getResource("webhook.yml")) {
            if (in != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                cfg.setDefaults(defaults);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not load webhook.yml defaults", e);
        }

        plugin.getLogger().info("webhook.yml loaded.");
    }

    public boolean isEnabled()               { return cfg.getBoolean("enabled", false); }
    public void    setEnabled(boolean on)    { cfg.set("enabled", on); }
    public String  getWebhookUrl()           { return cfg.getString("webhook-url", ""); }
    public String  getUsername()             { return cfg.getString("username", "FenbeLia"); }
    public String  getAvatarUrl()            { return cfg.getString("avatar-url", ""); }
    public boolean isNotifyOnSuccess()       { return cfg.getBoolean("notify-on-success", true); }
    public boolean isNotifyOnFailure()       { return cfg.getBoolean("notify-on-failure", true); }
    public boolean isNotifyOnCancel()        { return cfg.getBoolean("notify-on-cancel", false); }
    public int     getColorSuccess()         { return cfg.getInt("color-success", 0x4CAF50); }
    public int     getColorFailure()         { return cfg.getInt("color-failure", 0xF04747); }
    public int     getColorCancel()          { return cfg.getInt("color-cancel", 0xFFFF00); }
    public String  getServerName()           { return cfg.getString("server-name", "Minecraft Server"); }
}
