package org.brisaTor.aceTeams.listener;

import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.brisaTor.aceTeams.AceTeams;
import org.brisator.aceteams.core.Team;

/**
 * Listens for Team Vault activity and logs who puts items into or takes items
 * out of the shared vault to the database.
 */
public class VaultListener implements Listener {

    private final AceTeams plugin;

    public VaultListener(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * Scans every team on each vault event and matches by inventory equality, so cost grows with
     * team count.
     */
    private Team findTeamByVault(Inventory inv) {
        for (Team t : plugin.getTeamManager().getTeams().values()) {
            if (t.getVault() != null && t.getVault().equals(inv)) {
                return t;
            }
        }
        return null;
    }

    // Used to match the vault inventory view titles
    private boolean isVaultView(String title) {
        // This is only a title prefilter: any view ending in " Vault" passes. The team lookup by
        // inventory is what confirms it is a real team vault.
        return title.endsWith(" Vault");
    }

    /**
     * When a vault inventory is closed, saves the team to the database.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Saves the whole team on every vault close, whether or not anything changed.
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (isVaultView(title)) {
            Team team = findTeamByVault(event.getInventory());
            if (team != null) {
                plugin.getDatabaseManager().saveTeamAsync(team);
            }
        }
    }

    /**
     * Tracks who adds items to or removes items from the vault.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!isVaultView(title)) return;

        Team team = findTeamByVault(event.getInventory());
        if (team == null) return;

        // Casts straight to Player, so it assumes every clicker is a Player.
        Player player = (Player) event.getWhoClicked();

        InventoryAction action = event.getAction();
        ClickType clickType = event.getClick();

        // Disallow dropping items while the vault is open
        if (clickType == ClickType.DROP || clickType == ClickType.CONTROL_DROP) {
            event.setCancelled(true);
            return;
        }

        // Double-click collecting pulls stacks from both inventories and can't be tracked, so block it
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }
        
        // Hotbar number-key and offhand swaps aren't tracked, so block them
        if (clickType == ClickType.NUMBER_KEY || clickType == ClickType.SWAP_OFFHAND) {
            event.setCancelled(true);
            return;
        }

        // Decides which side the click landed on: a vault slot means a take or a swap, and the
        // player's own inventory can only put in via shift-click.
        boolean isVaultSlot = event.getClickedInventory() != null && event.getClickedInventory().equals(team.getVault());
        boolean isShift = event.isShiftClick();
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();

        if (isVaultSlot) {
            // Taking from vault: all, or the larger half on a right-click
            if (action == InventoryAction.PICKUP_ALL || action == InventoryAction.PICKUP_HALF
                    || action == InventoryAction.SWAP_WITH_CURSOR || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                // PICKUP_HALF takes the larger half, so a stack of 5 yields 3.
                int taken = action == InventoryAction.PICKUP_HALF ? (current.getAmount() + 1) / 2 : current.getAmount();
                logAction(team, player.getName(), "TAKE", new ItemStack(current.getType(), taken));
            }
            
            // Putting from cursor into vault: all, what fits on the stack, or one on a right-click
            if (action == InventoryAction.PLACE_ALL || action == InventoryAction.PLACE_SOME
                    || action == InventoryAction.PLACE_ONE || action == InventoryAction.SWAP_WITH_CURSOR) {
                // PLACE_SOME fills the stack to its max: max 64 with 60 present puts 4. PLACE_ALL
                // counts the whole cursor. SWAP_WITH_CURSOR also matched above, so one swap logs
                // both a TAKE and a PUT.
                int put = action == InventoryAction.PLACE_ONE ? 1 : action == InventoryAction.PLACE_SOME
                        ? current.getMaxStackSize() - current.getAmount() : cursor.getAmount();
                logAction(team, player.getName(), "PUT", new ItemStack(cursor.getType(), put));
            }
        } else {
            // The whole clicked stack is logged as PUT.
            if (isShift && current != null && current.getType() != Material.AIR) {
                // Shift-click moves the player's own item into the vault
                logAction(team, player.getName(), "PUT", current);
            }
        }
    }

    /**
     * Drags can place items in the vault.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!isVaultView(title)) return;

        Team team = findTeamByVault(event.getInventory());
        if (team == null) return;

        Player player = (Player) event.getWhoClicked();
        
        boolean affectsVault = false;
        int placed = 0;
        // Raw slots below the vault size belong to the top (vault) inventory. Higher raw slots are
        // the player's inventory and are ignored.
        for (int slot : event.getRawSlots()) {
            // The vault slots are the first raw slots of the view
            if (slot < team.getVault().getSize()) {
                affectsVault = true;
                ItemStack before = team.getVault().getItem(slot);
                // Counts only the increase per slot: a slot going from 10 to 13 adds 3.
                placed += event.getNewItems().get(slot).getAmount() - (before == null ? 0 : before.getAmount());
            }
        }

        if (affectsVault) {
            // It dragged this many items from the cursor into the vault.
            logAction(team, player.getName(), "PUT (Drag)", new ItemStack(event.getOldCursor().getType(), placed));
        }
    }

    private void logAction(Team team, String playerName, String action, ItemStack item) {
        // Null or AIR items are skipped, so empty slots and empty cursors never produce log rows.
        if (item == null || item.getType() == Material.AIR) return;
        
        // Stored as amount then material name, for example "3x DIAMOND".
        String itemStr = item.getAmount() + "x " + item.getType().name();
        plugin.getDatabaseManager().logVaultAction(team.getId(), playerName, action, itemStr);
    }
}
