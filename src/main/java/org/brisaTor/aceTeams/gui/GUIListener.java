/*
 * Turns clicks in the plugin's chest menus into team actions. While a GUIHolder menu is the top
 * inventory, every click and drag is cancelled. Clicks inside the menu are then sent, by the
 * holder's menu type, to a handler keyed on slot numbers. Each handler either opens another menu
 * through the GUI manager or runs a /team subcommand as the clicking player. A per-player
 * timestamp map limits how often the click sound plays, and it is cleared when the player quits.
 */
package org.brisaTor.aceTeams.gui;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.brisaTor.aceTeams.AceTeams;
import org.brisator.aceteams.core.Member;
import org.brisator.aceteams.core.Team;
import org.brisaTor.aceTeams.model.TeamRank;

public class GUIListener implements Listener {

    private final AceTeams plugin;
    /**
     * Holds the last time, in epoch milliseconds, that a click sound played for each player UUID.
     * It is read and written by playClickSound and cleared on quit.
     */
    private final java.util.Map<java.util.UUID, Long> soundCooldowns = new java.util.concurrent.ConcurrentHashMap<>();

    public GUIListener(AceTeams plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        Player player = (Player) event.getWhoClicked();
        // The clicked inventory is null when the click lands outside the window, so such clicks
        // are dropped before any cancelling.
        org.bukkit.inventory.Inventory inv = event.getClickedInventory();
        if (inv == null)
            return;

        // Global check to prevent shift-clicking into the GUI
        if (event.getInventory().getHolder() instanceof GUIHolder) {
            // This checks the top inventory, not the clicked one, so clicks in the player's own
            // inventory below a menu are cancelled too. That blocks shift-clicking items into the
            // menu.
            event.setCancelled(true);
        }

        // From here on only clicks inside the menu itself are handled. Clicks in the player's own
        // inventory stop at the cancel above.
        if (!(inv.getHolder() instanceof GUIHolder))
            return;

        GUIHolder holder = (GUIHolder) inv.getHolder();
        int slot = event.getSlot();
        org.bukkit.inventory.ItemStack item = event.getCurrentItem();

        // Empty slots do nothing and play no sound.
        if (item == null || item.getType() == org.bukkit.Material.AIR)
            return;

        // Ignore clicks on the gray background pane
        if (item.getType() == org.bukkit.Material.GRAY_STAINED_GLASS_PANE) {
            return;
        }

        // The sound plays before dispatch for any item click, even on a slot with no action.
        playClickSound(player);

        org.bukkit.event.inventory.ClickType click = event.getClick();

        // There is no default branch, so a menu type not listed here has its click cancelled and
        // nothing else happens.
        switch (holder.getType()) {
            case NO_TEAM:
                handleNoTeamClick(player, slot);
                break;
            case INVITES:
                handleInvitesClick(player, slot, click);
                break;
            case DASHBOARD:
                handleDashboardClick(player, slot);
                break;
            case MEMBERS:
                handleMembersClick(player, slot);
                break;
            case MEMBER_ACTION:
                handleMemberActionClick(player, slot, holder);
                break;
            case CONFIRM_DISBAND:
                handleConfirmDisbandClick(player, slot);
                break;
            case CONFIRM_LEAVE:
                handleConfirmLeaveClick(player, slot);
                break;
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag is cancelled whenever a menu is open, even one that only covers slots in the
        // player's own inventory.
        if (event.getInventory().getHolder() instanceof GUIHolder) {
            event.setCancelled(true);
        }
    }

    private void handleNoTeamClick(Player player, int slot) {
        // Slot 11 only sends the create-command hint and closes the menu. Slot 15 opens the
        // invites list.
        if (slot == 11) {
            player.closeInventory();
            player.sendMessage(plugin.getPluginConfig().getMessage("prefix")
                    .append(MiniMessage.miniMessage().deserialize(
                            "<green>Please use <yellow>/team create <name></yellow> to create your team!</green>")));
        } else if (slot == 15) {
            plugin.getGuiManager().openInvitesMenu(player);
        }
    }

    private void handleInvitesClick(Player player, int slot, org.bukkit.event.inventory.ClickType click) {
        // Slot 22 is the back button to the no-team menu.
        if (slot == 22) {
            plugin.getGuiManager().openNoTeamMenu(player);
            return;
        }

        // Check if slot is within invite items (9-17)
        if (slot >= 9 && slot <= 17) {
            // Find the team associated with this slot.
            // We need to re-fetch the list of teams the player has invites to.
            java.util.List<Team> inviteTeams = new java.util.ArrayList<>();
            // The list of inviting teams is rebuilt by scanning every team for a pending invite to
            // this player. The slot-to-team mapping is right only if this scan yields teams in the
            // same order the menu drew them.
            for (Team t : plugin.getTeamManager().getTeams().values()) {
                org.brisaTor.aceTeams.model.TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(),
                        t.getId());
                if (invite != null) {
                    inviteTeams.add(t);
                }
            }

            // Slots 9 to 17 map to indexes 0 to 8. For example, slot 12 gives index 3, the fourth
            // inviting team. Slots past the end of the list are ignored.
            int index = slot - 9;
            if (index >= 0 && index < inviteTeams.size()) {
                Team team = inviteTeams.get(index);
                // A left click, shift-left included, accepts and closes the menu. A right click
                // denies and reopens the list so the entry disappears. Other click types do
                // nothing.
                if (click.isLeftClick()) {
                    // Accept
                    player.performCommand("team accept " + team.getName());
                    player.closeInventory();
                } else if (click.isRightClick()) {
                    // Deny
                    player.performCommand("team deny " + team.getName());
                    // Refresh menu
                    plugin.getGuiManager().openInvitesMenu(player);
                }
            }
        }
    }

    private void handleDashboardClick(Player player, int slot) {
        switch (slot) {
            case 12: // Members
                plugin.getGuiManager().openMembersMenu(player);
                break;
            case 13: // Settings
                // Friendly fire is toggled through the command. The dashboard is reopened only
                // when friendly fire is not forced by config; otherwise the menu is left as it is.
                player.performCommand("team friendlyfire"); // Toggle
                // Re-open dashboard to update status
                if (!plugin.getPluginConfig().isFriendlyFireForced()) {
                    plugin.getGuiManager().openDashboard(player);
                }
                break;
            case 14: // Tag
                player.closeInventory();
                player.sendMessage(plugin.getPluginConfig().getMessage("prefix")
                        .append(MiniMessage.miniMessage().deserialize(
                                "<green>Please use <yellow>/team tag <tag></yellow> to change your team tag.</green>")));
                break;
            case 16: // Chat Mode
                // Team chat is toggled directly on the team manager rather than by command, then
                // the dashboard is reopened to show the new mode.
                plugin.getTeamManager().toggleTeamChat(player);
                plugin.getGuiManager().openDashboard(player);
                break;
            case 21: // Leave
                plugin.getGuiManager().openConfirmLeaveMenu(player);
                break;
            case 22: // Vault
                // The vault runs only when settings.vault-enabled is true; it defaults to false.
                // When disabled, the click is silently ignored.
                if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
                    player.performCommand("team vault");
                }
                break;
            case 23: // Disband
                Team team = plugin.getTeamManager().getPlayerTeam(player);
                // A player with no team gets nothing. A member below LEADER gets the no-permission
                // message instead of the confirmation menu.
                if (team != null) {
                    Member tp = team.getMember(player.getUniqueId());
                    if (tp != null && tp.getRank() == TeamRank.LEADER) {
                        plugin.getGuiManager().openConfirmDisbandMenu(player);
                    } else {
                        player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
                    }
                }
                break;
        }
    }

    private void handleMembersClick(Player player, int slot) {
        if (slot == 40) { // Back
            plugin.getGuiManager().openDashboard(player);
            return;
        }

        // We need to get the list of members again to map slot -> player
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
            return;

        // Members are sorted by rank level, highest first. Stream sorting is stable, so members of
        // equal rank keep the order of getMembers().
        java.util.List<Member> sorted = team.getMembers().stream()
                .sorted((m1, m2) -> Integer.compare(m2.getRank().getLevel(), m1.getRank().getLevel()))
                .collect(java.util.stream.Collectors.toList());

        // Map the slot back to a member index, row by row
        int row = slot / 9;
        int col = slot % 9;

        // Rows 1-3, columns 1-7 are the content area.
        if (row >= 1 && row <= 3 && col >= 1 && col <= 7) {
            // The content area is 3 rows of 7 columns, so it holds up to 21 members. For example,
            // slot 20 gives row 2, col 2, so index (2-1)*7 + (2-1) = 8.
            int index = (row - 1) * 7 + (col - 1);
            if (index >= 0 && index < sorted.size()) {
                Member target = sorted.get(index);
                // Open Action Menu
                Member selfTp = team.getMember(player.getUniqueId());
                // The action menu opens only if the clicker is at least CO_LEADER, is not the
                // target, and has a strictly higher rank level than the target. Otherwise the
                // click does nothing.
                if (selfTp != null && selfTp.getRank().isAtLeast(TeamRank.CO_LEADER) &&
                        !target.getPlayerId().equals(player.getUniqueId()) &&
                        selfTp.getRank().getLevel() > target.getRank().getLevel()) {
                    plugin.getGuiManager().openMemberActionMenu(player, target);
                }
            }
        }
    }

    private void handleMemberActionClick(Player player, int slot, GUIHolder holder) {
        // The target comes from the data stored on the holder under "target". Without it, every
        // click in this menu is ignored, the back button included.
        Member target = holder.getData("target");
        if (target == null)
            return;

        if (slot == 22) { // Back
            plugin.getGuiManager().openMembersMenu(player);
            return;
        }

        // Each action runs as a command on the target's name and then reopens the members list, so
        // the list reflects the change.
        switch (slot) {
            case 10: // Promote
                player.performCommand("team promote " + target.getName());
                plugin.getGuiManager().openMembersMenu(player); // Refresh
                break;
            case 12: // Demote
                player.performCommand("team demote " + target.getName());
                plugin.getGuiManager().openMembersMenu(player); // Refresh
                break;
            case 14: // Kick
                player.performCommand("team kick " + target.getName());
                plugin.getGuiManager().openMembersMenu(player); // Refresh
                break;
            case 16: // Transfer Leader
                player.performCommand("team transfer " + target.getName());
                plugin.getGuiManager().openMembersMenu(player);
                break;
        }
    }

    private void handleConfirmDisbandClick(Player player, int slot) {
        // Slot 11 confirms and closes the menu, and slot 15 cancels back to the dashboard. The
        // leave confirmation below uses the same layout.
        if (slot == 11) {
            player.performCommand("team disband");
            player.closeInventory();
        } else if (slot == 15) {
            plugin.getGuiManager().openDashboard(player);
        }
    }

    private void handleConfirmLeaveClick(Player player, int slot) {
        if (slot == 11) {
            player.performCommand("team leave");
            player.closeInventory();
        } else if (slot == 15) {
            plugin.getGuiManager().openDashboard(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Dropping the entry on quit keeps the map from keeping timestamps for players who have
        // left.
        soundCooldowns.remove(event.getPlayer().getUniqueId());
    }

    private void playClickSound(Player player) {
        long now = System.currentTimeMillis();
        long lastPlayed = soundCooldowns.getOrDefault(player.getUniqueId(), 0L);

        // The sound plays at most once per 200 ms. For example, if it last played at 1000, a click
        // at 1150 is silent and leaves the timestamp unchanged, while a click at 1200 plays. A
        // first click reads 0 and always plays.
        if (now - lastPlayed >= 200) {
            soundCooldowns.put(player.getUniqueId(), now);
            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_TUFF_BREAK, 1.0f, 1.0f);
        }
    }
}
