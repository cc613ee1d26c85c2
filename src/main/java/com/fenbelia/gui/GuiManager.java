package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Central registry and event dispatcher for all FenbeLia in-game GUIs.
 *
 * <p>All inventory click and close events are handled here and routed to the
 * appropriate {@link BaseGui} instance. No GUI logic lives in this class —
 * it is purely the router and factory for GUI instances.
 */
public final class GuiManager implements Listener {

    private final FenbeLiaPlugin plugin;

    /** Map of player UUID → currently open {@link BaseGui} (null if none). */
    private final Map<UUID, BaseGui> openGuis = new ConcurrentHashMap<>();

    public GuiManager(FenbeLiaPlugin plugin) {
        this.plugin = plugin;
    }

    // ── GUI Registration ──────────────────────────────────────────────────────

    public void registerOpen(Player player, BaseGui gui) {
        openGuis.put(player.getUniqueId(), gui);
    }

    /** Returns whether a player currently has a FenbeLia GUI open. */
    public boolean hasGuiOpen(UUID playerUuid) {
        return openGuis.containsKey(playerUuid);
    }

    /** Returns the current open GUI for a player, or null. */
    public BaseGui getOpenGui(UUID playerUuid) {
        return openGuis.get(playerUuid);
    }

    // ── Convenience Openers ───────────────────────────────────────────────────

    public void openMainMenu(Player player) {
        new MainMenuGui(plugin).open(player);
    }

    public void openNewDownload(Player player) {
        if (!player.hasPermission("fenbelia.download")) {
            player.sendMessage(plugin.getMessages().getMsg("no-permission"));
            return;
        }
        new NewDownloadGui(plugin).open(player);
    }

    public void openActiveDownloads(Player player) {
        new ActiveDownloadsGui(plugin).open(player);
    }

    public void openQueue(Player player) {
        new QueueGui(plugin).open(player);
    }

    public void openHistory(Player player) {
        if (!player.hasPermission("fenbelia.history")) {
            player.sendMessage(plugin.getMessages().getMsg("no-permission"));
            return;
        }
        new HistoryGui(plugin).open(player);
    }

    public void openSettings(Player player) {
        if (!player.hasPermission("fenbelia.settings")) {
            player.sendMessage(plugin.getMessages().getMsg("no-permission"));
            return;
        }
        new SettingsGui(plugin).open(player);
    }

    /**
     * Opens the specified GUI for the player.
     *
     * @param player the player
     * @param gui    the GUI to open
     */
    public void openGui(Player player, BaseGui gui) {
        gui.open(player);
    }

    // ── Event Handling ────────────────────────────────────────────────────────

    /**
     * Handles all inventory click events. Routes them to the appropriate
     * open {@link BaseGui} instance. Cancels the event to prevent item pickup.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        BaseGui gui = openGuis.get(player.getUniqueId());
        if (gui == null) return;

        // Always cancel — GUI inventories are read-only for the player
        event.setCancelled(true);

        Inventory clicked = event.getClickedInventory();
        if (clicked == null) return;

        // Only process clicks on the FenbeLia GUI itself, not the player's own inventory
        if (!clicked.equals(gui.getInventory())) return;

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= gui.getInventory().getSize()) return;

        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null || currentItem.getType() == Material.AIR) return;

        gui.handleClick(player, slot, event);
    }

    /**
     * Cancels drag events in GUI inventories to prevent item manipulation.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (openGuis.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cleans up the open GUI registry when a player closes their inventory.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        BaseGui gui = openGuis.remove(player.getUniqueId());
        if (gui != null) {
            gui.onClose(player);
        }
    }
}
