/* Stand-in of the Paper server (stubs/): a click on a slot of an open menu. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {

    private final HumanEntity who;
    private final Inventory clicked;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    /** {@code clicked} is null for a click outside the menu. */
    public InventoryClickEvent(HumanEntity who, Inventory clicked, int rawSlot, ClickType click) {
        this.who = who;
        this.clicked = clicked;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getClickedInventory() { return clicked; }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(rawSlot); }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
