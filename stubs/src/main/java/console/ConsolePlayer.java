// Stand-in for a Paper server's player: an offline-mode UUID, permissions, an inventory of 36 slots, the item on
// the cursor and the open view. What the player is sent is printed as "[to NAME] plain text".
package console;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

class ConsolePlayer implements Player {
    private final Console server;
    private final String name;
    private final UUID id;
    private final boolean op;
    final Set<String> permissions = new HashSet<>();
    final ConsoleInventory inventory = new ConsoleInventory(null, 36, Component.text("Inventory"));
    private final InventoryView ownView;
    private InventoryView view;
    ItemStack cursor;
    Player killer;

    ConsolePlayer(Console server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.op = op;
        this.ownView = new InventoryView(this, new ConsoleInventory(null, 5, Component.text("Crafting")), inventory,
                Component.text("Crafting"));
        this.view = ownView;
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public Location getLocation() {
        // Each call gives a new default Location, unlike Paper, which reports where the player
        // actually is.
        return new Location();
    }

    @Override
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + Console.plain(message));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The stand-in has no sound device.
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(this, inventory, this.inventory, ((ConsoleInventory) inventory).title);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == ownView) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = ownView;
        if (cursor != null) {
            // Whatever does not fit stays on the cursor here, whereas the vanilla server drops it
            // by the player.
            cursor = ConsoleInventory.add(inventory, cursor);
        }
    }
}
