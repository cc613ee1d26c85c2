package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.util.ItemBuilder;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Abstract base for all FenbeLia Minecraft GUIs.
 *
 * <p>Subclasses implement {@link #populate()} to fill the inventory and
 * {@link #handleClick} to react to item interactions. Auto-refresh is opt-in via
 * {@link #startAutoRefresh(long)}.
 */
public abstract class BaseGui {

    protected final FenbeLiaPlugin plugin;
    protected final MiniMessage mm = MiniMessage.miniMessage();
    protected Inventory inventory;

    /** Task that refreshes the GUI on a schedule. */
    private BukkitTask refreshTask;

    protected static final ItemStack FILLER =
            ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
                    .name("<gray> </gray>")
                    .build();

    protected BaseGui(FenbeLiaPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Abstract contract ─────────────────────────────────────────────────────

    /** Builds the inventory title component. */
    protected abstract Component title();

    /** Populates the inventory with items and configures click handlers. */
    protected abstract void populate();

    /**
     * Handles a player click. Called only for the {@link #inventory}, and only for
     * clicks on non-empty, non-air items.
     *
     * @param player the clicking player
     * @param slot   raw slot index
     * @param event  the original Bukkit event (already cancelled to prevent item pickup)
     */
    public abstract void handleClick(Player player, int slot, InventoryClickEvent event);

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Opens this GUI for {@code player}. Creates the inventory, populates it,
     * opens it for the player, and registers with {@link GuiManager}.
     */
    public void open(Player player) {
        inventory = createInventory();
        populate();
        // Open first: the close event for any previous GUI must not unregister this one
        player.openInventory(inventory);
        plugin.getGuiManager().registerOpen(player, this);
    }

    /** Refreshes the inventory contents without closing. */
    public void refresh() {
        if (inventory == null) return;
        populate();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    protected void clear() {
        if (inventory != null) inventory.clear();
    }

    /**
     * Fills all currently empty slots with the filler item.
     * Call at the end of {@link #populate()} to make the layout cleaner.
     */
    protected void fillBackground() {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, FILLER);
            }
        }
    }

    /**
     * Sets slots in a range to the filler item (e.g. for visual borders).
     *
     * @param from first slot inclusive
     * @param to   last slot inclusive
     */
    protected void fillRange(int from, int to) {
        for (int i = from; i <= to; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, FILLER);
            }
        }
    }

    /**
     * Sets an item in the inventory, ignoring out-of-bounds slots.
     *
     * @param slot zero-based slot index
     * @param item item to set (may be null to clear)
     */
    protected void set(int slot, ItemStack item) {
        if (slot >= 0 && slot < inventory.getSize()) inventory.setItem(slot, item);
    }

    /**
     * Starts a repeating refresh task on the Bukkit scheduler.
     * Automatically stopped when {@link #stopAutoRefresh()} is called or the player closes.
     *
     * @param intervalTicks refresh interval in server ticks (20 = 1 second)
     */
    protected void startAutoRefresh(long intervalTicks) {
        stopAutoRefresh();
        refreshTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::refresh,
                intervalTicks,
                intervalTicks
        );
    }

    /** Stops the auto-refresh task if running. */
    protected void stopAutoRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** Called when the player closes this GUI. Stops any scheduled tasks. */
    public void onClose(Player player) {
        stopAutoRefresh();
    }

    protected abstract Inventory createInventory();

    // ── Common navigation buttons ─────────────────────────────────────────────

    /** Standard "Back" button. */
    protected ItemStack backButton() {
        return ItemBuilder.of(Material.ARROW)
                .name("<red>« Back</red>")
                .lore("<gray>Return to the main menu</gray>")
                .build();
    }

    /** Standard "Close" button. */
    protected ItemStack closeButton() {
        return ItemBuilder.of(Material.BARRIER)
                .name("<red>Close</red>")
                .lore("<gray>Close this menu</gray>")
                .build();
    }

    /** Page-back navigation button. */
    protected ItemStack prevPageButton(int currentPage) {
        return ItemBuilder.of(Material.ARROW)
                .name("<yellow>« Previous Page</yellow>")
                .lore("<gray>Page " + currentPage + "</gray>")
                .build();
    }

    /** Page-next navigation button. */
    protected ItemStack nextPageButton(int currentPage, int maxPage) {
        return ItemBuilder.of(Material.ARROW)
                .name("<yellow>Next Page »</yellow>")
                .lore("<gray>Page " + currentPage + " / " + maxPage + "</gray>")
                .build();
    }

    /** Returns the backing {@link Inventory}. */
    public Inventory getInventory() {
        return inventory;
    }
}
