/* Stand-in of the Paper server (stubs/): what a plug-in asks of the running server. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    /** The folder the server runs in. */
    File getWorldContainer();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    /** The command of that name or alias from a plug-in's plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
}
