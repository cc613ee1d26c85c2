/*
 * Handles the fenbelia and ud commands by checking the base permission, then dispatching on the
 * first argument to a subcommand method that checks its own permission and argument count.
 * Downloads go to the download manager, either started at once or queued; status, cancel and debug
 * look up jobs by ID in the manager, and retry, history and debug read the history service.
 * Replies are MiniMessage strings deserialized by one shared parser, with filenames, paths and
 * error text passed through escapeTags so tags inside them are shown as text. Job IDs typed by the
 * user are uppercased before every lookup.
 */
package com.fenbelia.command;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.util.FormatUtil;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class FenbeLiaCommand implements CommandExecutor {

    private final FenbeLiaPlugin plugin;
    /**
     * One parser instance reused for every reply this executor sends.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    public FenbeLiaCommand(FenbeLiaPlugin plugin) { this.plugin = plugin; }

    /**
     * Every subcommand, including help and status, first requires fenbelia.open. The method always
     * returns true, so Bukkit never prints the descriptor's usage text, and each branch sends its
     * own error or usage message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("fenbelia.open")) {
            sender.sendMessage(plugin.getMessages().getMsg("no-permission"));
            return true;
        }
        if (args.length == 0) { openGui(sender); return true; }

        switch (args[0].toLowerCase()) {
            case "open"     -> openGui(sender);
            case "download" -> cmdDownload(sender, args, false);
            case "queue"    -> cmdDownload(sender, args, true);
            case "status"   -> cmdStatus(sender, args);
            case "cancel"   -> cmdCancel(sender, args);
            case "retry"    -> cmdRetry(sender, args);
            case "history"  -> cmdHistory(sender);
            case "debug"    -> cmdDebug(sender, args);
            case "reload"   -> cmdReload(sender);
            case "help"     -> cmdHelp(sender);
            default         -> sender.sendMessage(plugin.getMessages().getMsg("unknown-command"));
        }
        return true;
    }

    private void openGui(CommandSender sender) {
        if (sender instanceof Player player) plugin.getGuiManager().openMainMenu(player);
        else sender.sendMessage(plugin.getMessages().getMsg("player-only"));
    }

    /**
     * Arguments are positional: args[1] is the URL, args[2] the target path, and the optional
     * args[3] and args[4] are filename and checksum; for "/ud download <url> plugins" the length
     * is 3, so both optionals are null. The permission checked depends on the subcommand: queue
     * needs fenbelia.queue and download needs fenbelia.download.
     */
    private void cmdDownload(CommandSender sender, String[] args, boolean forceQueue) {
        if (!sender.hasPermission(forceQueue ? "fenbelia.queue" : "fenbelia.download")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        if (args.length < 3) { sender.sendMessage(mm.deserialize("<yellow>Usage: /ud " + args[0] + " <url> <path> [filename] [checksum]</yellow>")); return; }
        String url = args[1]; String path = args[2];
        String filename = args.length > 3 ? args[3] : null;
        String checksum = args.length > 4 ? args[4] : null;
        // Console and other non-player senders get a null UUID; the sender name is always passed.
        UUID uuid = sender instanceof Player p ? p.getUniqueId() : null;
        String name = sender.getName();
        try {
            if (forceQueue) {
                DownloadJob job = plugin.getDownloadManager().queueDownload(uuid, name, url, path, filename, checksum);
                sender.sendMessage(mm.deserialize("<yellow>Queued: <white>" + mm.escapeTags(job.getDisplayFilename()) + "</white> [" + job.getId() + "]</yellow>"));
            } else {
                DownloadJob job = plugin.getDownloadManager().submitDownload(uuid, name, url, path, filename, checksum);
                sender.sendMessage(mm.deserialize("<green>Download started: <white>" + mm.escapeTags(job.getDisplayFilename()) + "</white> [" + job.getId() + "]</green>"));
            }
        } catch (IllegalArgumentException e) { sender.sendMessage(mm.deserialize("<red>Error: " + e.getMessage() + "</red>")); }
    }

    /**
     * No permission beyond fenbelia.open is checked. With an ID, active jobs are searched before
     * queued ones and the first match is printed; without one, both counts are shown but only
     * active jobs get a line each.
     */
    private void cmdStatus(CommandSender sender, String[] args) {
        Collection<DownloadJob> active = plugin.getDownloadManager().getActiveJobs();
        List<DownloadJob> queued = plugin.getDownloadManager().getQueuedJobs();
        if (args.length > 1) {
            String id = args[1].toUpperCase();
            for (DownloadJob j : active) { if (j.getId().equals(id)) { printJobStatus(sender, j); return; } }
            for (DownloadJob j : queued) { if (j.getId().equals(id)) { printJobStatus(sender, j); return; } }
            sender.sendMessage(plugin.getMessages().get("job-not-found", "id", id));
            return;
        }
        sender.sendMessage(mm.deserialize("<gray>Active: <white>" + active.size() + "</white>  Queued: <white>" + queued.size() + "</white></gray>"));
        for (DownloadJob j : active)
            sender.sendMessage(mm.deserialize("<gray>[<white>" + j.getId() + "</white>] " + mm.escapeTags(j.getDisplayFilename()) + " \u2014 " + j.progressPercent() + " @ " + FormatUtil.formatSpeed(j.getSpeedBytesPerSecond()) + "</gray>"));
    }

    private void printJobStatus(CommandSender sender, DownloadJob j) {
        sender.sendMessage(mm.deserialize("<gray>ID: <white>" + j.getId() + "</white>  Status: <white>" + j.getStatus() + "</white>  Progress: <white>" + j.progressPercent() + "</white>  Speed: <white>" + FormatUtil.formatSpeed(j.getSpeedBytesPerSecond()) + "</white>  ETA: <white>" + FormatUtil.formatEta(j.getEtaSeconds()) + "</white></gray>"));
    }

    private void cmdCancel(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fenbelia.cancel")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        if (args.length < 2) { sender.sendMessage(mm.deserialize("<yellow>Usage: /ud cancel <id></yellow>")); return; }
        String id = args[1].toUpperCase();
        // A true result only means the manager accepted the request, so the reply says
        // cancellation was requested rather than done.
        boolean ok = plugin.getDownloadManager().cancel(id);
        sender.sendMessage(ok ? mm.deserialize("<yellow>Cancellation requested for <white>" + id + "</white>.</yellow>") : plugin.getMessages().get("job-not-found", "id", id));
    }

    /**
     * Retry looks only in download history, not in active or queued jobs, and starts the job
     * immediately, so it needs fenbelia.download. The target directory is the parent of the
     * recorded final path, for example plugins/mods for plugins/mods/a.jar, or fenbelia-downloads
     * when no final path was recorded; the original filename and expected checksum are reused.
     */
    private void cmdRetry(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fenbelia.download")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        if (args.length < 2) { sender.sendMessage(mm.deserialize("<yellow>Usage: /ud retry <id></yellow>")); return; }
        String id = args[1].toUpperCase();
        DownloadResult result = plugin.getHistoryService().findById(id);
        if (result == null) { sender.sendMessage(plugin.getMessages().get("job-not-found", "id", id)); return; }
        UUID uuid = sender instanceof Player p ? p.getUniqueId() : null;
        try {
            // The new job gets its own ID, which is what the reply reports; the history entry is
            // left as it was.
            DownloadJob job = plugin.getDownloadManager().submitDownload(uuid, sender.getName(), result.originalUrl(), result.finalPath() != null ? result.finalPath().getParent().toString() : "fenbelia-downloads", result.filename(), result.checksumExpected());
            sender.sendMessage(mm.deserialize("<green>Retry started as <white>" + job.getId() + "</white>.</green>"));
        } catch (Exception e) { sender.sendMessage(mm.deserialize("<red>Retry failed: " + e.getMessage() + "</red>")); }
    }

    private void cmdHistory(CommandSender sender) {
        if (!sender.hasPermission("fenbelia.history")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        List<DownloadResult> history = plugin.getHistoryService().getHistory();
        if (history.isEmpty()) { sender.sendMessage(mm.deserialize("<gray>No download history.</gray>")); return; }
        sender.sendMessage(mm.deserialize("<dark_gray>\u2500\u2500\u2500 Download History (last 10) \u2500\u2500\u2500</dark_gray>"));
        // Prints at most ten entries, the first ten in the order getHistory returns them, each
        // with a tick or cross from isSuccess and its formatted size.
        history.stream().limit(10).forEach(r -> {
            String icon = r.isSuccess() ? "<green>\u2714" : "<red>\u2718";
            sender.sendMessage(mm.deserialize(icon + " [<white>" + r.jobId() + "</white>] " + mm.escapeTags(r.filename()) + " <gray>(" + FormatUtil.formatBytes(r.fileSizeBytes()) + ")</gray>"));
        });
    }

    /**
     * Active jobs are checked first through getActiveJob, then history; a job that is only queued
     * falls through to job-not-found.
     */
    private void cmdDebug(CommandSender sender, String[] args) {
        if (!sender.hasPermission("fenbelia.debug")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        if (args.length < 2) { sender.sendMessage(mm.deserialize("<yellow>Usage: /ud debug <id></yellow>")); return; }
        String id = args[1].toUpperCase();
        DownloadJob active = plugin.getDownloadManager().getActiveJob(id);
        if (active != null) { printDebug(sender, active); return; }
        DownloadResult result = plugin.getHistoryService().findById(id);
        if (result != null) { printDebugResult(sender, result); return; }
        sender.sendMessage(plugin.getMessages().get("job-not-found", "id", id));
    }

    private void printDebug(CommandSender sender, DownloadJob j) {
        sender.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550 Debug: " + j.getId() + " \u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
        sender.sendMessage(mm.deserialize("<gray>URL:          <white>" + j.getUrl() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Status:       <white>" + j.getStatus() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>HTTP Code:    <white>" + j.getHttpResponseCode() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Downloaded:   <white>" + FormatUtil.formatBytes(j.getBytesDownloaded()) + " / " + FormatUtil.formatBytes(j.getTotalBytes()) + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Speed:        <white>" + FormatUtil.formatSpeed(j.getSpeedBytesPerSecond()) + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>ETA:          <white>" + FormatUtil.formatEta(j.getEtaSeconds()) + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Resume:       <white>" + j.isResumeSupported() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Retries:      <white>" + j.getRetryCount() + "</white></gray>"));
        // String.valueOf prints "null" for a path not yet set instead of throwing, since
        // escapeTags is given a string either way.
        sender.sendMessage(mm.deserialize("<gray>Temp File:    <white>" + mm.escapeTags(String.valueOf(j.getTempFilePath())) + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Final Path:   <white>" + mm.escapeTags(String.valueOf(j.getFinalFilePath())) + "</white></gray>"));
        // Redirect and last-error lines appear only when those values are non-null, so a clean job
        // shows neither.
        if (j.getResolvedRedirectUrl() != null) sender.sendMessage(mm.deserialize("<gray>Redirect:     <white>" + j.getResolvedRedirectUrl() + "</white></gray>"));
        if (j.getLastErrorMessage() != null)    sender.sendMessage(mm.deserialize("<red>Last Error:   " + mm.escapeTags(j.getLastErrorMessage()) + "</red>"));
        sender.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
    }

    private void printDebugResult(CommandSender sender, DownloadResult r) {
        sender.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550 Debug (History): " + r.jobId() + " \u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
        sender.sendMessage(mm.deserialize("<gray>URL:      <white>" + r.originalUrl() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Status:   <white>" + r.finalStatus() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Size:     <white>" + FormatUtil.formatBytes(r.fileSizeBytes()) + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Duration: <white>" + r.formattedDuration() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Speed:    <white>" + FormatUtil.formatSpeed(r.averageSpeedBytesPerSecond()) + " avg</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>HTTP:     <white>" + r.httpResponseCode() + "</white></gray>"));
        sender.sendMessage(mm.deserialize("<gray>Retries:  <white>" + r.retryCount() + "</white></gray>"));
        if (r.finalPath() != null)        sender.sendMessage(mm.deserialize("<gray>Path:     <white>" + mm.escapeTags(r.finalPath().toString()) + "</white></gray>"));
        // The checksum line appears only when an expected checksum was recorded, and shows PASSED
        // or FAILED from checksumPassed.
        if (r.checksumExpected() != null) sender.sendMessage(mm.deserialize("<gray>Checksum: <white>" + (r.checksumPassed() ? "<green>\u2714 PASSED" : "<red>\u2718 FAILED") + "</white></gray>"));
        if (r.errorMessage() != null)     sender.sendMessage(mm.deserialize("<red>Error:    " + mm.escapeTags(r.errorMessage()) + "</red>"));
        sender.sendMessage(mm.deserialize("<dark_gray>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</dark_gray>"));
    }

    private void cmdReload(CommandSender sender) {
        if (!sender.hasPermission("fenbelia.reload")) { sender.sendMessage(plugin.getMessages().getMsg("no-permission")); return; }
        // The confirmation is looked up after reloading, so it comes from the newly loaded
        // messages config.
        plugin.reloadAllConfigs();
        sender.sendMessage(plugin.getMessages().getMsg("plugin-reloaded"));
    }

    private void cmdHelp(CommandSender sender) {
        sender.sendMessage(mm.deserialize("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500 <gradient:#7ec8e3:#5b8dee>URLDrop Help</gradient> \u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>"));
        // Each pair is usage text and description, rendered as "/ud usage — description"; a new
        // subcommand needs an entry here and a case in onCommand.
        String[][] entries = {{"(no args) / open","Open the GUI"},{"download <url> <path>","Start a download now"},{"queue <url> <path>","Add to download queue"},{"status [id]","Show download status"},{"cancel <id>","Cancel a download"},{"retry <id>","Retry failed/cancelled download"},{"history","Show recent history"},{"debug <id>","Show full diagnostics"},{"reload","Reload configuration"},{"help","Show this help message"}};
        for (String[] e : entries) sender.sendMessage(mm.deserialize("<gray> <white>/ud " + e[0] + "</white> \u2014 " + e[1] + "</gray>"));
        sender.sendMessage(mm.deserialize("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500</dark_gray>"));
    }
}
