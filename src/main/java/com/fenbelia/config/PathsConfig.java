/*
 * Holds paths.yml, loaded by the same copy-from-JAR-with-defaults routine as messages.yml. Each
 * getter reads the loaded file on each call, so after a reload every caller sees the new values.
 * load() must run before any getter, because cfg is null until then.
 */
package com.fenbelia.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads paths.yml: destination aliases, blocked path fragments and sensitive paths.
 */
public final class PathsConfig {

    private final JavaPlugin plugin;
    private FileConfiguration cfg;

    public PathsConfig(JavaPlugin plugin) { this.plugin = plugin; }

    public void load() {
        this.cfg = MessagesConfig.loadWithDefaults(plugin, "paths.yml");
        plugin.getLogger().info("paths.yml loaded.");
    }

    /** Alias (lower case) → path it stands for. */
    public Map<String, String> getAliases() {
        // The LinkedHashMap keeps the order getKeys returns, so completion lists aliases as
        // written. Lowering the keys means two keys that differ only in case end up as one entry,
        // and the later one wins.
        Map<String, String> aliases = new LinkedHashMap<>();
        ConfigurationSection section = cfg.getConfigurationSection("aliases");
        if (section != null) {
            for (String key : section.getKeys(false)) aliases.put(key.toLowerCase(), section.getString(key));
        }
        return aliases;
    }

    public List<String> getBlockedFragments() { return cfg.getStringList("blocked-fragments"); }
    public List<String> getSensitivePaths()   { return cfg.getStringList("sensitive-paths"); }
}
