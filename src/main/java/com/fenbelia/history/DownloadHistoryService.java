/*
 * Keeps a bounded, newest-first list of download results in memory and mirrors it to a JSON array
 * in history.json. load fills the deque from disk; addResult, purge and clear change the deque and
 * then rewrite the whole file through save, while getHistory and exportJson return snapshots.
 * Every public method is synchronized on the instance, so deque changes and file writes run under
 * one lock. Gson adapters store Instant as ISO-8601 text, Path as its string form or null, and
 * DownloadStatus by constant name.
 */
package com.fenbelia.history;

import com.fenbelia.lib.gson.Gson;
import com.fenbelia.lib.gson.GsonBuilder;
import com.fenbelia.lib.gson.JsonDeserializationContext;
import com.fenbelia.lib.gson.JsonDeserializer;
import com.fenbelia.lib.gson.JsonElement;
import com.fenbelia.lib.gson.JsonNull;
import com.fenbelia.lib.gson.JsonPrimitive;
import com.fenbelia.lib.gson.JsonSerializationContext;
import com.fenbelia.lib.gson.JsonSerializer;
import com.fenbelia.lib.gson.reflect.TypeToken;
import com.fenbelia.model.DownloadResult;
import com.fenbelia.model.DownloadStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists download history as a JSON file ({@code history.json} in the
 * plugin data folder).  Loaded via {@link #load()} and saved after every mutation.
 */
public final class DownloadHistoryService {

    private final JavaPlugin plugin;
    private final Logger log;
    /**
     * Maximum number of kept entries, enforced in addResultInternal on every add, including during
     * load; a limit of 0 leaves the deque empty after each add.
     */
    private final int limit;
    private final Path historyFile;

    /** In-memory cache; most-recent first. */
    private final Deque<DownloadResult> history = new ArrayDeque<>();

    private final Gson gson;

    public DownloadHistoryService(JavaPlugin plugin, int limit) {
        this.plugin      = plugin;
        this.log         = plugin.getLogger();
        this.limit       = limit;
        // The path is only resolved here; save creates the data folder when it writes.
        this.historyFile = plugin.getDataFolder().toPath().resolve("history.json");

        // Pretty printing applies both to the file and to exportJson output.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Instant.class,  new InstantAdapter())
                .registerTypeHierarchyAdapter(Path.class, new PathAdapter())
                .registerTypeAdapter(DownloadStatus.class, new EnumAdapter<>(DownloadStatus.class))
                .create();
    }

    // ---------------------------------------------------------------------------
    // Load / Save
    // ---------------------------------------------------------------------------

    /** Load history from {@code history.json}.  No-op if file is absent. */
    public synchronized void load() {
        // A missing file leaves the deque unchanged, so the service starts with whatever it
        // already holds.
        if (!Files.exists(historyFile)) {
            log.info("[FenbeLia] No history.json found, starting fresh.");
            return;
        }
        // Entries are added to the current deque rather than replacing it.
        try (Reader r = new InputStreamReader(Files.newInputStream(historyFile), StandardCharsets.UTF_8)) {
            // Reading raw elements first lets each entry convert on its own, so one bad entry
            // cannot fail the whole list.
            Type listType = new TypeToken<List<JsonElement>>() {}.getType();
            // Gson returns null for an empty file, which the check below covers.
            List<JsonElement> loaded = gson.fromJson(r, listType);
            // The file is stored newest first; add oldest first so the order is kept.
            // An entry that cannot be read is skipped, so the others stay.
            if (loaded != null) {
                // Example: a file holding [C, B, A] (newest first) adds A, then B, then C through
                // addFirst, which rebuilds [C, B, A]; if the file holds more than limit entries,
                // the oldest ones are dropped as newer ones arrive.
                for (int i = loaded.size() - 1; i >= 0; i--) {
                    try {
                        addResultInternal(gson.fromJson(loaded.get(i), DownloadResult.class));
                    } catch (RuntimeException e) {
                        log.warning("[FenbeLia] Skipping unreadable history entry: " + e.getMessage());
                    }
                }
            }
            log.info("[FenbeLia] Loaded " + history.size() + " history entries.");
        } catch (Exception e) {
            // A malformed top-level document or a read error is only logged; entries added before
            // the failure stay in memory.
            log.log(Level.WARNING, "[FenbeLia] Failed to load history.json", e);
        }
    }

    /** Flush the in-memory deque to {@code history.json}. */
    public synchronized void save() {
        try {
            Files.createDirectories(historyFile.getParent());
            // newOutputStream truncates the existing file, so every save rewrites the whole
            // history.
            try (Writer w = new OutputStreamWriter(Files.newOutputStream(historyFile), StandardCharsets.UTF_8)) {
                // A list copy is serialized so the JSON array keeps deque order, newest first.
                gson.toJson(new ArrayList<>(history), w);
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory change stays and is written by the next
            // successful save.
            log.log(Level.WARNING, "[FenbeLia] Failed to save history.json", e);
        }
    }

    // ---------------------------------------------------------------------------
    // Mutations
    // ---------------------------------------------------------------------------

    /**
     * Add a completed download result and persist.
     * Oldest entries are evicted when {@link #limit} is exceeded.
     */
    public synchronized void addResult(DownloadResult result) {
        addResultInternal(result);
        save();
    }

    /** Return a copy of the current history (newest first). */
    public synchronized List<DownloadResult> getHistory() {
        return new ArrayList<>(history);
    }

    /**
     * Remove an entry by job ID, then persist.
     *
     * @return {@code true} if found and removed
     */
    public synchronized boolean purge(String jobId) {
        // Removes every entry with that id, not just the first; the file is rewritten only when
        // something was removed.
        boolean removed = history.removeIf(r -> r.jobId().equals(jobId));
        if (removed) save();
        return removed;
    }

    /** Remove all entries and persist. */
    public synchronized void clear() {
        history.clear();
        save();
    }

    /** Find a result by its job ID, or {@code null}. */
    public synchronized DownloadResult findById(String jobId) {
        for (DownloadResult r : history) {
            // Returns the newest match because the deque is iterated from its head.
            if (r.jobId().equals(jobId)) return r;
        }
        return null;
    }

    /** Return the full history as pretty-printed JSON. */
    public synchronized String exportJson() {
        return gson.toJson(new ArrayList<>(history));
    }

    // ---------------------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------------------

    private void addResultInternal(DownloadResult result) {
        // Newest goes to the head and trimming takes from the tail; e.g. with limit 3, [C, B, A]
        // plus D becomes [D, C, B].
        history.addFirst(result);
        while (history.size() > limit) history.removeLast();
    }

    // ---------------------------------------------------------------------------
    // Gson adapters
    // ---------------------------------------------------------------------------

    private static final class InstantAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {
        @Override public JsonElement serialize(Instant src, Type t, JsonSerializationContext ctx) {
            // ISO-8601 text, which Instant.parse reads back without loss.
            return new JsonPrimitive(src.toString());
        }
        @Override public Instant deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            return Instant.parse(json.getAsString());
        }
    }

    private static final class PathAdapter implements JsonSerializer<Path>, JsonDeserializer<Path> {
        @Override public JsonElement serialize(Path src, Type t, JsonSerializationContext ctx) {
            // Null paths are written as JSON null and read back as null.
            return src == null ? JsonNull.INSTANCE : new JsonPrimitive(src.toString());
        }
        @Override public Path deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            if (json.isJsonNull()) return null;
            return Path.of(json.getAsString());
        }
    }

    private static final class EnumAdapter<E extends Enum<E>> implements JsonSerializer<E>, JsonDeserializer<E> {
        private final Class<E> type;
        EnumAdapter(Class<E> type) { this.type = type; }
        @Override public JsonElement serialize(E src, Type t, JsonSerializationContext ctx) {
            return new JsonPrimitive(src.name());
        }
        @Override public E deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            // An unknown constant name throws IllegalArgumentException; during load that is caught
            // per entry, so only that entry is skipped.
            return Enum.valueOf(type, json.getAsString());
        }
    }
}
