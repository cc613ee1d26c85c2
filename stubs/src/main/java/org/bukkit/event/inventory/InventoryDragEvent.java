/* Stand-in of the Paper server (stubs/): items dragged across a menu's slots (the console has no drag). */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryDragEvent {

    private final HumanEntity who;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity who) { this.who = who; }

    public HumanEntity getWhoClicked() { return who; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
