// Stand-in for a Paper server with a text console: loads the plugin of plugin.yml on the class path, enables it,
// then plays players' actions read line by line (see the README), and disables it on "stop" or end of input.
// After each line it runs the main-thread tasks and waits for the async work that the line started.
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Console implements Server {
    private final File serverFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleScheduler scheduler = new ConsoleScheduler();
    private final Map<UUID, ConsolePlayer> players = new LinkedHashMap<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[to CONSOLE] " + plain(message));
        }
    };
    private JavaPlugin plugin;

    public Console(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            console.run(line);
        }
        console.stop();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Loads and enables the plugin that plugin.yml on the class path names. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        pluginManager.addPlugin(new PlaceholderAPIPlugin());
        try (InputStream yml = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (yml == null) {
                print("No plugin.yml on the class path: the server runs without a plugin.");
                return;
            }
            PluginDescriptionFile description = new PluginDescriptionFile(yml);
            // A real server loads plugin jars from its plugins folder, but this stub takes the one
            // plugin that plugin.yml names from the class path and gives it plugins/<name> under
            // the server folder as its data folder.
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(serverFolder, "plugins/" + description.getName()));
        }
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
        scheduler.settle();
    }

    /** Disables the plugin and ends the server's threads. */
    public void stop() throws InterruptedException {
        if (plugin != null) {
            plugin.onDisable();
            scheduler.settle();
        }
        scheduler.shutdown();
    }

    /** Plays one console line, then lets the tasks it started run out. */
    public void run(String line) throws InterruptedException {
        try {
            play(line.stripLeading());
        } catch (RuntimeException e) {
            print("error: " + e);
        }
        scheduler.settle();
    }

    /** Plays a line; its trailing spaces stay for "tab", where they make an empty last argument. */
    private void play(String line) {
        String[] words = line.trim().split(" +");
        String rest = line.trim().contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                ConsolePlayer player = new ConsolePlayer(this, words[1], words.length > 2 && words[2].equals("op"));
                synchronized (players) {
                    players.put(player.getUniqueId(), player);
                }
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                ConsolePlayer player = online(words[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.closeInventory();
                synchronized (players) {
                    players.remove(player.getUniqueId());
                }
            }
            case "perm" -> online(words[1]).permissions.add(words[2]);
            case "console" -> dispatch(consoleSender, rest.substring(1));
            case "tab" -> {
                String[] parts = line.substring(line.indexOf('/') + 1).split(" ", -1);
                PluginCommand command = plugin.getCommand(parts[0]);
                List<String> options = command == null ? List.of()
                        : command.tabComplete(online(words[1]), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("[tab] " + String.join(", ", options));
            }
            case "chat" -> {
                ConsolePlayer player = online(words[1]);
                String text = rest.substring(rest.indexOf(' ') + 1);
                AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
                // Paper fires this event off the main thread, but here it runs on the console's
                // own thread, and the line's scheduled tasks only settle after it returns.
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // The broadcast always sends the typed text to every online player in a fixed
                    // "<name> text" form, so a listener that changes the event's message, renderer
                    // or viewers has no effect here, unlike on a Paper server.
                    getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> " + text)));
                }
            }
            case "kill" -> {
                ConsolePlayer victim = online(words[2]);
                victim.killer = online(words[1]);
                pluginManager.callEvent(new PlayerDeathEvent(victim));
                victim.killer = null;
            }
            case "hit" -> {
                ConsolePlayer attacker = online(words[1]);
                String how = words.length > 3 ? words[3] : "melee";
                Entity damager = switch (how) {
                    case "arrow" -> (Projectile) () -> attacker;
                    case "tnt" -> (TNTPrimed) () -> attacker;
                    default -> attacker;
                };
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, online(words[2]));
                pluginManager.callEvent(event);
                print(event.isCancelled() ? "damage cancelled" : "damage dealt");
            }
            case "give" -> {
                ConsolePlayer player = online(words[1]);
                ItemStack left = ConsoleInventory.add(player.inventory,
                        new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
                if (left != null) {
                    print(left.getAmount() + " did not fit");
                }
            }
            case "click" -> click(online(words[1]), words[2].equals("top"), Integer.parseInt(words[3]),
                    words.length > 4 ? words[4] : "left");
            case "drag" -> drag(online(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "close" -> online(words[1]).closeInventory();
            case "view" -> view(online(words[1]));
            case "papi" -> {
                UUID id = ConsolePlayer.offlineId(words[1]);
                print("[papi] " + PlaceholderAPIPlugin.setPlaceholders(getOfflinePlayer(id), rest.substring(rest.indexOf(' ') + 1)));
            }
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) {
                    print("Unknown console line: " + line);
                } else {
                    online(words[0]).performCommand(rest.substring(1));
                }
            }
        }
    }

    private ConsolePlayer online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (ConsolePlayer) player;
    }

    /** Runs a command line (without its slash) for the sender; false when no plugin command has that name. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        PluginCommand command = plugin == null ? null : plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    private static InventoryAction actionOf(ClickType click, ItemStack current, ItemStack cursor) {
        return switch (click) {
            case SHIFT_LEFT -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY -> InventoryAction.HOTBAR_SWAP;
            case DOUBLE_CLICK -> cursor == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            case DROP, CONTROL_DROP -> current == null ? InventoryAction.NOTHING : InventoryAction.DROP_ONE_SLOT;
            default -> cursor == null
                    ? (current == null ? InventoryAction.NOTHING
                            : click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF)
                    : current != null && current.getType() != cursor.getType() ? InventoryAction.SWAP_WITH_CURSOR
                    : current != null && current.getAmount() >= current.getMaxStackSize() ? InventoryAction.NOTHING
                    : click != ClickType.LEFT ? InventoryAction.PLACE_ONE
                    : current != null && current.getAmount() + cursor.getAmount() > current.getMaxStackSize()
                            ? InventoryAction.PLACE_SOME : InventoryAction.PLACE_ALL;
        };
    }

    private void click(ConsolePlayer player, boolean top, int slot, String how) {
        InventoryView view = player.getOpenInventory();
        Inventory inventory = top ? view.getTopInventory() : view.getBottomInventory();
        ClickType click = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "drop" -> ClickType.DROP;
            case "number" -> ClickType.NUMBER_KEY;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> ClickType.LEFT;
        };
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.cursor;
        InventoryAction action = actionOf(click, current, cursor);
        InventoryClickEvent event = new InventoryClickEvent(view, inventory, slot, click, action, current, cursor);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int amount = current == null ? 0 : current.getAmount();
        switch (action) {
            case PICKUP_ALL, PICKUP_HALF -> {
                int taken = action == InventoryAction.PICKUP_ALL ? amount : (amount + 1) / 2;
                player.cursor = new ItemStack(current.getType(), taken);
                inventory.setItem(slot, new ItemStack(current.getType(), amount - taken));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(),
                        cursor.getMaxStackSize() - amount);
                inventory.setItem(slot, new ItemStack(cursor.getType(), amount + moved));
                player.cursor = moved == cursor.getAmount() ? null : new ItemStack(cursor.getType(), cursor.getAmount() - moved);
            }
            case SWAP_WITH_CURSOR -> {
                inventory.setItem(slot, cursor);
                player.cursor = current;
            }
            case MOVE_TO_OTHER_INVENTORY -> inventory.setItem(slot,
                    ConsoleInventory.add(top ? view.getBottomInventory() : view.getTopInventory(), current));
            // In the game the dropped item is spawned into the world, but here the slot just loses
            // one item.
            case DROP_ONE_SLOT -> inventory.setItem(slot, new ItemStack(current.getType(), amount - 1));
            case HOTBAR_SWAP -> {
                // A number-key click always swaps with hotbar slot 0 here, while in the game the
                // pressed key picks one of the nine hotbar slots.
                inventory.setItem(slot, player.inventory.getItem(0));
                player.inventory.setItem(0, current);
            }
            case COLLECT_TO_CURSOR -> {
                for (Inventory from : List.of(view.getTopInventory(), view.getBottomInventory())) {
                    for (int i = 0; i < from.getSize(); i++) {
                        ItemStack there = from.getItem(i);
                        if (there != null && there.getType() == cursor.getType()) {
                            int moved = Math.min(there.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                            cursor.setAmount(cursor.getAmount() + moved);
                            from.setItem(i, new ItemStack(there.getType(), there.getAmount() - moved));
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    private void drag(ConsolePlayer player, String[] rawSlots) {
        ItemStack cursor = player.cursor;
        if (cursor == null) {
            print("nothing on the cursor");
            return;
        }
        InventoryView view = player.getOpenInventory();
        int topSize = view.getTopInventory().getSize();
        Set<Integer> slots = new LinkedHashSet<>();
        for (String raw : rawSlots) {
            slots.add(Integer.parseInt(raw));
        }
        // Only an even split of the cursor is modelled, so a right-button drag, which in the game
        // places one item in each slot, is not modelled here.
        int each = cursor.getAmount() / slots.size();
        int left = cursor.getAmount();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int raw : slots) {
            Inventory inventory = raw < topSize ? view.getTopInventory() : view.getBottomInventory();
            ItemStack there = inventory.getItem(raw < topSize ? raw : raw - topSize);
            if (there == null || there.getType() == cursor.getType()) {
                int moved = Math.min(each, cursor.getMaxStackSize() - (there == null ? 0 : there.getAmount()));
                newItems.put(raw, new ItemStack(cursor.getType(), moved + (there == null ? 0 : there.getAmount())));
                left -= moved;
            }
        }
        InventoryDragEvent event = new InventoryDragEvent(view, cursor, newItems);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            int raw = entry.getKey();
            Inventory inventory = raw < topSize ? view.getTopInventory() : view.getBottomInventory();
            inventory.setItem(raw < topSize ? raw : raw - topSize, entry.getValue());
        }
        player.cursor = left > 0 ? new ItemStack(cursor.getType(), left) : null;
    }

    private void view(ConsolePlayer player) {
        InventoryView view = player.getOpenInventory();
        print("[view " + player.getName() + "] " + plain(view.title()));
        List<String> lines = new ArrayList<>();
        for (String side : List.of("top", "bottom")) {
            Inventory inventory = side.equals("top") ? view.getTopInventory() : view.getBottomInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && item.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                    Component name = item.getItemMeta().displayName();
                    lines.add("  " + side + " " + slot + ": " + item.getAmount() + "x " + item.getType()
                            + (name == null ? "" : " \"" + plain(name) + "\""));
                }
            }
        }
        if (player.cursor != null) {
            lines.add("  cursor: " + player.cursor.getAmount() + "x " + player.cursor.getType());
        }
        lines.forEach(this::print);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // The result is a snapshot copy, whereas a Paper server returns a read-only view that
            // follows later joins and quits.
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here, while a Paper server also falls back
        // to an online player whose name starts with the given text.
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Location getLocation() {
                return null;
            }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new ConsoleInventory(holder, size, title);
    }
}
