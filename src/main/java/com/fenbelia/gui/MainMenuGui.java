/*
 * Draws the 27-slot main menu and sends clicks on its buttons to the other screens through the GUI
 * manager. Each time populate runs it reads the active-job count, the queued-job count and the
 * history size and writes them into the button lore, so the numbers describe the moment the menu
 * was drawn. handleClick matches the clicked slot against the same constants used for placement,
 * so moving a button only means changing its constant.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.util.ItemBuilder;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * The main menu GUI with navigation buttons to all other sections.
 */
public final class MainMenuGui extends BaseGui {

    // Slot constants
    private static final int SLOT_NEW      = 10;
    /**
     * Buttons 10 to 15 sit in the middle row with slot 14 left empty; Logs at 20 and Close at 26
     * are in the bottom row.
     */
    private static final int SLOT_ACTIVE   = 11;
    private static final int SLOT_QUEUE    = 12;
    private static final int SLOT_HISTORY  = 13;
    private static final int SLOT_SETTINGS = 15;
    private static final int SLOT_LOGS     = 20;
    private static final int SLOT_CLOSE    = 26;

    public MainMenuGui(FenbeLiaPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-main"));
    }

    @Override
    protected Inventory createInventory() {
        // 27 slots make three rows of nine.
        return Bukkit.createInventory(null, 27, title());
    }

    /**
     * The counts are looked up fresh on every call, so they match the download manager and history
     * state at the time of drawing.
     */
    @Override
    protected void populate() {
        // Starts from clear() so each populate draws the menu from scratch.
        clear();

        // New Download
        set(SLOT_NEW, ItemBuilder.of(Material.LIME_DYE)
                .name("<green><bold>New Download</bold></green>")
                .lore(
                        "<gray>Start a new file download</gray>",
                        "<gray>from a URL to the server.</gray>",
                        "",
                        "<yellow>▶ Click to open wizard</yellow>"
                )
                .glow()
                .build());

        // Active Downloads
        long active = plugin.getDownloadManager().getActiveJobs().size();
        set(SLOT_ACTIVE, ItemBuilder.of(Material.CYAN_DYE)
                .name("<aqua><bold>Active Downloads</bold></aqua>")
                .lore(
                        "<gray>View and manage running downloads.</gray>",
                        "",
                        "<yellow>Currently active: <white>" + active + "</white></yellow>",
                        "",
                        "<yellow>▶ Click to view</yellow>"
                )
                .build());

        // Queue
        int queued = plugin.getDownloadManager().getQueuedJobs().size();
        set(SLOT_QUEUE, ItemBuilder.of(Material.YELLOW_DYE)
                .name("<yellow><bold>Download Queue</bold></yellow>")
                .lore(
                        "<gray>View queued downloads.</gray>",
                        "",
                        "<yellow>In queue: <white>" + queued + "</white></yellow>",
                        "",
                        "<yellow>▶ Click to view</yellow>"
                )
                .build());

        // History
        int historySize = plugin.getHistoryService().getHistory().size();
        set(SLOT_HISTORY, ItemBuilder.of(Material.BOOK)
                .name("<blue><bold>Download History</bold></blue>")
                .lore(
                        "<gray>View completed and failed downloads.</gray>",
                        "",
                        "<yellow>Entries: <white>" + historySize + "</white></yellow>",
                        "",
                        "<yellow>▶ Click to view</yellow>"
                )
                .build());

        // Settings
        set(SLOT_SETTINGS, ItemBuilder.of(Material.COMPARATOR)
                .name("<light_purple><bold>Settings</bold></light_purple>")
                .lore(
                        "<gray>Configure FenbeLia behaviour.</gray>",
                        "",
                        "<yellow>▶ Click to open</yellow>"
                )
                .build());

        // Logs (opens the active list; job details are shown via /ud debug)
        set(SLOT_LOGS, ItemBuilder.of(Material.PAPER)
                .name("<gold><bold>Logs & Diagnostics</bold></gold>")
                .lore(
                        "<gray>Use <white>/ud debug <id></white> to view</gray>",
                        "<gray>detailed job information.</gray>",
                        "",
                        "<yellow>▶ Click to open active list</yellow>"
                )
                .build());

        // Close
        set(SLOT_CLOSE, closeButton());

        // Called after all buttons have been placed.
        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        // A slot with no case, such as a background slot, matches nothing in the switch and the
        // click does nothing.
        switch (slot) {
            case SLOT_NEW      -> plugin.getGuiManager().openNewDownload(player);
            case SLOT_ACTIVE   -> plugin.getGuiManager().openActiveDownloads(player);
            case SLOT_QUEUE    -> plugin.getGuiManager().openQueue(player);
            case SLOT_HISTORY  -> plugin.getGuiManager().openHistory(player);
            case SLOT_SETTINGS -> plugin.getGuiManager().openSettings(player);
            // Logs opens the same active-downloads screen as slot 11; its lore points players to
            // the debug command for per-job detail.
            case SLOT_LOGS     -> plugin.getGuiManager().openActiveDownloads(player);
            case SLOT_CLOSE    -> player.closeInventory();
        }
    }
}
