/* Stand-in of the Paper server (stubs/): marks a class whose @EventHandler methods receive events. */
package org.bukkit.event;

public interface Listener {
}
