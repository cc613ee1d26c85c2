/* Stand-in of the Paper server (stubs/): offers completions for the argument being typed. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
