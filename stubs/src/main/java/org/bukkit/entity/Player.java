/* Stand-in of the Paper server (stubs/): a player on the server. */
package org.bukkit.entity;

public interface Player extends HumanEntity {

    boolean isOnline();
}
