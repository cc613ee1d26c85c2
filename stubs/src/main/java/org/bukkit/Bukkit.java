/* Stand-in of the Paper server (stubs/): the static entry point. */
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {

    private Bukkit() {}

    /** A chest inventory of {@code size} slots (a multiple of 9) with its title. */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9: " + size);
        return new Inventory(size, title);
    }
}
