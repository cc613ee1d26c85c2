/*
 * Shows the download history as a paged 45-slot chest: the first 27 slots hold one entry each, and
 * the bottom row holds page navigation, a page counter and a back button. populate reads the full
 * history from the history service, clamps the current page and keeps a copy of the entries it
 * placed in currentPageResults. handleClick uses that copy to map a clicked slot straight back to
 * its entry, so populate must have run before result clicks are handled. A click either changes
 * the page, submits a new download from the entry's URL, prints a chat summary or purges the
 * entry.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.util.FormatUtil;
import com.fenbelia.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Displays finished downloads from the download history.
 *
 * <p>Left-click a result to download it again, right-click to view its summary in chat.
 * Shift-click to purge the entry from history.
 */
public final class HistoryGui extends BaseGui {

    /**
     * Result slots are 0 through 26, the first three rows, and a slot number equals the index into
     * currentPageResults.
     */
    private static final int PAGE_SIZE = 27;
    /**
     * Bottom-row controls: 36 is the left corner, 40 the centre and 44 the right corner, and
     * populate puts the page counter at 39.
     */
    private static final int SLOT_PREV = 36;
    private static final int SLOT_BACK = 40;
    private static final int SLOT_NEXT = 44;

    /**
     * Zero-based page index; it can pass the last page after a next click or a purge, and populate
     * pulls it back into range.
     */
    private int page = 0;
    /**
     * Entries drawn on the current page, in slot order, replaced on every populate.
     */
    private List<DownloadResult> currentPageResults = new ArrayList<>();

    public HistoryGui(FenbeLiaPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-history"));
    }

    @Override
    protected Inventory createInventory() {
        // 45 slots give five rows of nine: three for results, one (slots 27 to 35) that this class
        // leaves without items, and one for controls.
        return Bukkit.createInventory(null, 45, title());
    }

    @Override
    protected void populate() {
        clear();
        List<DownloadResult> all = plugin.getHistoryService().getHistory();
        // There is always at least one page, even when the history is empty: 28 entries give
        // ceil(28 / 27.0) = 2 pages, and 0 entries give 1.
        int totalPages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        // Clamps a stale index: if the only entry on page 2 is purged, totalPages drops to 1 and
        // page 1 becomes 0.
        if (page >= totalPages) {
            page = totalPages - 1;
        }

        // With page 1 and 28 entries, start is 27 and end is min(54, 28) = 28, so one entry is
        // shown; with no entries both are 0 and the sublist is empty.
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, all.size());
        // Copied into a new list so the slot-to-entry mapping stays fixed until the next populate
        // instead of being a subList view over the service's list.
        currentPageResults = new ArrayList<>(all.subList(start, end));

        for (int i = 0; i < currentPageResults.size(); i++) {
            set(i, buildResultItem(currentPageResults.get(i)));
        }

        // The previous and next buttons appear only when there is a page in that direction.
        if (page > 0) set(SLOT_PREV, prevPageButton(page + 1));
        if (page < totalPages - 1) set(SLOT_NEXT, nextPageButton(page + 1, totalPages));
        set(SLOT_BACK, backButton());
        set(39, ItemBuilder.of(Material.MAP)
                .name("<gray>Page " + (page + 1) + " / " + totalPages + "</gray>")
                .lore("<gray>Total: <white>" + all.size() + "</white></gray>")
                .build());

        // Slot 22 is the middle of the result area, which is free whenever the history is empty.
        if (all.isEmpty()) {
            set(22, ItemBuilder.of(Material.GRAY_DYE)
                    .name("<gray>No download history</gray>")
                    .lore("<gray>Completed downloads will appear here.</gray>")
                    .build());
        }

        // Runs after every real item has been placed.
        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        // Back goes to the main menu and leaves the page index as it is.
        if (slot == SLOT_BACK) {
            plugin.getGuiManager().openMainMenu(player);
            return;
        }
        if (slot == SLOT_PREV) {
            // Math.max keeps the index at zero even if slot 36 is clicked on the first page, where
            // no previous button was drawn.
            page = Math.max(0, page - 1);
            refresh();
            return;
        }
        if (slot == SLOT_NEXT) {
            // There is no upper bound here; populate clamps the index, so a click past the last
            // page just redraws the last page.
            page++;
            refresh();
            return;
        }

        // Only slots holding a result on this page react; empty result slots and higher slots are
        // ignored.
        if (slot >= 0 && slot < currentPageResults.size()) {
            DownloadResult result = currentPageResults.get(slot);
            // Plain left, plain right and both shift clicks have actions; every other click type
            // falls to the empty default.
            switch (event.getClick()) {
                case LEFT -> {
                    // Re-download this URL
                    if (!player.hasPermission("fenbelia.download")) {
                        // Players without the permission get only this message, and nothing is
                        // submitted.
                        player.sendMessage(plugin.getMessages().getMsg("no-permission"));
                        return;
                    }
                    try {
                        // Reuses the entry's URL, filename and expected checksum; the destination
                        // is the parent folder of the earlier file as a string, or
                        // "fenbelia-downloads" when the entry has no final path.
                        DownloadJob job = plugin.getDownloadManager().submitDownload(
                                player.getUniqueId(), player.getName(),
                                result.originalUrl(),
                                result.finalPath() != null ? result.finalPath().getParent().toString() : "fenbelia-downloads",
                                result.filename(),
                                result.checksumExpected()
                        );
                        player.sendMessage(mm.deserialize("<green>Re-download started: <white>" + job.getId() + "</white></green>"));
                    } catch (Exception e) {
                        // Any exception from submitting is reported in chat with its message, and
                        // the GUI is not closed.
                        player.sendMessage(mm.deserialize("<red>Could not re-download: " + e.getMessage() + "</red>"));
                    }
                }
                case RIGHT -> showSummary(player, result);
                case SHIFT_LEFT, SHIFT_RIGHT -> {
                    // Removes the entry by job id and redraws; if this emptied the last page,
                    // populate clamps the page back.
                    plugin.getHistoryService().purge(result.jobId());
                    player.sendMessage(mm.deserialize("<yellow>History entry <white>" + result.jobId() + "</white> removed.</yellow>"));
                    refresh();
                }
                default -> {}
            }
        }
    }

    private ItemStack buildResultItem(DownloadResult r) {
        // Green wool for successful results and red otherwise; the same check picks the text
        // colour.
        Material mat = r.isSuccess() ? Material.GREEN_WOOL : Material.RED_WOOL;
        String statusColor = r.isSuccess() ? "<green>" : "<red>";

        // The checksum line shows pass or fail only when the entry had an expected checksum; with
        // no error, the error line is an empty string and leaves a blank lore line.
        return ItemBuilder.of(mat)
                .name(statusColor + "<bold>" + FormatUtil.truncate(r.filename(), 30) + "</bold>")
                .lore(
                        "<gray>ID: <white>" + r.jobId() + "</white></gray>",
                        "<gray>Status: " + statusColor + r.finalStatus().name() + "</gray>",
                        "<gray>Size: <white>" + FormatUtil.formatBytes(r.fileSizeBytes()) + "</white></gray>",
                        "<gray>Duration: <white>" + r.formattedDuration() + "</white></gray>",
                        "<gray>Speed: <white>" + FormatUtil.formatSpeed(r.averageSpeedBytesPerSecond()) + " avg</white></gray>",
                        r.checksumExpected() != null ? "<gray>Checksum: " + (r.checksumPassed() ? "<green>\u2714 OK" : "<red>\u2718 FAIL") + "</gray>" : "<gray>Checksum: <white>Not checked</white></gray>",
                        "",
                        r.errorMessage() != null ? "<red>Error: " + FormatUtil.truncate(r.errorMessage(), 35) + "</red>" : "",
                        "",
                        "<green>Left-click: <white>Re-download</white></green>",
                        "<aqua>Right-click: <white>Show summary</white></aqua>",
                        "<red>Shift-click: <white>Remove from history</white></red>"
                )
                .build();
    }

    private void showSummary(Player player, DownloadResult r) {
        // The inventory is closed first so the chat lines are visible.
        player.closeInventory();
        player.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 Download Summary \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
        player.sendMessage(mm.deserialize("<gray>ID:       <white>" + r.jobId() + "</white></gray>"));
        // The filename, URL, path and error text go through escapeTags so any angle brackets in
        // them print literally instead of being parsed as MiniMessage tags.
        player.sendMessage(mm.deserialize("<gray>File:     <white>" + mm.escapeTags(r.filename()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Status:   " + (r.isSuccess() ? "<green>" : "<red>") + r.finalStatus().name() + "</gray>"));
        player.sendMessage(mm.deserialize("<gray>Size:     <white>" + FormatUtil.formatBytes(r.fileSizeBytes()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Duration: <white>" + r.formattedDuration() + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Avg Speed:<white>" + FormatUtil.formatSpeed(r.averageSpeedBytesPerSecond()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>URL:      <white>" + mm.escapeTags(r.originalUrl()) + "</white></gray>"));
        // The path and error lines are printed only when those values are present.
        if (r.finalPath() != null) player.sendMessage(mm.deserialize("<gray>Path:     <white>" + mm.escapeTags(r.finalPath().toString()) + "</white></gray>"));
        if (r.errorMessage() != null) player.sendMessage(mm.deserialize("<red>Error:    " + mm.escapeTags(r.errorMessage()) + "</red>"));
        player.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
    }
}
