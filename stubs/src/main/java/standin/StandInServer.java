/*
 * Stand-in of the Paper server (stubs/). Run in a server folder, it loads each plugins/*.jar
 * (plugin.yml, main class, data folder plugins/NAME, onEnable), then reads console lines:
 *   join NAME [op]         a player joins; the lines after it act as the player who joined last
 *   /CMD ARGS              that player runs a command; "console CMD ARGS" runs it from the console
 *   click SLOT [TYPE]      a click in the open menu: LEFT (the default), RIGHT, SHIFT_LEFT, SHIFT_RIGHT
 *   close                  closes the open menu
 *   inv                    prints the open menu's title and its named slots with their lore
 *   tab /CMD ARGS          prints the command's tab completions
 *   stop (or end of input) onDisable, then exit; any other line is said in chat by the player
 * What a player or the console is sent is printed as plain text behind the receiver's name.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    private final Path root;
    private final PrintStream out;
    private final Logger log;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread, asyncThreads);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { print("Console", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private volatile StandInPlayer current;

    /** A server running in {@code root} that prints all it shows to {@code out}. */
    public StandInServer(Path root, PrintStream out) {
        this.root = root.toAbsolutePath().normalize();
        this.out = out;
        this.log = logger("");
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(""), System.out);
        server.loadPlugins();
        server.enablePlugins();
        server.log.info("Done. Type a console line; stop to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) server.line(line);
        server.stop();
        System.exit(0);
    }

    // ── Plug-ins ──────────────────────────────────────────────────────────────

    /** Loads every plugins/*.jar, as Paper does at start. */
    public void loadPlugins() throws IOException {
        Path dir = Files.createDirectories(root.resolve("plugins"));
        try (Stream<Path> jars = Files.list(dir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    load(jar);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not load " + jar, e);
                }
            }
        }
    }

    /** Loads one plug-in from a jar or a classes folder holding its plugin.yml. */
    public JavaPlugin load(Path location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toUri().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(location + " holds no plugin.yml");
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        log.info("Loading " + description.getName() + " v" + description.getVersion());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, root.resolve("plugins").resolve(description.getName()).toFile(),
                logger("[" + description.getName() + "] "));
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> s = settings == null ? Map.of() : settings;
            // Only usage and aliases are read from a command's settings: a permission given there
            // is never checked, whereas Bukkit refuses a sender lacking it before the executor
            // runs.
            PluginCommand command = new PluginCommand((String) s.get("usage"), plugin);
            // A later jar overwrites an earlier one on a shared name or alias, and no
            // plugin:command form is added; Bukkit keeps the first plug-in's label and registers
            // the prefixed form too.
            commands.put(name.toLowerCase(), command);
            if (s.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> commands.put(a.toString().toLowerCase(), command));
        });
        description.getPermissions().forEach((name, settings) -> permissionDefaults.put(name,
                settings == null ? "op" : String.valueOf(settings.getOrDefault("default", "op"))));
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            onMain(() -> {
                log.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                plugin.onEnable();
            });
        }
    }

    /** onDisable of every plug-in, then the server's threads end. */
    public void stop() {
        for (JavaPlugin plugin : plugins.reversed()) {
            onMain(() -> {
                log.info("Disabling " + plugin.getName());
                plugin.onDisable();
            });
        }
        mainThread.shutdownNow();
        asyncThreads.shutdownNow();
    }

    // ── Console lines ─────────────────────────────────────────────────────────

    /** Acts out one console line; it returns once the main thread has run it. */
    public void line(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).strip();
        switch (word) {
            case "join" -> onMain(() -> join(rest));
            case "console" -> onMain(() -> dispatch(console, rest));
            case "click" -> onMain(() -> withPlayer(p -> click(p, rest)));
            case "close" -> onMain(() -> withPlayer(HumanEntity::closeInventory));
            case "inv" -> onMain(() -> withPlayer(this::printMenu));
            case "tab" -> onMain(() -> tab(raw.stripLeading().substring(3).stripLeading()));
            default -> {
                // No PlayerCommandPreprocessEvent is fired before the command runs, unlike Paper,
                // so listeners cannot see or cancel a typed command.
                if (line.startsWith("/")) onMain(() -> withPlayer(p -> dispatch(p, line.substring(1))));
                else withPlayer(p -> chat(p, line));
            }
        }
    }

    private void join(String rest) {
        String[] words = rest.split(" ");
        if (words[0].isBlank()) throw new IllegalArgumentException("Usage: join NAME [op]");
        // Joining a name again replaces the player with the same id, fires no quit event and
        // leaves the old object reporting isOnline false; Paper would kick the earlier connection.
        StandInPlayer player = new StandInPlayer(this, words[0], words.length > 1 && words[1].equalsIgnoreCase("op"));
        players.put(player.getUniqueId(), player);
        current = player;
        log.info(player.getName() + " joined the game" + (player.isOp() ? " (op)" : ""));
        // Paper also broadcasts the event's join message to players; here the join is only logged.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    private void tab(String commandLine) {
        if (!commandLine.startsWith("/")) throw new IllegalArgumentException("Usage: tab /COMMAND ARGS");
        String[] words = commandLine.substring(1).split(" ", -1);
        String label = words[0].toLowerCase();
        List<String> completions;
        if (words.length == 1) {
            completions = commands.keySet().stream().filter(c -> c.startsWith(label)).sorted().toList();
        } else {
            PluginCommand command = commands.get(label);
            CommandSender sender = current != null ? current : console;
            completions = command == null ? List.of()
                    : command.tabComplete(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
        out.println("[tab] " + String.join(", ", completions));
    }

    private void click(StandInPlayer player, String rest) {
        String[] words = rest.split(" ");
        int slot = Integer.parseInt(words[0]);
        ClickType type = words.length > 1 ? ClickType.valueOf(words[1].toUpperCase()) : ClickType.LEFT;
        Inventory menu = player.getOpenInventory();
        if (menu == null) {
            log.info(player.getName() + " has no menu open");
            return;
        }
        // Any slot outside 0 to size-1 counts as outside the menu; in Paper the slots right after
        // the menu's belong to the player's own inventory, and only -999 is outside.
        pluginManager.callEvent(new InventoryClickEvent(player,
                slot >= 0 && slot < menu.getSize() ? menu : null, slot, type));
    }

    private void printMenu(StandInPlayer player) {
        Inventory menu = player.getOpenInventory();
        if (menu == null) {
            log.info(player.getName() + " has no menu open");
            return;
        }
        out.println("[" + player.getName() + " menu] " + plain(menu.title()));
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null || meta.displayName() == null || plain(meta.displayName()).isBlank()) continue;
            out.println("  " + slot + ": " + plain(meta.displayName()));
            if (meta.lore() == null) continue;
            for (Component lore : meta.lore()) {
                if (!plain(lore).isBlank()) out.println("      " + plain(lore));
            }
        }
    }

    /** Chat is fired off the main thread, as Paper does; a cancelled line reaches no one. */
    private void chat(StandInPlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // Edits a handler makes to the event's message, renderer or viewers are ignored: the typed
        // text goes to every player, while Paper renders event.message() for each viewer, the
        // console included.
        Component line = Component.text("<" + player.getName() + "> " + text);
        players.values().forEach(p -> p.sendMessage(line));
    }

    private void withPlayer(Consumer<StandInPlayer> action) {
        StandInPlayer player = current;
        if (player == null) log.warning("No player has joined: type join NAME first");
        else action.accept(player);
    }

    private void onMain(Runnable action) {
        try {
            mainThread.submit(action).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IllegalArgumentException bad) log.warning(bad.getMessage());
            else log.log(Level.SEVERE, "Error on the main thread", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ── Output ────────────────────────────────────────────────────────────────

    void print(String receiver, Component message) {
        out.println("[" + receiver + "] " + plain(message));
    }

    String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();
            @Override public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + prefix + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
        return logger;
    }

    // ── Server ────────────────────────────────────────────────────────────────

    @Override public java.io.File getWorldContainer() { return root.toFile(); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    /**
     * A snapshot taken at the call; Paper returns a read-only view that follows later joins and
     * quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
}
