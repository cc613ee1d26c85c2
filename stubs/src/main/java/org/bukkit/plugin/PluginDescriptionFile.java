/* Stand-in of the Paper server (stubs/): a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> loaded = new Yaml().load(in);
        // Bukkit throws InvalidDescriptionException instead, and also rejects a missing version or
        // a name using anything but letters, digits, space, _ . or -.
        if (loaded == null || loaded.get("name") == null || loaded.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.yaml = loaded;
    }

    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.getOrDefault("version", "")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    /** Command name to its settings (usage, aliases, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }

    /** Permission name to its settings (default, description, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object p = yaml.get("permissions");
        return p instanceof Map ? (Map<String, Map<String, Object>>) p : Map.of();
    }
}
