/*
 * Shows the download manager's queued jobs in a paged five-row chest view and turns clicks into
 * queue actions. populate reads the queued list, clamps the page, copies the visible slice into
 * currentPageJobs and places one item per job in slots 0 to 26, with page controls in the bottom
 * row. handleClick maps a clicked job slot back through currentPageJobs, so it depends on the last
 * populate for the same page. Every action that changes the page or the queue ends with refresh,
 * so the view is rebuilt from fresh queue data.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.util.FormatUtil;
import com.fenbelia.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Shows all currently queued download jobs in order, with controls to
 * reorder, start or remove them.
 */
public final class QueueGui extends BaseGui {

    /**
     * 27 job items fill slots 0 to 26, so they never reach the control slots, which start at 36.
     */
    private static final int PAGE_SIZE = 9 * 3; // 3 rows of job slots
    private static final int SLOT_PREV = 36;
    private static final int SLOT_BACK = 40;
    private static final int SLOT_NEXT = 44;

    /**
     * Zero-based page index; it can point past the last page after jobs leave the queue or after a
     * next click, and populate pulls it back.
     */
    private int page = 0;
    /**
     * Jobs drawn on the current page, indexed by slot; clicks act on these entries, so they
     * reflect the queue as it was at the last render.
     */
    private List<DownloadJob> currentPageJobs = new ArrayList<>();

    public QueueGui(FenbeLiaPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-queue"));
    }

    @Override
    protected Inventory createInventory() {
        // 45 slots (five rows), so slot 44 is the last one.
        return Bukkit.createInventory(null, 9 * 5, title());
    }

    @Override
    protected void populate() {
        clear();
        List<DownloadJob> allQueued = plugin.getDownloadManager().getQueuedJobs();
        // Example: 28 queued jobs give ceil(28 / 27) = 2 pages; an empty queue still counts as one
        // page, so the clamp below never sets page to -1.
        int totalPages = Math.max(1, (int) Math.ceil((double) allQueued.size() / PAGE_SIZE));
        // Example: page 2 with only 2 pages (indices 0 and 1) becomes page 1, which keeps start
        // within the list.
        if (page >= totalPages) page = totalPages - 1;

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, allQueued.size());
        // subList is a view backed by the returned list, so the slice is copied to keep the page
        // contents independent of later changes to that list.
        currentPageJobs = new ArrayList<>(allQueued.subList(start, end));

        for (int i = 0; i < currentPageJobs.size(); i++) {
            // One-based position across all pages; e.g. slot 0 on page index 1 is #28.
            int globalPos = start + i + 1;
            set(i, buildQueueItem(currentPageJobs.get(i), globalPos, allQueued.size()));
        }

        // Navigation
        if (page > 0) set(SLOT_PREV, prevPageButton(page + 1));
        // Next is only drawn when a later page exists; both buttons receive the one-based current
        // page number.
        if (page < totalPages - 1) set(SLOT_NEXT, nextPageButton(page + 1, totalPages));
        set(SLOT_BACK, backButton());
        set(39, ItemBuilder.of(Material.MAP)
                .name("<gray>Page " + (page + 1) + " / " + totalPages + "</gray>")
                .lore("<gray>Queued: <white>" + allQueued.size() + "</white></gray>")
                .build());

        // Slot 22 is the centre of the job rows and is only free when no job items are drawn.
        if (allQueued.isEmpty()) {
            set(22, ItemBuilder.of(Material.GRAY_DYE)
                    .name("<gray>Queue is empty</gray>")
                    .lore("<gray>All pending downloads have been started.</gray>")
                    .build());
        }

        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        if (slot == SLOT_BACK) {
            plugin.getGuiManager().openMainMenu(player);
        } else if (slot == SLOT_PREV) {
            // The slot still receives clicks when no previous button is drawn, so page 0 has to
            // stay at 0.
            page = Math.max(0, page - 1);
            refresh();
        } else if (slot == SLOT_NEXT) {
            // No upper bound here; populate clamps on refresh, so a click on slot 44 of the last
            // page just redraws the same page.
            page++;
            refresh();
        } else if (slot >= 0 && slot < currentPageJobs.size()) {
            // Jobs were placed at slots 0 to size - 1, so the slot number doubles as the list
            // index.
            DownloadJob job = currentPageJobs.get(slot);
            switch (event.getClick()) {
                case LEFT -> {
                    // Move job up in queue.
                    plugin.getDownloadQueue().moveUp(job.getId());
                    refresh();
                }
                case RIGHT -> {
                    // Move job down in queue.
                    plugin.getDownloadQueue().moveDown(job.getId());
                    refresh();
                }
                case SHIFT_LEFT -> {
                    // Start this job immediately; it stays queued if it cannot start.
                    if (!player.hasPermission("fenbelia.download")) {
                        player.sendMessage(plugin.getMessages().getMsg("no-permission"));
                        return;
                    }
                    try {
                        // Submits a new job with the queued job's parameters; the queue entry is
                        // removed only after this returns, so when submission throws, the job
                        // stays queued and the exception message is shown instead.
                        DownloadJob started = plugin.getDownloadManager().submitDownload(
                                job.getRequesterUuid(), job.getRequesterName(),
                                job.getUrl(), job.getDestinationRelative(),
                                job.getCustomFilename(), job.getChecksumExpected());
                        plugin.getDownloadQueue().remove(job.getId());
                        player.sendMessage(mm.deserialize(
                                "<green>Started immediately: <white>" + started.getId() + "</white></green>"));
                    } catch (Exception e) {
                        player.sendMessage(mm.deserialize(
                                "<yellow>Could not start immediately: " + e.getMessage() + "</yellow>"));
                    }
                    // Runs after both success and failure so the list shows the current queue
                    // either way.
                    refresh();
                }
                case SHIFT_RIGHT -> {
                    // Remove the job from the queue.
                    plugin.getDownloadQueue().remove(job.getId());
                    player.sendMessage(mm.deserialize(
                            "<yellow>Removed from queue: <white>" + job.getId() + "</white></yellow>"));
                    refresh();
                }
            }
        }
    }

    private ItemStack buildQueueItem(DownloadJob job, int pos, int total) {
        return ItemBuilder.of(Material.YELLOW_WOOL)
                .name("<yellow><bold>#" + pos + " — " + FormatUtil.truncate(job.getDisplayFilename(), 25) + "</bold></yellow>")
                .lore(
                        "<gray>Position: <white>" + pos + " / " + total + "</white></gray>",
                        "<gray>URL: <white>" + FormatUtil.truncate(job.getUrl(), 40) + "</white></gray>",
                        "<gray>Target: <white>" + job.getDestinationRelative() + "</white></gray>",
                        "",
                        "<yellow>Left-click:   <white>Move up</white></yellow>",
                        "<yellow>Right-click:  <white>Move down</white></yellow>",
                        "<green>Shift-left:   <white>Start now</white></green>",
                        "<red>Shift-right:  <white>Remove</white></red>"
                )
                .build();
    }
}
