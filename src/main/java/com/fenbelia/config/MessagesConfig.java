package com.fenbelia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads messages.yml (MiniMessage text) and turns its entries into components.
 */
public final class MessagesConfig {

    private final JavaPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    private FileConfiguration cfg;

    public MessagesConfig(JavaPlugin plugin) { this.plugin = plugin; }

    public void load() {
        this.cfg = loadWithDefaults(plugin, "messages.yml");
        plugin.getLogger().info("messages.yml loaded.");
    }

    /**
     * Loads a yml file of the data folder, copied from the JAR when absent,
     * with the JAR copy as defaults for keys missing from the user's file.
     */
    static FileConfiguration loadWithDefaults(JavaPlugin plugin, String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) plugin.saveResource(name, false);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource(name)) {
            if (in != null) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not load " + name + " defaults", e);
        }
        return cfg;
    }

    /** The message's MiniMessage text, without the prefix. */
    public String rawBare(String key) {
        return cfg.getString(key, "<red>Missing message: " + key + "</red>");
    }

    /** The message with the prefix. */
    public Component getMsg(String key) {
        return get(key);
    }

    /** The message with the prefix, each placeholder name followed by its value: get(key, "id", id). */
    public Component get(String key, String... namesAndValues) {
        TagResolver.Builder placeholders = TagResolver.builder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            placeholders.resolver(Placeholder.unparsed(namesAndValues[i], namesAndValues[i + 1]));
        }
        return mm.deserialize(cfg.getString("prefix", "") + rawBare(key), placeholders.build());
    }
}
