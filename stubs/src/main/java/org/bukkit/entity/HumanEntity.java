/* Stand-in of the Paper server (stubs/): someone who can have an inventory menu open. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {

    UUID getUniqueId();

    /** Opens the menu, first closing the one that is open (with its close event). */
    void openInventory(Inventory inventory);

    /** Closes the open menu, if any, firing its close event. */
    void closeInventory();
}
