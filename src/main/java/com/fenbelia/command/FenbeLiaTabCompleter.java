/*
 * Suggests arguments for the plugin's command by position. The first argument completes against
 * the fixed subcommand list. The second argument of status, cancel, debug and retry completes
 * against job IDs from the download manager and the history service. The third argument of
 * download and queue completes against the alias names from paths.yml. Every candidate list goes
 * through one prefix filter that ignores case and drops duplicates, and any other position gets an
 * empty list.
 */
package com.fenbelia.command;

import com.fenbelia.FenbeLiaPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Completes /ud and /fenbelia: subcommands, job IDs and path aliases.
 */
public final class FenbeLiaTabCompleter implements TabCompleter {

    /**
     * Suggestions come out in this order, so "re" yields "retry, reload" because retry is listed
     * first.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "open", "download", "queue", "status", "cancel", "retry", "history", "debug", "reload", "help");

    private final FenbeLiaPlugin plugin;

    public FenbeLiaTabCompleter(FenbeLiaPlugin plugin) { this.plugin = plugin; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return matching(SUBCOMMANDS, args[0]);

        String sub = args[0].toLowerCase();
        if (args.length == 2 && List.of("status", "cancel", "debug", "retry").contains(sub)) {
            // The IDs each subcommand looks up: status and cancel running and queued jobs,
            // debug running jobs and the history, retry the history alone
            List<String> ids = new ArrayList<>();
            if (!sub.equals("retry")) plugin.getDownloadManager().getActiveJobs().forEach(j -> ids.add(j.getId()));
            if (sub.equals("status") || sub.equals("cancel")) {
                plugin.getDownloadManager().getQueuedJobs().forEach(j -> ids.add(j.getId()));
            } else {
                plugin.getHistoryService().getHistory().forEach(r -> ids.add(r.jobId()));
            }
            return matching(ids, args[1]);
        }
        if (args.length == 3 && (sub.equals("download") || sub.equals("queue"))) {
            return matching(new ArrayList<>(plugin.getPathsConfig().getAliases().keySet()), args[2]);
        }
        return List.of();
    }

    private static List<String> matching(List<String> options, String typed) {
        String prefix = typed.toLowerCase();
        // Both sides are lowered, so a lower-case prefix matches an upper-case job ID while the
        // suggestion keeps its stored case. distinct() shows an ID once when two sources both list
        // it.
        return options.stream().filter(o -> o.toLowerCase().startsWith(prefix)).distinct().toList();
    }
}
