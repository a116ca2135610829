/*
 * Turns clicks in the plugin's menu inventories into team actions, chosen by slot number. Any
 * click or drag while the top inventory belongs to a GUIHolder is cancelled, so items can't be
 * moved in or out. A click inside the menu itself is routed by the holder's type to a handler.
 * That handler opens another menu, runs a /team command as the player, or closes the menu with a
 * hint. The invite and member handlers rebuild their lists from current team data and map the slot
 * back to a list index, so they rely on the menus drawing items in that same order. A shared
 * per-player timestamp map limits the click sound and is cleared when the player quits.
 */
package org.brisator.aceteams.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.gui.GUIHolder;
import org.brisaTor.aceTeams.model.TeamRank;

public class GuiListener implements Listener {

    private final AceTeams plugin;
    /**
     * Last time a click sound played for each player, in milliseconds since the epoch; used only
     * by playClickSound.
     */
    private final Map<UUID, Long> lastClickTimes = new ConcurrentHashMap<>();

    public GuiListener(AceTeams plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are handled; other clickers leave the event untouched.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory clickedInventory = event.getClickedInventory();
        // Null when the click lands outside any inventory window, such as outside the menu border.
        if (clickedInventory == null) return;

        // Check if the top inventory is our GUI (to prevent taking items from it)
        if (event.getInventory().getHolder() instanceof GUIHolder) {
            // Decided by the top inventory, not the clicked one, so a shift-click in the player's
            // own inventory is blocked too. That click is still not routed below, because the
            // clicked inventory is not a GUIHolder.
            event.setCancelled(true);
        }

        // Check if the clicked inventory itself is our GUI
        if (clickedInventory.getHolder() instanceof GUIHolder holder) {
            // The slot is relative to the clicked inventory, which here is the menu, so it matches
            // the slot numbers the handlers test.
            int slot = event.getSlot();
            ItemStack clicked = event.getCurrentItem();
            // Empty slots do nothing and play no sound, though the click was already cancelled
            // above.
            if (clicked == null || clicked.getType() == Material.AIR) return;

            // Prevent filler clicks
            if (clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            // Play sound
            playClickSound(player);

            // Passed only to the invites handler, which uses left and right clicks for different
            // actions.
            ClickType clickType = event.getClick();

            // A holder type not listed here does nothing beyond the cancellation.
            switch (holder.getType()) {
                case NO_TEAM -> handleNoTeamClick(player, slot);
                case INVITES -> handleInvitesClick(player, slot, clickType);
                case DASHBOARD -> handleDashboardClick(player, slot);
                case MEMBERS -> handleMembersClick(player, slot);
                case MEMBER_ACTION -> handleMemberActionClick(player, slot, holder);
                case CONFIRM_DISBAND -> handleConfirmDisbandClick(player, slot);
                case CONFIRM_LEAVE -> handleConfirmLeaveClick(player, slot);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof GUIHolder) {
            event.setCancelled(true);
        }
    }

    private void handleNoTeamClick(Player player, int slot) {
        // The button only closes the menu and tells the player which command to type; no team is
        // created here.
        if (slot == 11) { // Create Team
            player.closeInventory();
            player.sendMessage(plugin.getPluginConfig().getMessage("prefix").append(MiniMessage.miniMessage().deserialize("<green>Please use <yellow>/team create <name></yellow> to create your team!</green>")));
        } else if (slot == 15) { // View Invites
            plugin.getGuiManager().openInvitesMenu(player);
        }
    }

    private void handleInvitesClick(Player player, int slot, ClickType clickType) {
        if (slot == 22) { // Back Button
            plugin.getGuiManager().openNoTeamMenu(player);
            return;
        }

        // Check if clicked on an invite
        if (slot >= 9 && slot <= 17) {
            // Teams with a pending invite for this player are collected in the iteration order of
            // getTeams().values(). For example, slot 11 gives index 2, the third invited team.
            List<Team> invitedTeams = new ArrayList<>();
            for (Team team : plugin.getTeamManager().getTeams().values()) {
                if (plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId()) != null) {
                    invitedTeams.add(team);
                }
            }

            int index = slot - 9;
            if (index >= 0 && index < invitedTeams.size()) {
                Team team = invitedTeams.get(index);
                if (clickType.isLeftClick()) {
                    // Running the command as the player sends it through the normal command path,
                    // so that command's own checks apply.
                    player.performCommand("team accept " + team.getName());
                    player.closeInventory();
                } else if (clickType.isRightClick()) {
                    player.performCommand("team deny " + team.getName());
                    // After a deny the menu is reopened so the list and slot positions match the
                    // remaining invites.
                    plugin.getGuiManager().openInvitesMenu(player);
                }
            }
        }
    }

    private void handleDashboardClick(Player player, int slot) {
        switch (slot) {
            case 12 -> plugin.getGuiManager().openMembersMenu(player); // Members
            case 13 -> {
                player.performCommand("team friendlyfire");
                // The menu is only refreshed when friendly fire is not forced by config; otherwise
                // it stays open as it is.
                if (!plugin.getPluginConfig().isFriendlyFireForced()) {
                    plugin.getGuiManager().openDashboard(player); // Refresh
                }
            }
            case 14 -> {
                player.closeInventory();
                player.sendMessage(plugin.getPluginConfig().getMessage("prefix").append(MiniMessage.miniMessage().deserialize("<green>Please use <yellow>/team tag <tag></yellow> to change your team tag.</green>")));
            } // Tag
            case 16 -> { // Toggle team chat
                plugin.getTeamManager().toggleTeamChat(player);
                plugin.getGuiManager().openDashboard(player);
            }
            case 21 -> plugin.getGuiManager().openConfirmLeaveMenu(player);
            case 22 -> {
                // The vault button does nothing when the setting is false or absent.
                if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
                    player.performCommand("team vault");
                }
            }
            case 23 -> { // Disband (leader only)
                Team team = plugin.getTeamManager().getPlayerTeam(player);
                if (team != null) {
                    Member m = team.getMember(player.getUniqueId());
                    // Only the LEADER rank reaches the confirm menu. A player with no team gets no
                    // message at all.
                    if (m != null && m.getRank() == TeamRank.LEADER) {
                        plugin.getGuiManager().openConfirmDisbandMenu(player);
                    } else {
                        player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
                    }
                }
            }
        }
    }

    private void handleMembersClick(Player player, int slot) {
        if (slot == 40) { // Back
            plugin.getGuiManager().openDashboard(player);
            return;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) return;

        // Members are sorted by rank level, highest first; ties keep the order of getMembers()
        // because the sort is stable.
        List<Member> members = team.getMembers().stream()
                .sorted((a, b) -> Integer.compare(b.getRank().getLevel(), a.getRank().getLevel()))
                .collect(Collectors.toList());

        // Member heads fill a 7-by-3 grid at rows 1 to 3 and columns 1 to 7, which is 21 slots.
        // For example, slot 20 gives row 2, column 2, so index 8.
        int row = slot / 9;
        int col = slot % 9;
        if (row < 1 || row > 3 || col < 1 || col > 7) return;

        int index = (row - 1) * 7 + (col - 1);
        if (index >= 0 && index < members.size()) {
            Member target = members.get(index);
            Member me = team.getMember(player.getUniqueId());
            
            // The actor must be CO_LEADER or above, must not pick themselves, and must rank
            // strictly higher than the target.
            if (me != null && me.getRank().isAtLeast(TeamRank.CO_LEADER) && 
                !target.getPlayerId().equals(player.getUniqueId()) &&
                me.getRank().getLevel() > target.getRank().getLevel()) {
                plugin.getGuiManager().openMemberActionMenu(player, target);
            }
        }
    }

    private void handleMemberActionClick(Player player, int slot, GUIHolder holder) {
        // The target is read from data stored on the holder; without it, every slot, including
        // back, is ignored.
        Member target = holder.getData("target");
        if (target == null) return;

        if (slot == 22) {
            plugin.getGuiManager().openMembersMenu(player);
            return;
        }

        // Each action runs the matching command with the target's name, then reopens the members
        // menu so it shows the result.
        switch (slot) {
            case 10 -> { // Promote
                player.performCommand("team promote " + target.getName());
                plugin.getGuiManager().openMembersMenu(player);
            }
            case 12 -> { // Demote
                player.performCommand("team demote " + target.getName());
                plugin.getGuiManager().openMembersMenu(player);
            }
            case 14 -> { // Kick
                player.performCommand("team kick " + target.getName());
                plugin.getGuiManager().openMembersMenu(player);
            }
            case 16 -> { // Transfer
                player.performCommand("team transfer " + target.getName());
                plugin.getGuiManager().openMembersMenu(player);
            }
        }
    }

    private void handleConfirmDisbandClick(Player player, int slot) {
        if (slot == 11) { // Confirm
            // The command runs before closing, so its messages reach the player either way.
            player.performCommand("team disband");
            player.closeInventory();
        } else if (slot == 15) { // Cancel
            plugin.getGuiManager().openDashboard(player);
        }
    }

    private void handleConfirmLeaveClick(Player player, int slot) {
        if (slot == 11) { // Confirm
            player.performCommand("team leave");
            player.closeInventory();
        } else if (slot == 15) { // Cancel
            plugin.getGuiManager().openDashboard(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry stops the map from growing with players who have left.
        lastClickTimes.remove(event.getPlayer().getUniqueId());
    }

    private void playClickSound(Player player) {
        long now = System.currentTimeMillis();
        long lastTime = lastClickTimes.getOrDefault(player.getUniqueId(), 0L);
        // For example, a click at 1000 ms plays and is stored, one at 1150 ms is silent and leaves
        // 1000 stored, and one at 1200 ms plays. A player's first click compares against 0 and
        // always plays.
        if (now - lastTime >= 200) { // Play sound only every 200ms
            lastClickTimes.put(player.getUniqueId(), now);
            player.playSound(player.getLocation(), Sound.BLOCK_TUFF_BREAK, 1.0f, 1.0f);
        }
    }
}
