/*
 * Builds the chest-inventory menus of the team GUI: a start menu for players without a team, the
 * invitation list, the team dashboard, the member list, a per-member action menu and two
 * confirmation screens. Each menu first creates a GUIHolder tagged with its GUIType, creates the
 * inventory with that holder as owner, then hands the inventory back to the holder. Whatever
 * inspects the holder can therefore tell which menu an inventory belongs to. Item names and lore
 * are MiniMessage strings, and team and player names are escaped before insertion. The slot
 * numbers used here define each layout, so moving an item changes the slot at which it appears.
 */
package org.brisator.aceteams.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.brisaTor.aceTeams.gui.GUIHolder;
import org.brisaTor.aceTeams.model.TeamRank;

public class TeamMenus {

    private final AceTeams plugin;

    public TeamMenus(AceTeams plugin) {
        this.plugin = plugin;
    }

    // --- Utilities ---

    /**
     * Creates an ItemStack with a specified display name and lore.
     * 
     * @param material The material of the item.
     * @param name     The display name (supports MiniMessage).
     * @param lore     The lore lines (supports MiniMessage).
     * @return The created ItemStack.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials without item meta, such as AIR, return null here; the item is then returned
        // without a name or lore.
        if (meta != null) {
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
            // An empty lore array leaves the lore unset. Each empty string element becomes a blank
            // spacer line between text lines.
            if (lore.length > 0) {
                meta.lore(Arrays.stream(lore)
                        .map(MiniMessage.miniMessage()::deserialize)
                        .collect(Collectors.toList()));
            }
            // getItemMeta returns a copy, so the name and lore only take effect once the meta is
            // set back on the item.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Same as createItem, but for a player head showing the given player's skin. The SkullMeta
     * cast holds because PLAYER_HEAD items carry skull meta.
     */
    private ItemStack createHead(OfflinePlayer player, String name, String... lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(player);
            meta.displayName(MiniMessage.miniMessage().deserialize(name));
            if (lore.length > 0) {
                meta.lore(Arrays.stream(lore)
                        .map(MiniMessage.miniMessage()::deserialize)
                        .collect(Collectors.toList()));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Null text becomes empty. Other text has its MiniMessage tags escaped, so a team named
     * "<red>X" is shown literally instead of turning red.
     */
    private String escape(String text) {
        return text == null ? "" : MiniMessage.miniMessage().escapeTags(text);
    }

    /**
     * Covers the outer ring: the first and last rows plus the left (i % 9 == 0) and right (i % 9
     * == 8) columns. Example for 27 slots: slots 0–8 and 18–26, plus 9 and 17, leaving 10–16 free
     * for content.
     */
    private void fillBorder(Inventory inv) {
        ItemStack glass = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>");
        int size = inv.getSize();
        for (int i = 0; i < size; i++) {
            if (i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, glass);
            }
        }
    }

    // --- Menus ---

    /**
     * Opens the main menu for users who are not in a team.
     * This menu offers options to create a new team or view pending invitations.
     * 
     * @param player The player to open the menu for.
     */
    public void openNoTeamMenu(Player player) {
        // The holder must exist before createInventory so it can own the inventory; it receives
        // that inventory right after creation.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.NO_TEAM);
        // The configured GUI name is inserted without escaping, so MiniMessage tags in it are
        // rendered in the title.
        String name = plugin.getPluginConfig().getGuiName();
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + name + " Menu</gradient>"));
        holder.setInventory(inv);

        fillBorder(inv);

        ItemStack create = createItem(Material.EMERALD, "<green>Create a Team</green>",
                "<gray>Start your own team and invite</gray>",
                "<gray>friends to climb the ELO ladder!</gray>",
                "",
                "<yellow>Click to create!</yellow>");

        // Invites logic
        List<Team> pendingInvites = new ArrayList<>();
        // Invites are found by asking the team manager, for every team, whether this player holds
        // an invite to it, so the work grows with the number of teams.
        for (Team team : plugin.getTeamManager().getTeams().values()) {
            if (plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId()) != null) {
                pendingInvites.add(team);
            }
        }
        int inviteCount = pendingInvites.size();

        ItemStack invites = createItem(Material.PAPER, "<gold>View Invitations</gold>",
                "<gray>You have <yellow>" + inviteCount + "</yellow> pending invites.</gray>",
                "",
                "<yellow>Click to view!</yellow>");

        // The two buttons sit in the middle row, two slots either side of the centre slot 13.
        inv.setItem(11, create);
        inv.setItem(15, invites);

        player.openInventory(inv);
    }

    /**
     * Opens the menu listing pending team invitations for the player.
     * Each invitation has options to accept or decline.
     * 
     * @param player The player to open the menu for.
     */
    public void openInvitesMenu(Player player) {
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.INVITES);
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Team Invitations</gradient>"));
        holder.setInventory(inv);
        fillBorder(inv);

        // Same invite scan as the start menu; the order of banners follows the iteration order of
        // getTeams().values().
        List<Team> invites = new ArrayList<>();
        for (Team team : plugin.getTeamManager().getTeams().values()) {
            if (plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId()) != null) {
                invites.add(team);
            }
        }

        if (!invites.isEmpty()) {
            // Banners fill the middle row from slot 9 through 17, replacing the border panes at
            // both ends. At most nine invites are shown; any beyond that are not displayed.
            int slot = 9;
            for (Team team : invites) {
                if (slot > 17)
                    break; // Only one row of invites is shown
                ItemStack banner = createItem(Material.WHITE_BANNER, "<gold>" + escape(team.getName()) + "</gold>",
                        "<gray>ELO: <yellow>" + team.getElo() + "</yellow></gray>",
                        "<gray>Members: <yellow>" + team.getMembers().size() + "</yellow></gray>",
                        "",
                        "<green>Left-Click to ACCEPT</green>",
                        "<red>Right-Click to DECLINE</red>");
                inv.setItem(slot++, banner);
            }
        } else {
            // With no invites, a single barrier sits in the centre slot 13 of the middle row.
            inv.setItem(13, createItem(Material.BARRIER, "<red>No pending invitations</red>"));
        }

        // Back button at 22, the centre of the bottom border row.
        inv.setItem(22, createItem(Material.ARROW, "<gray>Back</gray>"));
        player.openInventory(inv);
    }

    /**
     * Opens the team dashboard for team members.
     * Displays team stats, members list, and management options (Tag, Chat, Leave).
     * 
     * @param player The player to open the menu for.
     */
    public void openDashboard(Player player) {
        // A player without a team is sent to the start menu instead, so the rest of this method
        // can rely on a non-null team.
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            openNoTeamMenu(player);
            return;
        }

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.DASHBOARD);
        // The title is the escaped team name, so tags inside the name are not rendered.
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + escape(team.getName()) + "</gradient>"));
        holder.setInventory(inv);
        fillBorder(inv);

        // Team Info
        String tagDisplay = "<gray>None</gray>";
        // A null or empty tag displays as "None"; any other tag is rendered through the config's
        // formatTag.
        if (team.getTag() != null && !team.getTag().isEmpty()) {
            tagDisplay = plugin.getPluginConfig().formatTag(team.getTag());
        }

        ItemStack info = createItem(Material.BOOK, "<gradient:gold:yellow>Team Stats</gradient>",
                "<gray>Name: <white>" + escape(team.getName()) + "</white></gray>",
                "<gray>Tag: </gray>" + tagDisplay,
                "<gray>ELO: <yellow>" + team.getElo() + " ELO</yellow></gray>",
                "<gray>Kills: <green>" + team.getKills() + " Kills</green></gray>",
                "<gray>Deaths: <red>" + team.getDeaths() + " Deaths</red></gray>");

        // Members Button
        ItemStack members = createHead(player, "<gradient:aqua:blue>Members List</gradient>",
                "<gray>Manage and view team members.</gray>",
                "<gray>Total: <white>" + team.getMembers().size() + "</white></gray>",
                "<gray>Online: <green>" + team.getOnlineCount() + "</green></gray>",
                "",
                "<yellow>Click to view members!</yellow>");

        // Tag Management
        ItemStack tagSettings = createItem(Material.NAME_TAG, "<light_purple>Change Team Tag</light_purple>",
                "<gray>Change the display tag of your team.</gray>",
                "<gray>Uses MiniMessage tags.</gray>",
                "",
                "<yellow>Click to change!</yellow>");

        // Chat
        boolean isTeamChat = plugin.getTeamManager().isTeamChatEnabled(player);
        ItemStack chat = createItem(Material.WRITABLE_BOOK, "<blue>Toggle Team Chat</blue>",
                "<gray>Redirect your chat messages to your team.</gray>",
                "<gray>Status: " + (isTeamChat ? "<green>Team Chat Enabled</green>" : "<yellow>Global Chat Enabled</yellow>") + "</gray>",
                "",
                "<yellow>Click to toggle!</yellow>");

        // Leave
        ItemStack leave = createItem(Material.IRON_DOOR, "<red>Leave Team</red>",
                "<gray>Abandon your current team.</gray>",
                "",
                "<red>Click to leave!</red>");

        // Disband
        ItemStack disband = createItem(Material.BARRIER, "<dark_red>Disband Team</dark_red>",
                "<gray>Completely delete this team.</gray>",
                "<gray>Leader only.</gray>",
                "",
                "<dark_red>Click to disband!</dark_red>");

        // Friendly Fire
        boolean ffEnabled = team.getFriendlyFire();
        // The status line follows the same rule as the damage check in TeamListener. In forced
        // mode the server value is shown and the team's own flag is ignored; example: forced with
        // the global flag true shows "Forced ON" even if the team toggled friendly fire off.
        boolean isForced = plugin.getPluginConfig().isFriendlyFireForced();
        
        String statusText;
        if (isForced) {
            // Si está forzado, mostramos si está ON u OFF en la config
            boolean serverValue = plugin.getPluginConfig().isFriendlyFireEnabled();
            statusText = serverValue ? "<green>Forced ON</green>" : "<red>Forced OFF</red>";
        } else {
            statusText = ffEnabled ? "<green>Enabled</green>" : "<red>Disabled</red>";
        }

        // In forced mode the last lore line says the setting is locked instead of offering a
        // toggle.
        ItemStack ff = createItem(Material.GOLDEN_SWORD, "<gold>Toggle Friendly Fire</gold>",
                "<gray>Allow or prevent team members</gray>",
                "<gray>from damaging each other.</gray>",
                "<gray>Status: " + statusText + "</gray>",
                "",
                isForced ? "<gray>Locked by server</gray>" : "<yellow>Click to toggle!</yellow>");

        // The middle row holds stats, members, friendly fire, tag and chat at 10, 12, 13, 14 and
        // 16. Leave, vault and disband go at 21, 22 and 23 of the bottom row, replacing border
        // panes there.
        inv.setItem(10, info);
        inv.setItem(12, members);
        inv.setItem(13, ff);
        inv.setItem(14, tagSettings);
        inv.setItem(16, chat);
        
        inv.setItem(21, leave);
        
        // Vault Button
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            ItemStack vault = createItem(Material.ENDER_CHEST, "<light_purple>Team Vault</light_purple>",
                    "<gray>Access the shared inventory</gray>",
                    "<gray>of your team.</gray>",
                    "",
                    "<yellow>Click to open!</yellow>");
            inv.setItem(22, vault);
        }
        
        // The disband button is placed for every member; this method does not check rank.
        inv.setItem(23, disband);

        player.openInventory(inv);
    }

    /**
     * Opens the member list menu of the player's team.
     * 
     * @param player The player viewing the menu.
     */
    public void openMembersMenu(Player player) {
        // A player without a team gets no menu at all.
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
            return;

        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.MEMBERS);
        // Five rows of 45 slots; the border is drawn inline, with 36 (45 - 9) as the first slot of
        // the last row.
        Inventory inv = Bukkit.createInventory(holder, 45,
                MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Team Members</gradient>"));
        holder.setInventory(inv);
        // Manual border for the 5-row inventory
        ItemStack glass = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>");
        for (int i = 0; i < 45; i++) {
            if (i < 9 || i >= 36 || i % 9 == 0 || i % 9 == 8)
                inv.setItem(i, glass);
        }

        // Members are sorted by rank level from highest to lowest, so leaders come before lower
        // ranks.
        List<Member> sortedMembers = team.getMembers().stream()
                .sorted((a, b) -> Integer.compare(b.getRank().getLevel(), a.getRank().getLevel()))
                .collect(Collectors.toList());

        // Heads fill the inner slots 10–16, 19–25 and 28–34. When slot reaches a right-border
        // column (slot % 9 == 8), it jumps two ahead past the left border. Example: after slot 16,
        // slot 17 becomes 19. At most 21 members are shown; the loop stops once slot passes 34.
        int slot = 10;
        // If the viewer is not found among the team's members, no entry is marked as manageable.
        Member currentMember = team.getMember(player.getUniqueId());

        for (Member m : sortedMembers) {
            if (slot > 34)
                break;
            if (slot % 9 == 8)
                slot += 2;

            // Looking up by UUID works for offline members too, and isOnline gives their status at
            // the moment the menu is built.
            OfflinePlayer op = Bukkit.getOfflinePlayer(m.getPlayerId());
            boolean isOnline = op.isOnline();
            String statusColor = isOnline ? "<green>" : "<red>";
            String status = isOnline ? "Online" : "Offline";

            String rankPrefix = plugin.getPluginConfig().getRankPrefix(m.getRank());
            String rankName = plugin.getPluginConfig().getRankName(m.getRank());

            // Check if target is manageable
            boolean canManage = false;

            // Permission Checks
            if (currentMember != null) {
                // Must be at least Co-Leader, not self, and the target must be of lower rank
                if (currentMember.getRank().isAtLeast(TeamRank.CO_LEADER) &&
                        !m.getPlayerId().equals(player.getUniqueId()) &&
                        currentMember.getRank().getLevel() > m.getRank().getLevel()) {
                    canManage = true;
                }
            }

            ItemStack head = createHead(op, statusColor + escape(m.getName()),
                    "<gray>Rank: </gray>" + rankPrefix + rankName,
                    "<gray>Status: </gray>" + statusColor + status,
                    "",
                    canManage ? "<yellow>Click to manage player!</yellow>"
                            : "<gray>Cannot manage (lower rank or self)</gray>");

            inv.setItem(slot++, head);
        }

        // Back button at 40, the centre of the bottom row.
        inv.setItem(40, createItem(Material.ARROW, "<gray>Back</gray>"));
        player.openInventory(inv);
    }

    /**
     * Opens the action menu for a specific member (Promote, Demote, Kick, Transfer Leadership).
     * 
     * @param player The player performing the actions.
     * @param target The target member to manage.
     */
    public void openMemberActionMenu(Player player, Member target) {
        // All four action buttons are shown whatever the viewer's rank; this method only builds
        // the display.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.MEMBER_ACTION);
        // The target member is stored on the holder under the key "target", tying the member to
        // this inventory for code that later reads the holder.
        holder.setData("target", target);
        
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Manage: " + escape(target.getName()) + "</gradient>"));
        holder.setInventory(inv);
        fillBorder(inv);

        OfflinePlayer op = Bukkit.getOfflinePlayer(target.getPlayerId());
        // The rank name comes from the config, so it reflects any configured display names rather
        // than the enum constant.
        String rankName = plugin.getPluginConfig().getRankName(target.getRank());

        ItemStack head = createHead(op, "<yellow>" + escape(target.getName()) + "</yellow>",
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

        // The head replaces the top-border pane at slot 4. The actions take the even slots 10–16
        // of the middle row, and Back sits at 22.
        inv.setItem(4, head);
        inv.setItem(10, promote);
        inv.setItem(12, demote);
        inv.setItem(14, kick);
        inv.setItem(16, transfer);
        inv.setItem(22, back);

        player.openInventory(inv);
    }

    /**
     * Opens the confirmation menu for disbanding the team.
     * Prevents accidental disbands.
     * 
     * @param player The player requesting the disband.
     */
    public void openConfirmDisbandMenu(Player player) {
        // Same layout as the leave confirmation: red wool at 11 confirms and green wool at 15
        // cancels, so the two are told apart only by their GUIType.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.CONFIRM_DISBAND);
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<red>Confirm Disband</red>"));
        holder.setInventory(inv);
        fillBorder(inv);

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

    /**
     * Opens the confirmation menu for leaving the team.
     * 
     * @param player The player requesting to leave.
     */
    public void openConfirmLeaveMenu(Player player) {
        // Mirrors the disband confirmation; only the holder type and the texts differ.
        GUIHolder holder = new GUIHolder(GUIHolder.GUIType.CONFIRM_LEAVE);
        Inventory inv = Bukkit.createInventory(holder, 27,
                MiniMessage.miniMessage().deserialize("<red>Confirm Leave</red>"));
        holder.setInventory(inv);
        fillBorder(inv);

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
