/* Stand-in of the Paper server (stubs/): what owns an inventory (menus pass none). */
package org.bukkit.inventory;

public interface InventoryHolder {
}
