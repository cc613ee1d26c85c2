package com.fenbelia.input;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.model.InputSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Chat prompts: the player's next chat line answers the open prompt instead of
 * reaching other players. A cancel word ends the prompt; an unanswered prompt
 * expires after input-session-timeout-seconds.
 */
public final class InputSessionManager implements Listener {

    private final FenbeLiaPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    private final Map<UUID, InputSession> sessions = new ConcurrentHashMap<>();
    private BukkitTask timeoutTask;

    public InputSessionManager(FenbeLiaPlugin plugin) { this.plugin = plugin; }

    /**
     * Closes the player's menu, shows the prompt and waits for the answer;
     * the callback runs on the main thread with the typed text.
     */
    public void beginSession(Player player, String prompt, String guiId, Consumer<String> callback) {
        long expiresAt = System.currentTimeMillis()
                + plugin.getConfigManager().getInputSessionTimeoutSeconds() * 1000L;
        player.closeInventory();
        sessions.put(player.getUniqueId(), new InputSession(player.getUniqueId(), prompt, guiId, expiresAt, callback));
        player.sendMessage(mm.deserialize(prompt));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        InputSession session = sessions.get(player.getUniqueId());
        if (session == null || session.isExpired() || !sessions.remove(player.getUniqueId(), session)) return;

        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (InputSession.isCancelKeyword(text)) {
            player.sendMessage(plugin.getMessages().getMsg("input-cancelled"));
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> session.callback().accept(text));
    }

    /** Every second, ends the expired prompts with a message. */
    public void startTimeoutTask() {
        stopTimeoutTask();
        timeoutTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () ->
                sessions.forEach((uuid, session) -> {
                    if (!session.isExpired() || !sessions.remove(uuid, session)) return;
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null) player.sendMessage(plugin.getMessages().getMsg("input-timeout"));
                }), 20L, 20L);
    }

    public void stopTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        sessions.clear();
    }
}
