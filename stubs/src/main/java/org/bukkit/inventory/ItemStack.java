/* Stand-in of the Paper server (stubs/): an item of a type, with its name and lore. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy of the item's name, lore and glint; set it back with setItemMeta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public void setItemMeta(ItemMeta meta) { this.meta = meta.copy(); }
}
