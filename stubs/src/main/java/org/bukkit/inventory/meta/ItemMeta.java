/* Stand-in of the Paper server (stubs/): an item's display name, lore and enchantment glint. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lines) { this.lore = lines == null ? null : List.copyOf(lines); }

    /**
     * The glint is only stored and copied; nothing in these stubs reads it.
     */
    public void setEnchantmentGlintOverride(Boolean glint) { this.glintOverride = glint; }

    public ItemMeta copy() {
        ItemMeta c = new ItemMeta();
        c.displayName = displayName;
        c.lore = lore;
        c.glintOverride = glintOverride;
        return c;
    }
}
