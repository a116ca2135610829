/*
 * Watches inventory events on team vaults. It cancels clicks that move items in ways it cannot
 * track, logs each item taken or put to the database, and batches vault saves. Each click, drag
 * and close handler first requires the view title to end in " Vault", then identifies the team by
 * comparing the inventory with every cached team vault. Changed teams are collected in
 * pendingSaves and written together by one task on the next tick, or at once by closeOpenVaults.
 */
package org.brisator.aceteams.core;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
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
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.brisaTor.aceTeams.AceTeams;

public class VaultListener implements Listener {
    private final AceTeams plugin;
    /**
     * Ids of teams whose vault changed but has not been written yet. Being a set, repeated changes
     * to one vault in a tick save it only once.
     */
    private final Set<UUID> pendingSaves = ConcurrentHashMap.newKeySet();
    /**
     * True while a flush task is queued; the flush resets it so that later changes queue a new
     * one.
     */
    private boolean saveScheduled = false;

    public VaultListener(AceTeams plugin) {
        this.plugin = plugin;
    }

    private boolean isVaultTitle(String title) {
        return title.endsWith(" Vault");
    }

    private void scheduleSave(Team team) {
        if (team == null)
            return;
        pendingSaves.add(team.getId());

        // Batch all saves requested in this tick into a single task
        if (!saveScheduled) {
            saveScheduled = true;
            Bukkit.getScheduler().runTask(plugin, this::flushPendingSaves);
        }
    }

    private void flushPendingSaves() {
        saveScheduled = false;
        if (pendingSaves.isEmpty())
            return;

        for (UUID teamId : pendingSaves) {
            // Teams disbanded since the save was requested no longer resolve and are skipped.
            Team team = plugin.getTeamManager().getTeamById(teamId);
            if (team != null && team.getVault() != null) {
                plugin.getDatabaseManager().saveTeam(team);
            }
        }
        pendingSaves.clear();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Titles are compared as plain text, so colours or formatting in the title do not affect
        // the suffix check.
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!isVaultTitle(title))
            return;

        // Saves on every vault close, even if nothing changed.
        Team team = findTeamByInventory(event.getInventory());
        if (team != null) {
            scheduleSave(team);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!isVaultTitle(title))
            return;

        Team team = findTeamByInventory(event.getInventory());
        if (team == null)
            return;

        Player player = (Player) event.getWhoClicked();

        InventoryAction action = event.getAction();
        ClickType clickType = event.getClick();

        // Drop keys, double-click collecting, number-key swaps and off-hand swaps are cancelled
        // wherever the click lands while a vault is open, and none of them reach the logging
        // below.
        if (clickType == ClickType.DROP || clickType == ClickType.CONTROL_DROP) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        if (clickType == ClickType.NUMBER_KEY || clickType == ClickType.SWAP_OFFHAND) {
            event.setCancelled(true);
            return;
        }

        // Tells vault slots from the player's own inventory by comparing the clicked inventory
        // with the team's vault.
        boolean clickedInVault = event.getClickedInventory() != null &&
                event.getClickedInventory().equals(team.getVault());

        boolean isShiftClick = event.isShiftClick();
        ItemStack cursor = event.getCursor();
        ItemStack currentItem = event.getCurrentItem();

        if (clickedInVault) {
            if (action == InventoryAction.PICKUP_ALL || action == InventoryAction.PICKUP_HALF
                    || action == InventoryAction.SWAP_WITH_CURSOR || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                // A half pickup takes the larger half, so 5 items gives (5 + 1) / 2 = 3; other
                // pickups take the whole stack. A swap with the cursor is logged as both a take
                // and a put.
                int taken = action == InventoryAction.PICKUP_HALF ? (currentItem.getAmount() + 1) / 2 : currentItem.getAmount();
                logItemTransfer(team, player.getName(), "TAKE", new ItemStack(currentItem.getType(), taken));
            }
            if (action == InventoryAction.PLACE_ALL || action == InventoryAction.PLACE_SOME
                    || action == InventoryAction.PLACE_ONE || action == InventoryAction.SWAP_WITH_CURSOR) {
                // PLACE_SOME logs the room left in the slot (max 64 with 40 present gives 24),
                // PLACE_ONE logs 1, and other places log the whole cursor amount.
                int put = action == InventoryAction.PLACE_ONE ? 1 : action == InventoryAction.PLACE_SOME
                        ? currentItem.getMaxStackSize() - currentItem.getAmount() : cursor.getAmount();
                logItemTransfer(team, player.getName(), "PUT", new ItemStack(cursor.getType(), put));
            }
        } else {
            // Outside the vault, only shift-clicks are logged, as those move the clicked stack
            // into the open vault.
            if (isShiftClick && currentItem != null && currentItem.getType() != Material.AIR) {
                logItemTransfer(team, player.getName(), "PUT", currentItem);
            }
        }

        // A save is scheduled for every click that reaches here, whether or not an item moved.
        scheduleSave(team);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!isVaultTitle(title))
            return;

        Team team = findTeamByInventory(event.getInventory());
        if (team == null)
            return;

        Player player = (Player) event.getWhoClicked();

        // Raw slots below the vault size belong to the vault (top) inventory
        boolean affectsVault = false;
        int placed = 0;
        for (Integer slot : event.getRawSlots()) {
            if (slot < team.getVault().getSize()) {
                affectsVault = true;
                ItemStack before = team.getVault().getItem(slot);
                // Counts only the increase per vault slot; a slot going from 10 to 26 adds 16.
                placed += event.getNewItems().get(slot).getAmount() - (before == null ? 0 : before.getAmount());
            }
        }

        // Drags that touch only the player's own slots are neither logged nor saved.
        if (affectsVault) {
            logItemTransfer(team, player.getName(), "PUT (Drag)", new ItemStack(event.getOldCursor().getType(), placed));
            scheduleSave(team);
        }
    }

    /**
     * Closes every vault view, then writes pending saves immediately instead of waiting for the
     * next tick.
     */
    public void closeOpenVaults() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory open = player.getOpenInventory().getTopInventory();
            if (findTeamByInventory(open) != null) {
                player.closeInventory();
            }
        }
        flushPendingSaves();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Checks the top inventory of whatever view the player has open when quitting.
        Inventory open = player.getOpenInventory().getTopInventory();
        Team team = findTeamByInventory(open);
        if (team != null) {
            scheduleSave(team);
        }
    }

    /**
     * Linear scan using equals against each team's vault; returns null for any inventory that is
     * not a team vault.
     */
    private Team findTeamByInventory(Inventory inventory) {
        if (inventory == null)
            return null;
        Map<UUID, Team> teams = plugin.getTeamManager().getTeams();
        for (Team team : teams.values()) {
            if (team.getVault() != null && team.getVault().equals(inventory)) {
                return team;
            }
        }
        return null;
    }

    private void logItemTransfer(Team team, String playerName, String type, ItemStack item) {
        if (item == null || item.getType() == Material.AIR)
            return;
        // Logged as count and material name, for example "3x DIAMOND"; no other item data is
        // recorded.
        String itemInfo = item.getAmount() + "x " + item.getType().name();
        plugin.getDatabaseManager().logVaultAction(team.getId(), playerName, type, itemInfo);
    }
}
