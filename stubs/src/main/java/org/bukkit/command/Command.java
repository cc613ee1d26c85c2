/* Stand-in of the Paper server (stubs/): a command. */
package org.bukkit.command;

public abstract class Command {

    /** Runs the command; returns whether it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
