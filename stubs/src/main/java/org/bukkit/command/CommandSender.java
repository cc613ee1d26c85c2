/* Stand-in of the Paper server (stubs/): a player or the console, who runs commands and is sent text. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
