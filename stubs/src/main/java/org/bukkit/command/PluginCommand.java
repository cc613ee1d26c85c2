/* Stand-in of the Paper server (stubs/): a command from plugin.yml, handed to its executor and tab completer. */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {

    private final JavaPlugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, JavaPlugin owner) {
        this.usage = usage;
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public JavaPlugin getPlugin() { return owner; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            sender.sendMessage(Component.text("Command /" + label + " has no executor in " + owner.getName()));
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) sender.sendMessage(Component.text(usage.replace("<command>", label)));
        return handled;
    }

    /** The completions of the last argument, or an empty list when no completer is set. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null) return List.of();
        List<String> result = completer.onTabComplete(sender, this, label, args);
        return result == null ? List.of() : result;
    }
}
