/*
 * Builds and opens the plugin's chest menus for team play: a landing menu for players without a
 * team, pending invitations, the team dashboard, the member list, per-member actions, and
 * confirmations for disbanding or leaving. Each open method creates a GUIHolder tagged with a
 * GUIType, creates the inventory with that holder as owner, passes the inventory back to the
 * holder through setInventory, then fills slots and opens it, so the open menu can be identified
 * by its holder's type. Every item is built by two helpers that turn MiniMessage strings into
 * names and lore, and most menus frame themselves with glass panes from fillBorders. The contents
 * reflect team manager and config data as read at the moment the menu is opened.
 */
package org.brisaTor.aceTeams.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.brisaTor.aceTeams.AceTeams;
import org.brisator.aceteams.core.Member;
import org.brisator.aceteams.core.Team;
import org.brisaTor.aceTeams.model.TeamInvite;
import org.brisaTor.aceTeams.model.TeamRank;

public class TeamGUIManager {
    /**
     * Source of the team manager and plugin config that every menu reads when it is built.
     */
    private final AceTeams plugin;

    public TeamGUIManager(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * Deserializes the name and each lore line with MiniMessage. Lore is set only when at least
     * one line is passed, and an empty string becomes a blank spacer line. If getItemMeta returns
     * null, the plain item is returned with no name or lore.
     */
    private ItemStack createItem(Material material, String name, String... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
            if (loreLines.length > 0) {
                List<Component> lore = Arrays.stream(loreLines)
                        .map(line -> MiniMessage.miniMessage().deserialize(line))
                        .collect(Collectors.toList());
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Same as createItem, but on a PLAYER_HEAD whose meta is cast to SkullMeta and given an owning
     * player so the head shows that player's skin.
     */
    private ItemStack createPlayerHead(OfflinePlayer player, String name, String... loreLines) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
            if (loreLines.length > 0) {
                List<Component> lore = Arrays.stream(loreLines)
                        .map(line -> MiniMessage.miniMessage().deserialize(line))
                        .collect(Collectors.toList());
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Frames any inventory whose size is a multiple of nine: the top and bottom rows plus the
     * first and last column of every row. For 27 slots that covers 0-8, 9, 17 and 18-26, leaving
     * only 10-16 open.
     */
    private void fillBorders(Inventory inv) {
        // A single pane instance is placed in every border slot. Its name renders as a gray space,
        // so hovering shows no visible text.
        ItemStack pane = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>");
        int size = inv.getSize();
        for (int i = 0; i < size; i++) {
            if (i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, pane);
            }
        }
    }

    /**
     * Landing menu for a player without a team. The dashboard falls back to it when no team is
     * found.
     */
    public void openNoTeamMenu(Player player) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.NO_TEAM);
        String guiName = plugin.getPluginConfig().getGuiName();
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + guiName + " Menu</gradient>"));
        holder.setInventory(inv);
        fillBorders(inv);

        ItemStack createTeam = createItem(Material.EMERALD, "<green>Create a Team</green>", "<gray>Start your own team and invite</gray>", "<gray>friends to climb the ELO ladder!</gray>", "", "<yellow>Click to create!</yellow>");
        
        // The team manager is queried once per existing team for an invite to this player. That
        // cost grows with the number of teams, and only the resulting count is shown here.
        List<Team> inviteTeams = new ArrayList<>();
        for (Team t : plugin.getTeamManager().getTeams().values()) {
            TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(), t.getId());
            if (invite != null) {
                inviteTeams.add(t);
            }
        }
        int inviteCount = inviteTeams.size();
        ItemStack viewInvites = createItem(Material.PAPER, "<gold>View Invitations</gold>", "<gray>You have <yellow>" + inviteCount + "</yellow> pending invites.</gray>", "", "<yellow>Click to view!</yellow>");

        // Slots 11 and 15 sit in the open middle row, two columns in from each border.
        inv.setItem(11, createTeam);
        inv.setItem(15, viewInvites);

        player.openInventory(inv);
    }

    /**
     * Lists the teams that have a pending invite for this player, using the same per-team lookup
     * as the no-team menu.
     */
    public void openInvitesMenu(Player player) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.INVITES);
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Team Invitations</gradient>"));
        holder.setInventory(inv);
        fillBorders(inv);

        List<Team> inviteTeams = new ArrayList<>();
        for (Team t : plugin.getTeamManager().getTeams().values()) {
            TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(), t.getId());
            if (invite != null) {
                inviteTeams.add(t);
            }
        }

        if (!inviteTeams.isEmpty()) {
            // Banners fill the whole middle row, slots 9 to 17. The first and ninth banners
            // therefore replace the border panes at slots 9 and 17. Once slot reaches 18 the loop
            // stops, so at most nine invites are shown and any further ones are left out.
            int slot = 9;
            for (Team team : inviteTeams) {
                if (slot > 17) break;
                ItemStack banner = createItem(Material.WHITE_BANNER, "<gold>" + team.getName() + "</gold>", 
                    "<gray>ELO: <yellow>" + team.getElo() + "</yellow></gray>", 
                    "<gray>Members: <yellow>" + team.getMembers().size() + "</yellow></gray>", 
                    "", 
                    "<green>Left-Click to ACCEPT</green>", 
                    "<red>Right-Click to DECLINE</red>");
                inv.setItem(slot++, banner);
            }
        } else {
            // With no invites, a single barrier takes the centre slot 13.
            ItemStack noInvites = createItem(Material.BARRIER, "<red>No pending invitations</red>");
            inv.setItem(13, noInvites);
        }

        ItemStack back = createItem(Material.ARROW, "<gray>Back</gray>");
        // Slot 22 is the middle of the bottom row, so the back arrow replaces a border pane.
        inv.setItem(22, back);

        player.openInventory(inv);
    }

    /**
     * Requires the player to have a team. Without one, the player gets the no-team menu instead
     * and nothing else is built.
     */
    public void openDashboardMenu(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            openNoTeamMenu(player);
            return;
        }

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.DASHBOARD);
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + team.getName() + "</gradient>"));
        holder.setInventory(inv);
        fillBorders(inv);

        // A null or empty tag shows as gray "None". Any other tag is passed through the config's
        // formatTag first.
        String tagDisplay = "<gray>None</gray>";
        if (team.getTag() != null && !team.getTag().isEmpty()) {
            tagDisplay = plugin.getPluginConfig().formatTag(team.getTag());
        }

        ItemStack stats = createItem(Material.BOOK, "<gradient:gold:yellow>Team Stats</gradient>", 
            "<gray>Name: <white>" + team.getName() + "</white></gray>",
            "<gray>Tag: </gray>" + tagDisplay,
            "<gray>ELO: <yellow>" + team.getElo() + " ELO</yellow></gray>", 
            "<gray>Kills: <green>" + team.getKills() + " Kills</green></gray>", 
            "<gray>Deaths: <red>" + team.getDeaths() + " Deaths</red></gray>");
        
        ItemStack members = createPlayerHead(player, "<gradient:aqua:blue>Members List</gradient>",
            "<gray>Manage and view team members.</gray>",
            "<gray>Total: <white>" + team.getMembers().size() + "</white></gray>",
            "<gray>Online: <green>" + team.getOnlineCount() + "</green></gray>",
            "",
            "<yellow>Click to view members!</yellow>");
        
        ItemStack tagItem = createItem(Material.NAME_TAG, "<light_purple>Change Team Tag</light_purple>", 
            "<gray>Change the display tag of your team.</gray>", 
            "<gray>Uses MiniMessage tags.</gray>", 
            "", 
            "<yellow>Click to change!</yellow>");

        // Reads this player's own team-chat toggle, so two members of the same team can see
        // different statuses.
        boolean tc = plugin.getTeamManager().isTeamChatEnabled(player);
        ItemStack chatToggle = createItem(Material.WRITABLE_BOOK, "<blue>Toggle Team Chat</blue>", 
            "<gray>Redirect your chat messages to your team.</gray>", 
            "<gray>Status: " + (tc ? "<green>Team Chat Enabled</green>" : "<yellow>Global Chat Enabled</yellow>") + "</gray>", "", "<yellow>Click to toggle!</yellow>");
        ItemStack leave = createItem(Material.IRON_DOOR, "<red>Leave Team</red>", "<gray>Abandon your current team.</gray>", "", "<red>Click to leave!</red>");
        ItemStack disband = createItem(Material.BARRIER, "<dark_red>Disband Team</dark_red>", "<gray>Completely delete this team.</gray>", "<gray>Leader only.</gray>", "", "<dark_red>Click to disband!</dark_red>");
        
        boolean ff = team.getFriendlyFire();
        boolean ffForced = plugin.getPluginConfig().isFriendlyFireForced();
        // When the config forces friendly fire, the server value is shown and the team's own flag
        // is ignored. For example, forced with enabled true shows "Forced ON" even if
        // getFriendlyFire() is false. The prompt line then reads "Locked by server" instead of the
        // click prompt.
        String ffStatus = ffForced ? 
            (plugin.getPluginConfig().isFriendlyFireEnabled() ? "<green>Forced ON</green>" : "<red>Forced OFF</red>") :
            (ff ? "<green>Enabled</green>" : "<red>Disabled</red>");
        
        ItemStack friendlyFireToggle = createItem(Material.GOLDEN_SWORD, "<gold>Toggle Friendly Fire</gold>", 
            "<gray>Allow or prevent team members</gray>", 
            "<gray>from damaging each other.</gray>", 
            "<gray>Status: " + ffStatus + "</gray>", 
            "", 
            ffForced ? "<gray>Locked by server</gray>" : "<yellow>Click to toggle!</yellow>");

        // Five buttons go in the open middle row: 10, 12, 13, 14 and 16. Leave, the optional vault
        // and disband use 21, 22 and 23 in the bottom row, replacing border panes there.
        inv.setItem(10, stats);
        inv.setItem(12, members);
        inv.setItem(13, friendlyFireToggle);
        inv.setItem(14, tagItem);
        inv.setItem(16, chatToggle);
        inv.setItem(21, leave);

        // The vault button appears only when settings.vault-enabled is true, and a missing key
        // counts as false. Otherwise slot 22 keeps its border pane.
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            ItemStack vaultItem = createItem(Material.ENDER_CHEST, "<light_purple>Team Vault</light_purple>", 
                "<gray>Access the shared inventory</gray>", 
                "<gray>of your team.</gray>", 
                "", 
                "<yellow>Click to open!</yellow>");
            inv.setItem(22, vaultItem);
        }

        inv.setItem(23, disband);

        player.openInventory(inv);
    }

    /**
     * Returns without opening anything if the player has no team, unlike the dashboard, which
     * redirects.
     */
    public void openMembersMenu(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) return;

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.MEMBERS);
        Inventory inv = Bukkit.createInventory(holder, 45, MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Team Members</gradient>"));
        holder.setInventory(inv);

        // Draws the border inline for five rows: rows 0 and 4 plus columns 0 and 8. That leaves
        // three open rows of seven slots: 10-16, 19-25 and 28-34.
        ItemStack pane = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>");
        for (int i = 0; i < 45; i++) {
            if (i < 9 || i >= 36 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, pane);
            }
        }

        // Sorts by rank level descending, so the highest ranks come first in the grid.
        List<Member> sorted = team.getMembers().stream()
            .sorted((m1, m2) -> Integer.compare(m2.getRank().getLevel(), m1.getRank().getLevel()))
            .collect(Collectors.toList());

        int slot = 10;
        // The viewer's own membership. If it is null, no entry is marked as manageable.
        Member selfTp = team.getMember(player.getUniqueId());

        // Placement is checked in two steps. The first check stops placing heads once the slot
        // passes 34. The second jumps from the right border column to the next row's first open
        // slot. For example, the eighth member lands at 17 % 9 == 8, which moves it to 19; after
        // slot 34 the next value, 35, ends the loop.
        for (Member tp : sorted) {
            if (slot > 34) break; // only the three inner rows (21 members) are used
            if (slot % 9 == 8) slot += 2; // skip border

            // Looks the member up by UUID to get the online state and the skin owner for the head.
            OfflinePlayer op = Bukkit.getOfflinePlayer(tp.getPlayerId());
            boolean online = op.isOnline();
            String statusColor = online ? "<green>" : "<red>";
            String statusText = online ? "Online" : "Offline";

            String rankPrefix = plugin.getPluginConfig().getRankPrefix(tp.getRank());
            String rankName = plugin.getPluginConfig().getRankName(tp.getRank());

            // A member is manageable only if the viewer is at least CO_LEADER, is not the target,
            // and has a strictly higher level. For example, a co-leader viewing another co-leader
            // has equal levels, so the result is false. The result only changes the lore line
            // shown.
            boolean canManage = selfTp != null && selfTp.getRank().isAtLeast(TeamRank.CO_LEADER) && !tp.getPlayerId().equals(player.getUniqueId()) && selfTp.getRank().getLevel() > tp.getRank().getLevel();

            ItemStack head = createPlayerHead(op, statusColor + tp.getName(), 
                "<gray>Rank: </gray>" + rankPrefix + rankName, 
                "<gray>Status: </gray>" + statusColor + statusText, 
                "", 
                canManage ? "<yellow>Click to manage player!</yellow>" : "<gray>Cannot manage (lower rank or self)</gray>");
            inv.setItem(slot++, head);
        }

        ItemStack back = createItem(Material.ARROW, "<gray>Back</gray>");
        // Slot 40 is the centre of the bottom row in the 45-slot layout.
        inv.setItem(40, back);

        player.openInventory(inv);
    }

    /**
     * Stores the target Member on the holder under "target" before the inventory is created, so
     * the target travels with this menu. All four action buttons are built regardless of the
     * viewer's rank.
     */
    public void openMemberActionMenu(Player player, Member target) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.MEMBER_ACTION);
        holder.setData("target", target);
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Manage: " + target.getName() + "</gradient>"));
        holder.setInventory(inv);
        fillBorders(inv);

        OfflinePlayer op = Bukkit.getOfflinePlayer(target.getPlayerId());
        String rankName = plugin.getPluginConfig().getRankName(target.getRank());
        ItemStack infoHead = createPlayerHead(op, "<yellow>" + target.getName() + "</yellow>", 
            "<gray>Current Rank: <white>" + rankName + "</white></gray>");

        ItemStack promote = createItem(Material.EMERALD_BLOCK, "<green>Promote Player</green>", 
            "<gray>Promotes the player to the next rank.</gray>", 
            "", 
            "<yellow>Click to promote!</yellow>");
        ItemStack demote = createItem(Material.REDSTONE_BLOCK, "<red>Demote Player</red>", 
            "<gray>Demotes the player to the previous rank.</gray>", 
            "", 
            "<yellow>Click to demote!</yellow>");
        ItemStack kick = createItem(Material.BARRIER, "<dark_red>Kick Player</dark_red>", 
            "<gray>Forcefully removes player from the team.</gray>", 
            "", 
            "<red>Click to kick!</red>");
        ItemStack transfer = createItem(Material.GOLDEN_HELMET, "<gold>Transfer Leadership</gold>", 
            "<gray>Gives leadership of the team to this player.</gray>", 
            "<gray>This will demote you to Co-Leader.</gray>", 
            "", 
            "<red>Click to transfer leadership!</red>");
        ItemStack back = createItem(Material.ARROW, "<gray>Back to Members</gray>");

        // The info head at slot 4 replaces the centre pane of the top border. The actions
        // alternate across the middle row, and back goes to slot 22 in the bottom border.
        inv.setItem(4, infoHead);
        inv.setItem(10, promote);
        inv.setItem(12, demote);
        inv.setItem(14, kick);
        inv.setItem(16, transfer);
        inv.setItem(22, back);

        player.openInventory(inv);
    }

    /**
     * Disband and leave confirmations share one layout: red wool to confirm at 11 and green wool
     * to cancel at 15. Only the holder's GUIType and the text tell them apart.
     */
    public void openConfirmDisband(Player player) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.CONFIRM_DISBAND);
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<red>Confirm Disband</red>"));
        holder.setInventory(inv);
        fillBorders(inv);

        ItemStack confirm = createItem(Material.RED_WOOL, "<red>CONFIRM DISBAND</red>", 
            "<gray>This action is permanent.</gray>", 
            "<gray>The team will be deleted.</gray>", 
            "", 
            "<red>Click to disband team!</red>");
        ItemStack cancel = createItem(Material.GREEN_WOOL, "<green>CANCEL</green>", 
            "<gray>Return to dashboard.</gray>", 
            "", 
            "<green>Click to cancel!</green>");

        inv.setItem(11, confirm);
        inv.setItem(15, cancel);

        player.openInventory(inv);
    }

    public void openConfirmLeave(Player player) {
        // CONFIRM_LEAVE is what distinguishes this menu from the disband confirmation, whose slots
        // and materials are identical.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.CONFIRM_LEAVE);
        Inventory inv = Bukkit.createInventory(holder, 27, MiniMessage.miniMessage().deserialize("<red>Confirm Leave</red>"));
        holder.setInventory(inv);
        fillBorders(inv);

        ItemStack confirm = createItem(Material.RED_WOOL, "<red>CONFIRM LEAVE</red>", 
            "<gray>Leave your current team.</gray>", 
            "", 
            "<red>Click to leave!</red>");
        ItemStack cancel = createItem(Material.GREEN_WOOL, "<green>CANCEL</green>", 
            "<gray>Return to dashboard.</gray>", 
            "", 
            "<green>Click to cancel!</green>");

        inv.setItem(11, confirm);
        inv.setItem(15, cancel);

        player.openInventory(inv);
    }
}
