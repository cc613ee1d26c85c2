/* Stand-in of the Paper server (stubs/): a named command. */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    /** Runs the command; returns whether it was handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
