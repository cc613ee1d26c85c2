/*
 * Stand-in of the Paper server (stubs/): a player joined from the console. What the player is sent
 * is printed; an op holds every permission whose plugin.yml default is op.
 */
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private volatile Inventory open;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.op = op;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }

    @Override
    public void sendMessage(Component message) { server.print(name, message); }

    @Override
    public boolean hasPermission(String permission) {
        // Only the exact strings true, false and not op are told apart; Bukkit ignores case and
        // accepts aliases such as notop or !op, which fall to the op rule here.
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
    }

    @Override
    public void closeInventory() {
        if (open == null) return;
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this));
    }

    Inventory getOpenInventory() { return open; }
}
