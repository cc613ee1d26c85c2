/* Stand-in of the Paper server (stubs/): a chest menu of slots holding items, with its title. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final ItemStack[] slots;
    private final Component title;

    public Inventory(int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }

    public Component title() { return title; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    public void clear() { java.util.Arrays.fill(slots, null); }
}
