/*
 * Lists the download manager's active jobs, then its queued jobs, in a five-row chest at 27 per
 * page, with navigation and a page summary in the bottom row. Opening the view starts a scheduler
 * timer that re-runs populate, so each tick interval rebuilds the page from fresh job lists.
 * populate stores the jobs it drew in currentPageJobs, and handleClick maps a clicked slot back to
 * that list. Clicks therefore act on jobs as last drawn: left shows details in chat, right
 * requests cancellation, and shift retries a failed or cancelled job.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.model.DownloadStatus;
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
 * Active Downloads GUI — shows currently running and queued download jobs with live progress.
 * Left-click a job row to view detailed info in chat. Right-click to cancel.
 */
public final class ActiveDownloadsGui extends BaseGui {

    /**
     * Three rows of nine. Job i goes into slot i, so in handleClick a slot number is also the
     * index into currentPageJobs. Row four (slots 27–35) is left to the filler.
     */
    private static final int PAGE_SIZE = 27;
    /**
     * The navigation slots sit in the last row (36–44): previous at the left edge, back in the
     * middle, next at the right edge. The summary map uses slot 39.
     */
    private static final int SLOT_PREV = 36;
    private static final int SLOT_BACK = 40;
    private static final int SLOT_NEXT = 44;

    /**
     * Zero-based page index. The next button may push it past the end, and jobs finishing may
     * shrink the page count, so populate clamps it before use.
     */
    private int page = 0;
    /**
     * Holds the jobs drawn on the current page, in slot order. It must match what is on screen for
     * clicks to hit the right job.
     */
    private List<DownloadJob> currentPageJobs = new ArrayList<>();

    public ActiveDownloadsGui(FenbeLiaPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-active"));
    }

    @Override
    protected Inventory createInventory() {
        // 45 slots make five rows: three for jobs, one spacer row and one navigation row.
        return Bukkit.createInventory(null, 45, title());
    }

    @Override
    public void open(Player player) {
        // The refresh interval is configured in seconds and converted to ticks, so 2 seconds
        // becomes 40 ticks. The timer ends through onClose when GuiManager sees the inventory
        // close.
        super.open(player);
        // Start auto-refresh every N seconds
        startAutoRefresh(plugin.getConfigManager().getProgressUpdateIntervalSeconds() * 20L);
    }

    @Override
    protected void populate() {
        // Clear first because set only overwrites and fillBackground fills only empty slots.
        // Without this, slots of jobs that have since finished would keep their old items.
        clear();
        List<DownloadJob> allJobs = new ArrayList<>();
        allJobs.addAll(plugin.getDownloadManager().getActiveJobs());
        allJobs.addAll(plugin.getDownloadManager().getQueuedJobs());

        // With 28 jobs, ceil(28 / 27) gives 2 pages. With no jobs, max(1, 0) still gives one page,
        // so the summary reads "Page 1 / 1".
        int totalPages = Math.max(1, (int) Math.ceil(allJobs.size() / (double) PAGE_SIZE));
        // For example, on page index 1 when only 27 jobs remain, totalPages is 1 and the page
        // drops back to 0.
        if (page >= totalPages) page = totalPages - 1;

        // With 30 jobs on page index 1, start is 27 and end is 30, so three rows are drawn in
        // slots 0–2.
        int start = page * PAGE_SIZE;
        int end   = Math.min(start + PAGE_SIZE, allJobs.size());
        currentPageJobs = allJobs.subList(start, end);

        // Populate job rows in first 3 rows
        for (int i = 0; i < currentPageJobs.size(); i++) {
            set(i, buildJobItem(currentPageJobs.get(i)));
        }

        // Navigation
        if (page > 0) set(SLOT_PREV, prevPageButton(page + 1));
        if (page < totalPages - 1) set(SLOT_NEXT, nextPageButton(page + 1, totalPages));
        set(SLOT_BACK, backButton());

        // Summary item in the bottom row
        set(39, ItemBuilder.of(Material.MAP)
                .name("<gray>Page " + (page + 1) + " / " + totalPages + "</gray>")
                .lore("<gray>Total: <white>" + allJobs.size() + " download(s)</white></gray>")
                .build());

        // Slot 22 lies in the middle of the job rows and is free only when there are no jobs.
        if (allJobs.isEmpty()) {
            set(22, ItemBuilder.of(Material.GRAY_DYE)
                    .name("<gray>No active downloads</gray>")
                    .lore("<gray>Use <white>New Download</white> to start one.</gray>")
                    .build());
        }

        // This runs last so that only unused slots get the filler. Filler panes are not air, so
        // clicks on them still reach handleClick, which ignores them.
        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        if (slot == SLOT_BACK) { plugin.getGuiManager().openMainMenu(player); return; }
        // Page index 0 stays at 0.
        if (slot == SLOT_PREV) { page = Math.max(0, page - 1); refresh(); return; }
        // No upper bound is checked here; the clamp in populate corrects any overshoot.
        if (slot == SLOT_NEXT) { page++; refresh(); return; }

        // Only job rows fall inside this range. The filler, summary and empty-state slots do
        // nothing, and when the list is empty no slot qualifies.
        if (slot < currentPageJobs.size()) {
            DownloadJob job = currentPageJobs.get(slot);
            ClickType click = event.getClick();

            // Click types other than left, right and the shift variants, such as middle-click or
            // drop, do nothing on a job row.
            if (click == ClickType.LEFT) {
                // Show detailed info in chat
                showJobDetail(player, job);
            } else if (click == ClickType.RIGHT) {
                // The manager's return value decides the message. A true result only means
                // cancellation was requested, not that it has finished.
                boolean cancelled = plugin.getDownloadManager().cancel(job.getId());
                player.sendMessage(mm.deserialize(cancelled
                        ? "<yellow>Cancellation requested for <white>" + job.getId() + "</white>.</yellow>"
                        : "<red>Could not cancel job <white>" + job.getId() + "</white>.</red>"));
                // Redraws at once so the changed status appears without waiting for the timer.
                refresh();
            } else if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
                // Retrying requires the same permission that GuiManager checks before opening the
                // new-download view.
                if (!player.hasPermission("fenbelia.download")) {
                    player.sendMessage(plugin.getMessages().getMsg("no-permission"));
                    return;
                }
                // Jobs with any other status are ignored without a message.
                if (job.getStatus() == DownloadStatus.FAILED
                        || job.getStatus() == DownloadStatus.CANCELLED) {
                    try {
                        // The retried job has its own ID, which is the one reported. Any exception
                        // from the manager is shown to the player with its message.
                        DownloadJob retried = plugin.getDownloadManager().retry(job);
                        player.sendMessage(mm.deserialize(
                                "<green>Retried as job <white>" + retried.getId() + "</white>.</green>"));
                    } catch (Exception e) {
                        player.sendMessage(mm.deserialize(
                                "<red>Retry failed: " + e.getMessage() + "</red>"));
                    }
                    // Redraws after both a successful and a failed retry.
                    refresh();
                }
            }
        }
    }

    private ItemStack buildJobItem(DownloadJob job) {
        Material mat = statusMaterial(job.getStatus());
        String statusColor = statusColor(job.getStatus());
        double frac = job.progressFraction();
        // The progress bar is 18 characters wide, drawn from the job's 0–1 fraction.
        String bar = FormatUtil.progressBarMM(frac, 18);
        String percent = job.progressPercent();
        String speed = FormatUtil.formatSpeed(job.getSpeedBytesPerSecond());
        String eta = FormatUtil.formatEta(job.getEtaSeconds());
        String downloaded = FormatUtil.formatBytes(job.getBytesDownloaded());
        String total = FormatUtil.formatBytes(job.getTotalBytes());
        String domain = FormatUtil.extractDomain(job.getUrl());

        ItemBuilder b = ItemBuilder.of(mat)
                .name(statusColor + "<bold>" + FormatUtil.truncate(job.getDisplayFilename(), 30) + "</bold><reset>")
                .lore(
                        "<gray>ID: <white>" + job.getId() + "</white></gray>",
                        "<gray>Status: " + statusColor + job.getStatus().name() + "</gray>",
                        "",
                        bar + " <white>" + percent + "</white>",
                        "<gray>" + downloaded + " / " + total + "</gray>",
                        "<gray>Speed: <white>" + speed + "</white>  ETA: <white>" + eta + "</white></gray>",
                        "",
                        "<gray>Source: <white>" + domain + "</white></gray>",
                        "<gray>Target: <white>" + FormatUtil.truncate(job.getDestinationRelative(), 30) + "</white></gray>",
                        "",
                        "<yellow>Left-click: <white>Details</white></yellow>",
                        "<red>Right-click: <white>Cancel</white></red>",
                        "<aqua>Shift-click: <white>Retry (if failed)</white></aqua>"
                );

        // The glint marks only jobs that are actively transferring.
        if (job.getStatus() == DownloadStatus.DOWNLOADING) {
            b.glow();
        }

        return b.build();
    }

    /** Prints detailed job info to chat (a GUI detail view for a single item). */
    private void showJobDetail(Player player, DownloadJob job) {
        // Closing fires the close event, which makes GuiManager unregister this view and stop its
        // refresh timer before the chat lines are sent.
        player.closeInventory();
        player.sendMessage(mm.deserialize(
                "<dark_gray>══════════ Job Details ══════════</dark_gray>"));
        player.sendMessage(mm.deserialize("<gray>ID:        <white>" + job.getId() + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Status:    " + statusColor(job.getStatus()) +
                job.getStatus().name() + "</gray>"));
        player.sendMessage(mm.deserialize("<gray>URL:       <white>" + job.getUrl() + "</white></gray>"));
        // escapeTags makes tag-like text in the path display literally instead of being parsed as
        // formatting.
        player.sendMessage(mm.deserialize("<gray>Path:      <white>" + mm.escapeTags(job.getDestinationRelative()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Progress:  <white>" + job.progressPercent() + "</white>  (<white>" +
                FormatUtil.formatBytes(job.getBytesDownloaded()) + " / " +
                FormatUtil.formatBytes(job.getTotalBytes()) + "</white>)</gray>"));
        player.sendMessage(mm.deserialize("<gray>Speed:     <white>" +
                FormatUtil.formatSpeed(job.getSpeedBytesPerSecond()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>ETA:       <white>" +
                FormatUtil.formatEta(job.getEtaSeconds()) + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>HTTP Code: <white>" + job.getHttpResponseCode() + "</white></gray>"));
        player.sendMessage(mm.deserialize("<gray>Resume:    <white>" +
                job.isResumeSupported() + "</white></gray>"));
        // The redirect and error lines appear only when the job has those values.
        if (job.getResolvedRedirectUrl() != null) {
            player.sendMessage(mm.deserialize("<gray>Redirect:  <white>" +
                    job.getResolvedRedirectUrl() + "</white></gray>"));
        }
        if (job.getLastErrorMessage() != null) {
            player.sendMessage(mm.deserialize("<red>Error:     " + mm.escapeTags(job.getLastErrorMessage()) + "</red>"));
        }
        player.sendMessage(mm.deserialize(
                "<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
    }

    /**
     * This switch has no default, so it must list every status. A new enum constant fails to
     * compile here until it is given a material.
     */
    private Material statusMaterial(DownloadStatus status) {
        return switch (status) {
            case QUEUED      -> Material.YELLOW_WOOL;
            case STARTING    -> Material.CYAN_WOOL;
            case DOWNLOADING -> Material.LIME_WOOL;
            case COMPLETED   -> Material.GREEN_WOOL;
            case FAILED      -> Material.RED_WOOL;
            case CANCELLED   -> Material.GRAY_WOOL;
            case PAUSED      -> Material.ORANGE_WOOL;
        };
    }

    /**
     * Returns only an opening colour tag, placed in front of the status text. COMPLETED and
     * DOWNLOADING share green and are told apart by material and glint.
     */
    private String statusColor(DownloadStatus status) {
        return switch (status) {
            case QUEUED      -> "<yellow>";
            case STARTING    -> "<aqua>";
            case DOWNLOADING -> "<green>";
            case COMPLETED   -> "<green>";
            case FAILED      -> "<red>";
            case CANCELLED   -> "<gray>";
            case PAUSED      -> "<gold>";
        };
    }
}
