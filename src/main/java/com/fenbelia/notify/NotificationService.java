/*
 * Turns download job events into MiniMessage chat components and log lines, and for finished jobs
 * also schedules a webhook call as an asynchronous task. Started, queued and cancelled events
 * reach only the requester and the log. Success and failure also reach other online ops when
 * configured, and they add their summary markup to a shared reminder store. On join, ops with
 * fenbelia.open are told how many summaries that store holds. The store uses concurrent
 * collections, so additions and the join-time count need no outside locking.
 */
package com.fenbelia.notify;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.model.DownloadStatus;
import com.fenbelia.util.FormatUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Handles download notifications.
 *
 * Fires:
 * - In-game message to the requesting player
 * - In-game broadcast to ops (if enabled in config)
 * - Console log entry
 * - Webhook notification (async)
 */
public final class NotificationService implements Listener {

    private final FenbeLiaPlugin plugin;
    /**
     * Used both to escape user-derived text before it is spliced into markup and to parse the
     * finished markup into components.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    // Stores completion summaries to mention to ops who join later
    // Key: bucket UUID → list of completion summaries
    private final Map<UUID, List<String>> pendingReminders = new ConcurrentHashMap<>();

    /**
     * pendingReminders keeps every stored summary under one shared key. Its lists are only read
     * for their size at join time and are emptied only by clearReminders.
     */
    public NotificationService(FenbeLiaPlugin plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Notifies relevant parties that a download has started.
     */
    public void notifyStarted(DownloadJob job) {
        // The display filename is escaped so a '<' in it shows as text instead of opening a tag.
        String msg = "<green>▶ Download started: <white>" + mm.escapeTags(job.getDisplayFilename())
                + "</white> [<aqua>" + job.getId() + "</aqua>]</green>";
        notifyRequester(job, mm.deserialize(msg));
        plugin.getLogger().info("[FenbeLia] Download started: " + job.getId() + " — " + job.getUrl());
    }

    /**
     * Notifies relevant parties that a download has been queued.
     */
    public void notifyQueued(DownloadJob job, int position) {
        String msg = "<yellow>⏳ Download queued at position <white>" + position
                + "</white>: <white>" + mm.escapeTags(job.getDisplayFilename())
                + "</white> [<aqua>" + job.getId() + "</aqua>]</yellow>";
        notifyRequester(job, mm.deserialize(msg));
    }

    /**
     * Notifies all relevant parties when a download finishes (success, cancel or failure).
     */
    public void notifyFinished(DownloadJob job, DownloadResult result) {
        // Order matters: success is tested first, then CANCELLED, and every other status, such as
        // FAILED or PAUSED, takes the failure path. The webhook below is scheduled for all three
        // outcomes.
        if (result.isSuccess()) {
            notifySuccess(job, result);
        } else if (result.finalStatus() == DownloadStatus.CANCELLED) {
            notifyCancel(job);
        } else {
            notifyFailure(job, result);
        }

        // Webhook
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                plugin.getWebhookService().sendNotification(job, result));
    }

    // =========================================================================
    // Notification paths
    // =========================================================================

    private void notifySuccess(DownloadJob job, DownloadResult result) {
        // This markup string is both the chat text and the stored reminder; the clickable button
        // is added only to the chat component.
        String summary = "<green>✔ Download complete: <white>" + mm.escapeTags(job.getDisplayFilename())
                + "</white> — " + FormatUtil.formatBytes(result.fileSizeBytes())
                + " in " + result.formattedDuration() + "</green>";

        Component msg = mm.deserialize(summary)
                .append(Component.text(" "))
                .append(mm.deserialize("<click:run_command:'/ud history'><aqua>[History]</aqua></click>"));

        notifyRequester(job, msg);
        if (plugin.getConfigManager().isOperatorNotifyOnComplete()) {
            // The requester is excluded so an op who asked for the download is not sent the
            // message twice.
            broadcastToOps(msg, job.getRequesterUuid());
        }
        addJoinReminder(summary);
        plugin.getLogger().info("[FenbeLia] ✔ Completed: " + job.getId() + " → " + job.getFinalFilePath());
    }

    private void notifyFailure(DownloadJob job, DownloadResult result) {
        // A null error message becomes "Unknown error", which is escaped like any other reason
        // before it enters the markup.
        String reason = result.errorMessage() != null ? result.errorMessage() : "Unknown error";
        String summary = "<red>✘ Download failed: <white>" + mm.escapeTags(job.getDisplayFilename())
                + "</white> — " + mm.escapeTags(reason) + "</red>";

        // When clicked, the Retry button runs /ud retry with this job's id.
        Component msg = mm.deserialize(summary)
                .append(Component.text(" "))
                .append(mm.deserialize("<click:run_command:'/ud retry " + job.getId()
                        + "'><yellow>[Retry]</yellow></click>"));

        notifyRequester(job, msg);
        if (plugin.getConfigManager().isOperatorNotifyOnComplete()) {
            broadcastToOps(msg, job.getRequesterUuid());
        }
        addJoinReminder(summary);
        plugin.getLogger().warning("[FenbeLia] ✘ Failed: " + job.getId() + " — " + reason);
    }

    /**
     * Cancellation reaches only the requester and the log: there is no ops broadcast and no join
     * reminder.
     */
    private void notifyCancel(DownloadJob job) {
        String summary = "<yellow>⊘ Download cancelled: <white>" + mm.escapeTags(job.getDisplayFilename())
                + "</white> [" + job.getId() + "]</yellow>";
        notifyRequester(job, mm.deserialize(summary));
        plugin.getLogger().info("[FenbeLia] ⊘ Cancelled: " + job.getId());
    }

    // =========================================================================
    // Join event — deliver pending reminders
    // =========================================================================

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // To get the notice, a joining player must hold fenbelia.open and the join notice must be
        // enabled. The player must also be op, and at least one summary must be stored.
        if (!player.hasPermission("fenbelia.open")) return;
        if (!plugin.getConfigManager().isOperatorNotifyOnJoin()) return;

        // Sums list sizes across all buckets at join time. The lambda captures this number, so
        // summaries added during the delay are not counted.
        int total = pendingReminders.values().stream().mapToInt(List::size).sum();
        if (total > 0 && player.isOp()) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                player.sendMessage(mm.deserialize(
                        "<yellow>[FenbeLia] <white>" + total + "</white> download(s) finished while you were away. "
                        + "<click:run_command:'/ud history'><underlined>[View History]</underlined></click></yellow>"));
            }, 40L); // 2 seconds after join
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void addJoinReminder(String summary) {
        // With join notices off, summaries are not stored at all.
        if (!plugin.getConfigManager().isOperatorNotifyOnJoin()) return;
        // Global reminder shared by all ops, kept under a sentinel UUID
        UUID bucket = new UUID(0, 0);
        // Every summary goes into one fixed shared bucket. computeIfAbsent creates its list
        // atomically, and the copy-on-write list lets join-time size reads run alongside
        // additions.
        pendingReminders.computeIfAbsent(bucket, k -> new CopyOnWriteArrayList<>()).add(summary);
    }

    /** Clears all pending join reminders. */
    public void clearReminders() {
        // After this, later joins see a count of zero until new summaries arrive.
        pendingReminders.clear();
    }

    private void notifyRequester(DownloadJob job, Component message) {
        if (job.getRequesterUuid() == null) return;
        Player player = plugin.getServer().getPlayer(job.getRequesterUuid());
        // An offline requester gets nothing, and the message is not kept for later.
        if (player != null && player.isOnline()) {
            player.sendMessage(message);
        }
    }

    private void broadcastToOps(Component message, UUID excludeUuid) {
        // excludeUuid may be null: equals(null) is false, so every online op receives the message.
        plugin.getServer().getOnlinePlayers().stream()
                .filter(Player::isOp)
                .filter(p -> !p.getUniqueId().equals(excludeUuid))
                .forEach(p -> p.sendMessage(message));
    }
}
