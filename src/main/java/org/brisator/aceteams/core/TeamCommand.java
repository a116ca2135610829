/*
 * Handles the /team command. onCommand lower-cases the first argument and hands off to a private
 * handler for that subcommand, and /team admin adds a second dispatch level on args[1]. Most
 * handlers follow the same pattern: reject consoles where a player is needed, resolve the sender's
 * Team and Member through the team manager, check rank or permission, validate arguments, then
 * change Team or Member state, persist it through the database manager and report through config
 * messages or team broadcasts. Tab completion follows the same structure by argument position and
 * runs every suggestion list through one shared case-insensitive prefix filter.
 */
package org.brisator.aceteams.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.TeamRank;

/**
 * Every handler returns true, so Bukkit never falls back to printing the command's usage string.
 * Failures are reported to the sender as messages instead.
 */
public class TeamCommand implements CommandExecutor, TabCompleter {
    /**
     * Every handler reaches the team manager, GUI manager, plugin config and database manager
     * through this reference.
     */
    private final AceTeams plugin;

    public TeamCommand(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * With no arguments, a player gets a menu chosen by team membership and the console gets the
     * help text. Otherwise args[0] picks the handler. Handlers receive the whole args array, so
     * their own arguments start at index 1, and admin arguments start at index 2.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // A null team means the player belongs to no team, so the no-team menu is opened
                // instead of the dashboard.
                Team team = plugin.getTeamManager().getPlayerTeam(player);
                if (team == null) {
                    plugin.getGuiManager().openNoTeamMenu(player);
                } else {
                    plugin.getGuiManager().openDashboard(player);
                }
            } else {
                sendHelp(sender);
            }
            return true;
        }

        // Lower-casing makes subcommands case-insensitive: "/team CrEaTe Foo" reaches createTeam
        // with args[1] still "Foo", since only the copy used for matching is lowered.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "help":
                sendHelp(sender);
                return true;
            case "create":
                return createTeam(sender, args);
            case "invite":
                return invitePlayer(sender, args);
            case "accept":
                return acceptInvite(sender, args);
            case "deny":
                return denyInvite(sender, args);
            case "kick":
                return kickMember(sender, args);
            case "promote":
                return promoteMember(sender, args);
            case "demote":
                return demoteMember(sender, args);
            case "transfer":
                return transferLeadership(sender, args);
            case "tag":
                return setTeamTag(sender, args);
            case "info":
                return showInfo(sender, args);
            case "leave":
                return leaveTeam(sender, args);
            case "disband":
                return disbandTeam(sender, args);
            case "chat":
                return sendTeamChat(sender, args);
            case "friendlyfire":
                return toggleFriendlyFire(sender, args);
            case "vault":
                return openVault(sender, args);
            case "vaulthistory":
                return showVaultHistory(sender, args);
            case "reload":
                return reloadConfig(sender);
            case "admin":
                return handleAdmin(sender, args);
            // Unknown subcommands still return true and point the sender to /team help through the
            // invalid-args message.
            default:
                sender.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team help")));
                return true;
        }
    }

    /**
     * The GUI name from config is placed into a MiniMessage gradient header. Optional lines follow
     * the same feature flag and permissions that onTabComplete uses, so a sender only sees
     * commands they are offered there.
     */
    private void sendHelp(CommandSender sender) {
        String name = plugin.getPluginConfig().getGuiName();
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + name + " Help</gradient> <gray>Commands List:</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team create <name></yellow> <gray>- Create a new team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team invite <player></yellow> <gray>- Invite a player to your team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team accept <team></yellow> <gray>- Accept a team invitation</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team deny <team></yellow> <gray>- Decline a team invitation</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team kick <player></yellow> <gray>- Kick a player from your team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team promote <player></yellow> <gray>- Promote a team member</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team demote <player></yellow> <gray>- Demote a team member</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team transfer <player></yellow> <gray>- Transfer leadership to a team member</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team tag <tag></yellow> <gray>- Set your team tag (MiniMessage)</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team info [team|player]</yellow> <gray>- Show statistics and member list</gray>"));
        // getBoolean with default false hides the vault lines when the settings.vault-enabled key
        // is missing as well as when it is false.
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team vault</yellow> <gray>- Open the team's shared vault</gray>"));
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team vaulthistory</yellow> <gray>- View the history of the team vault</gray>"));
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team leave</yellow> <gray>- Leave your current team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team disband</yellow> <gray>- Disband your team (Leader only)</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team chat [message]</yellow> <gray>- Toggle team chat or send a message</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team friendlyfire</yellow> <gray>- Toggle friendly fire for your team</gray>"));
        // The reload line is shown only to holders of aceteams.admin.reload, the same node
        // reloadConfig checks.
        if (sender.hasPermission("aceteams.admin.reload")) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team reload</yellow> <gray>- Reload the configuration</gray>"));
        }
        if (sender.hasPermission("aceteams.admin")) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>/team admin</red> <gray>- Administrative team control commands</gray>"));
        }
        // Closing divider line of the help block.
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015</gray>"));
    }

    /**
     * The permission check runs before the argument count check, so a sender without
     * aceteams.admin gets no-permission even for a bare "/team admin". With the permission but no
     * second argument, the admin help is shown.
     */
    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("aceteams.admin")) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            sendAdminHelp(sender);
            return true;
        }
        // args[1] is the admin subcommand. Each admin handler reads its own arguments from args[2]
        // onward.
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "help":
                sendAdminHelp(sender);
                return true;
            case "disband":
                return adminDisband(sender, args);
            case "kick":
                return adminKick(sender, args);
            case "transfer":
                return adminTransfer(sender, args);
            case "setelo":
                return adminSetElo(sender, args);
            case "addelo":
                return adminAddElo(sender, args);
            case "takeelo":
                return adminTakeElo(sender, args);
            case "tag":
                return adminSetTag(sender, args);
            case "openvault":
                return adminOpenVault(sender, args);
            default:
                // Unlike the top-level default, this reply is a fixed MiniMessage string rather
                // than a config message.
                sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Unknown admin subcommand. Type /team admin help for help.</red>"));
                return true;
        }
    }

    /**
     * Mirrors sendHelp for the admin subcommands. The openvault line follows the same vault flag
     * that adminOpenVault enforces.
     */
    private void sendAdminHelp(CommandSender sender) {
        String name = plugin.getPluginConfig().getGuiName();
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>" + name + " Admin Help</red> <gray>Admin Command List:</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin disband <team></yellow> <gray>- Force disband a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin kick <player></yellow> <gray>- Force kick a player from their team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin transfer <team> <player></yellow> <gray>- Force transfer leadership of team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin setelo <team> <amount></yellow> <gray>- Set a team's ELO score</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin addelo <team> <amount></yellow> <gray>- Add ELO to a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin takeelo <team> <amount></yellow> <gray>- Take ELO from a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin tag <team> <tag></yellow> <gray>- Force set a team's tag (MiniMessage)</gray>"));
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin openvault <team></yellow> <gray>- Open a team's vault as admin</gray>"));
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015</gray>"));
    }

    /**
     * Force-disbands a team by name with no membership or rank check on the sender beyond the
     * aceteams.admin node already checked in handleAdmin.
     */
    private boolean adminDisband(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin disband <team></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            // Placeholder.unparsed inserts the typed name as literal text, so any MiniMessage tags
            // in it are shown rather than interpreted.
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        plugin.getTeamManager().disbandTeam(team);
        // The success message echoes the name as the admin typed it, not team.getName().
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-disband-success", Placeholder.unparsed("team", teamName)));
        return true;
    }

    /**
     * Removes a named player from whatever team holds them. The team is found by player name
     * first, then the matching Member is located inside that team.
     */
    private boolean adminKick(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin kick <player></red>"));
            return true;
        }
        String playerName = args[2];
        Team team = plugin.getTeamManager().getTeamByPlayerName(playerName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.unparsed("name", playerName)));
            return true;
        }
        // Case-insensitive name scan. The first member whose stored name matches wins. If the
        // manager found a team but no member name matches here, the same player-not-found reply is
        // sent.
        Member targetMember = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(playerName)) {
                targetMember = m;
                break;
            }
        }
        if (targetMember == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.unparsed("name", playerName)));
            return true;
        }
        // A leader cannot simply be dropped. A lone leader causes the team to be disbanded, and
        // otherwise a successor is chosen before the kick.
        if (targetMember.getRank() == TeamRank.LEADER) {
            // With only the leader left, the team is disbanded and the method returns early, so
            // kickMember is never called for that player.
            if (team.getMembers().size() == 1) {
                plugin.getTeamManager().disbandTeam(team);
                sender.sendMessage(plugin.getPluginConfig().getMessage("admin-disband-success", Placeholder.parsed("team", team.getName())));
                return true;
            } else {
                Member newLeader = null;
                // Succession order: the first CO_LEADER found, else the first OFFICER, else the
                // first MEMBER, each in team.getMembers() iteration order. Example: a leader with
                // two officers and one member passes leadership to whichever officer iterates
                // first.
                TeamRank[] hierarchy = new TeamRank[] { TeamRank.CO_LEADER, TeamRank.OFFICER, TeamRank.MEMBER };
                // The label lets the inner match leave both loops at once, so the search stops at
                // the highest rank that has any candidate.
                outer:
                for (TeamRank rank : hierarchy) {
                    for (Member m : team.getMembers()) {
                        if (!m.getPlayerId().equals(targetMember.getPlayerId()) && m.getRank() == rank) {
                            newLeader = m;
                            break outer;
                        }
                    }
                }
                // If no other member holds one of the three listed ranks, no one is promoted and
                // the kick still goes ahead.
                if (newLeader != null) {
                    newLeader.setRank(TeamRank.LEADER);
                    // The promotion is saved and announced before the old leader is removed, so
                    // the new leader already holds LEADER when kickMember runs.
                    plugin.getDatabaseManager().saveMember(newLeader);
                    team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                            Placeholder.parsed("player", newLeader.getName()),
                            Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
                }
            }
        }
        // The sender's name is passed as the kicker, so a console kick is attributed to the
        // console sender's name.
        plugin.getTeamManager().kickMember(team, targetMember, sender.getName());
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-kick-success",
                Placeholder.parsed("player", targetMember.getName()),
                Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Sets a chosen member as leader of a named team. args[2] is the team and args[3] is the
     * player, who must already be a member of that team.
     */
    private boolean adminTransfer(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin transfer <team> <player></red>"));
            return true;
        }
        String teamName = args[2];
        String playerName = args[3];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        // Same case-insensitive first-match member scan as the other name lookups in this class.
        Member targetMember = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(playerName)) {
                targetMember = m;
                break;
            }
        }
        if (targetMember == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("admin-player-not-in-team",
                    Placeholder.unparsed("player", playerName),
                    Placeholder.parsed("team", team.getName())));
            return true;
        }
        // Picking the current leader is rejected so the demotion step below cannot demote the
        // chosen player.
        if (targetMember.getRank() == TeamRank.LEADER) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>That player is already the leader of the team.</red>"));
            return true;
        }
        // The old leader is demoted to CO_LEADER before the target is promoted, so the team ends
        // with a single leader. If getLeader returns null, the target is promoted without any
        // demotion.
        Member oldLeader = team.getLeader();
        if (oldLeader != null) {
            oldLeader.setRank(TeamRank.CO_LEADER);
            plugin.getDatabaseManager().saveMember(oldLeader);
        }
        // Both rank changes are saved one member at a time. The team broadcast reuses the
        // promote-success message with the leader rank name.
        targetMember.setRank(TeamRank.LEADER);
        plugin.getDatabaseManager().saveMember(targetMember);
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", targetMember.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-transfer-success",
                Placeholder.parsed("player", targetMember.getName()),
                Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Sets ELO to an exact value. Only a lower bound applies: with minElo 0, "-5" is refused,
     * while any larger int is accepted.
     */
    private boolean adminSetElo(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin setelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        int amount;
        try {
            // Integer.parseInt throws for decimals such as "3.5", for non-numbers and for values
            // outside the int range. Each of these is reported as "must be an integer".
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        // The floor comes from config through getMinElo. The value is compared before any state
        // changes, so a refused amount leaves the team untouched.
        int minElo = plugin.getPluginConfig().getMinElo();
        if (amount < minElo) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize(
                    "<red>Amount cannot be lower than the minimum ELO config limit (" + minElo + ").</red>"));
            return true;
        }
        // The in-memory team is changed first, then saved, then the admin and the team are
        // notified.
        team.setElo(amount);
        plugin.getDatabaseManager().saveTeam(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-setelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(amount))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<green>Your team's ELO has been forcefully set to <yellow>" + amount + "</yellow> ELO by an administrator.</green>"));
        return true;
    }

    /**
     * Adds a positive amount to the current ELO. Example: a team at 1000 with amount 50 ends at
     * 1050, and the admin message reports 50 while the broadcast shows both 50 and 1050.
     */
    private boolean adminAddElo(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin addelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        int amount;
        try {
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        // Zero and negative amounts are refused. Lowering ELO goes through takeelo, which applies
        // the minimum.
        if (amount <= 0) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be positive.</red>"));
            return true;
        }
        int newElo = team.getElo() + amount;
        team.setElo(newElo);
        plugin.getDatabaseManager().saveTeam(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-addelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(amount))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<green>An administrator has added <yellow>+" + amount + "</yellow> ELO to your team (New ELO: <yellow>" + newElo + "</yellow> ELO).</green>"));
        return true;
    }

    /**
     * Subtracts ELO but clamps the result at the configured minimum, and reports the amount
     * actually removed rather than the amount requested.
     */
    private boolean adminTakeElo(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin takeelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        int amount;
        try {
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        if (amount <= 0) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be positive.</red>"));
            return true;
        }
        int minElo = plugin.getPluginConfig().getMinElo();
        // Example: ELO 120, minElo 100, amount 50. Math.max(100, 70) gives 100, so takenAmount is
        // 120 - 100 = 20 and both messages report 20, not 50.
        int newElo = Math.max(minElo, team.getElo() - amount);
        // takenAmount must be computed before setElo, because getElo still returns the old value
        // at this point.
        int takenAmount = team.getElo() - newElo;
        team.setElo(newElo);
        plugin.getDatabaseManager().saveTeam(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-takeelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(takenAmount))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<red>An administrator has taken <yellow>-" + takenAmount + "</yellow> ELO from your team (New ELO: <yellow>" + newElo + "</yellow> ELO).</red>"));
        return true;
    }

    /**
     * Admin tag override. Only the MiniMessage parse is checked: the colour permissions,
     * style-only rule and length limits of the player /team tag path do not apply.
     */
    private boolean adminSetTag(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin tag <team> <tag></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        // Only args[3] is used, so the tag is a single space-free word and any further arguments
        // are ignored.
        String tag = args[3];
        // The parsed result is discarded. The call is kept only so that any exception from the
        // parser rejects the tag before it is stored.
        try {
            MiniMessage.miniMessage().deserialize(tag);
        } catch (Exception e) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Invalid tag formatting. Tag uses MiniMessage.</red>"));
            return true;
        }
        team.setTag(tag);
        plugin.getDatabaseManager().saveTeam(team);
        // The stored raw tag is passed through the config's formatTag and parsed once. The
        // resulting component is reused for both the admin reply and the team broadcast.
        String formattedTag = plugin.getPluginConfig().formatTag(tag);
        Component tagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-tag-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.component("tag", tagComponent)));
        team.broadcast(plugin.getPluginConfig().getMessage("tag-updated", Placeholder.component("tag", tagComponent)));
        return true;
    }

    /**
     * Lets an admin open any team's vault. The checks run in order: player sender, then vault
     * feature enabled, then argument count, then team lookup.
     */
    private boolean adminOpenVault(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin openvault <team></red>"));
            return true;
        }
        Player player = (Player) sender;
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        // A team with no vault object gets a message instead of an openInventory call.
        if (team.getVault() != null) {
            player.openInventory(team.getVault());
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<green>Opened vault of team <yellow>" + team.getName() + "</yellow>.</green>"));
        } else {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>This team's vault is not initialized.</red>"));
        }
        return true;
    }

    /**
     * Creates a team led by the sender. Checks run in order: player sender, name present, name
     * format, sender not already in a team, name not taken. The first failure ends the command
     * with its own message.
     */
    private boolean createTeam(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team create <name>")));
            return true;
        }
        String name = args[1];
        // The name must be 3 to 16 characters from ASCII letters, digits, underscore and dash.
        // "ab" and a 17-character name fail, while "Red_Team-1" passes.
        if (!name.matches("^[a-zA-Z0-9_-]{3,16}$")) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Team name must be 3-16 characters and alphanumeric (dashes/underscores allowed).</red>"));
            return true;
        }
        if (plugin.getTeamManager().getPlayerTeam(player) != null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("already-in-team"));
            return true;
        }
        if (plugin.getTeamManager().getTeamByName(name) != null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-already-exists", Placeholder.parsed("name", name)));
            return true;
        }
        // The reply uses the name on the returned Team rather than the typed argument.
        Team team = plugin.getTeamManager().createTeam(name, player);
        player.sendMessage(plugin.getPluginConfig().getMessage("team-created", Placeholder.parsed("name", team.getName())));
        return true;
    }

    /**
     * Invites an online player. The sender needs OFFICER or higher, and the target must be online,
     * not the sender and not in any team.
     */
    private boolean invitePlayer(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        // A null Member despite a non-null team is treated the same as too low a rank.
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.OFFICER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team invite <player>")));
            return true;
        }
        String targetName = args[1];
        // isOnline is checked as well as null, so a Player object that is not online is also
        // reported as not found.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.unparsed("name", targetName)));
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot invite yourself.</red>"));
            return true;
        }
        if (plugin.getTeamManager().getPlayerTeam(target) != null) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>That player is already in a team.</red>"));
            return true;
        }
        // Only current members are counted, not pending invites, so several invites can be open at
        // once. acceptInvite repeats this check when an invite is used.
        int maxLimit = plugin.getPluginConfig().getMaxMembers();
        if (team.getMembers().size() >= maxLimit) {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-limit-reached", Placeholder.parsed("limit", String.valueOf(maxLimit))));
            return true;
        }
        // A false result from the manager is reported as invite-already-sent. Nothing is sent from
        // here on success.
        boolean sent = plugin.getTeamManager().invitePlayer(team, player, target);
        if (!sent) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-already-sent"));
        }
        return true;
    }

    /**
     * Joins a team through a pending invite. The player must not be in a team, the named team must
     * exist, an invite for this player and team id must exist, and the team must have room.
     */
    private boolean acceptInvite(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        if (plugin.getTeamManager().getPlayerTeam(player) != null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("already-in-team"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team accept <team>")));
            return true;
        }
        String teamName = args[1];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        if (plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId()) == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-not-found", Placeholder.parsed("team", team.getName())));
            return true;
        }
        // The team may have filled after the invite was sent, so capacity is checked again at
        // accept time.
        int maxLimit = plugin.getPluginConfig().getMaxMembers();
        if (team.getMembers().size() >= maxLimit) {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-limit-reached", Placeholder.parsed("limit", String.valueOf(maxLimit))));
            return true;
        }
        // The invite is removed before the member is added, so the same invite cannot be used
        // twice.
        plugin.getTeamManager().removeInvite(player.getUniqueId(), team.getId());
        plugin.getTeamManager().addMember(team, player);
        player.sendMessage(plugin.getPluginConfig().getMessage("invite-accepted", Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Declines a pending invite. Unlike accept, it does not require the player to be free of a
     * team, so an invite can be cleared at any time.
     */
    private boolean denyInvite(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team deny <team>")));
            return true;
        }
        String teamName = args[1];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", teamName)));
            return true;
        }
        if (plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId()) == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-not-found", Placeholder.parsed("team", team.getName())));
            return true;
        }
        plugin.getTeamManager().removeInvite(player.getUniqueId(), team.getId());
        player.sendMessage(plugin.getPluginConfig().getMessage("invite-declined", Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Removes a member of the sender's own team. The sender needs CO_LEADER or higher and a
     * strictly higher rank level than the target.
     */
    private boolean kickMember(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team kick <player>")));
            return true;
        }
        String targetName = args[1];
        // Case-insensitive first-match scan of the sender's team. Players outside the team are
        // reported as target-not-in-team.
        Member target = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(targetName)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }
        if (target.getPlayerId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getPluginConfig().getMessage("cannot-kick-self"));
            return true;
        }
        // Equal levels are refused as well as higher ones. For example, a co-leader cannot kick
        // another co-leader or the leader.
        if (self.getRank().getLevel() <= target.getRank().getLevel()) {
            player.sendMessage(plugin.getPluginConfig().getMessage("cannot-kick-higher", Placeholder.parsed("player", target.getName())));
            return true;
        }
        // The manager carries out the removal and any announcement. No reply is sent from here on
        // success.
        plugin.getTeamManager().kickMember(team, target, player.getName());
        return true;
    }

    /**
     * Raises a member by one rank, using TeamRank.getNext. The sender needs CO_LEADER or higher.
     */
    private boolean promoteMember(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("promote-insufficient-rank"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team promote <player>")));
            return true;
        }
        String targetName = args[1];
        Member target = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(targetName)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }
        if (target.getPlayerId().equals(player.getUniqueId())) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot promote yourself.</red>"));
            return true;
        }
        // A null next rank, or a target already at LEADER, means there is nothing above, and
        // promote-already-max is sent.
        TeamRank currentRank = target.getRank();
        TeamRank next = currentRank.getNext();
        if (next == null || currentRank == TeamRank.LEADER) {
            player.sendMessage(plugin.getPluginConfig().getMessage("promote-already-max", Placeholder.parsed("player", target.getName())));
            return true;
        }
        // Promotion into CO_LEADER is reserved for the LEADER. A co-leader trying to raise an
        // officer therefore gets no-permission, while the leader succeeds.
        if (next == TeamRank.CO_LEADER && self.getRank() != TeamRank.LEADER) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        // Leadership is never granted through promote. A next rank of LEADER points the sender to
        // /team transfer instead.
        if (next == TeamRank.LEADER) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot promote a player to Leader. Use /team transfer <player> to transfer leadership.</red>"));
            return true;
        }
        // The new rank is saved before the broadcast, which names the target and the config
        // display name of the new rank.
        target.setRank(next);
        plugin.getDatabaseManager().saveMember(target);
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", target.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(next))));
        return true;
    }

    /**
     * Hands leadership from the sender to another member. The sender must be LEADER and the target
     * must be exactly CO_LEADER.
     */
    private boolean transferLeadership(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || self.getRank() != TeamRank.LEADER) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team transfer <player>")));
            return true;
        }
        String targetName = args[1];
        Member target = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(targetName)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }
        if (target.getPlayerId().equals(player.getUniqueId())) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot transfer leadership to yourself.</red>"));
            return true;
        }
        if (target.getRank() != TeamRank.CO_LEADER) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You can only transfer leadership to a Co-Leader.</red>"));
            return true;
        }
        // Both ranks are swapped in memory before either is saved, and the old leader drops to
        // CO_LEADER. Example: leader A and co-leader B end as co-leader A and leader B.
        self.setRank(TeamRank.CO_LEADER);
        target.setRank(TeamRank.LEADER);
        plugin.getDatabaseManager().saveMember(self);
        plugin.getDatabaseManager().saveMember(target);
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", target.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
        return true;
    }

    /**
     * Lowers a member by one rank, using TeamRank.getPrevious. The sender needs CO_LEADER or
     * higher and a strictly higher level than the target.
     */
    private boolean demoteMember(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("demote-insufficient-rank"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team demote <player>")));
            return true;
        }
        String targetName = args[1];
        Member target = null;
        for (Member m : team.getMembers()) {
            if (m.getName().equalsIgnoreCase(targetName)) {
                target = m;
                break;
            }
        }
        if (target == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }
        if (target.getPlayerId().equals(player.getUniqueId())) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot demote yourself.</red>"));
            return true;
        }
        // Equal or higher targets are refused, so a co-leader can demote officers and members but
        // not another co-leader or the leader.
        if (self.getRank().getLevel() <= target.getRank().getLevel()) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        TeamRank currentRank = target.getRank();
        TeamRank previous = currentRank.getPrevious();
        // A null previous rank means the target is already at the lowest rank, and
        // demote-already-min is sent.
        if (previous == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("demote-already-min", Placeholder.parsed("player", target.getName())));
            return true;
        }
        target.setRank(previous);
        plugin.getDatabaseManager().saveMember(target);
        team.broadcast(plugin.getPluginConfig().getMessage("demote-success",
                Placeholder.parsed("player", target.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(previous))));
        return true;
    }

    /**
     * Sets the team tag. Permission filtering runs first, then the parse, the style-only rule and
     * the visible length limits.
     */
    private boolean setTeamTag(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team tag <tag>")));
            return true;
        }
        String newTag = args[1];
        // Without aceteams.tag.colors, any '<' or '&' and the other listed character are refused
        // outright, which limits such players to unformatted text.
        if (!player.hasPermission("aceteams.tag.colors")) {
            if (newTag.contains("<") || newTag.contains("&") || newTag.contains("\u00a7")) {
                player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not have permission to use colors or styling tags in your team tag.</red>"));
                return true;
            }
        } else {
            // With colours but without aceteams.tag.gradients, a case-insensitive substring test
            // refuses "gradient" or "rainbow" anywhere in the tag. This also catches a plain tag
            // that merely contains one of those words.
            if (!player.hasPermission("aceteams.tag.gradients")) {
                String lower = newTag.toLowerCase();
                if (lower.contains("gradient") || lower.contains("rainbow")) {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not have permission to use gradients or rainbows in your team tag.</red>"));
                    return true;
                }
            }
        }
        // Any exception from the parser is reported as invalid formatting and nothing is stored.
        Component parsedTag;
        try {
            parsedTag = MiniMessage.miniMessage().deserialize(newTag);
        } catch (Exception e) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Invalid tag formatting. Tag uses MiniMessage.</red>"));
            return true;
        }
        // Length is measured on the visible text only. "<red>ABC</red>" counts as 3 characters, so
        // markup never counts toward the limits.
        String plainTag = PlainTextComponentSerializer.plainText().serialize(parsedTag);
        // The style-only rule is applied to the raw string, not the parsed component, so the
        // config decides which tags are allowed by inspecting the markup itself.
        if (!plugin.getPluginConfig().isStyleOnlyTag(newTag)) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Only colors and styling tags can be used in your team tag.</red>"));
            return true;
        }
        int minLen = plugin.getPluginConfig().getTagMinLength();
        int maxLen = plugin.getPluginConfig().getTagMaxLength();
        // Both bounds are inclusive and come from config. With min 2 and max 6, a 1-character or a
        // 7-character visible tag is refused.
        if (plainTag.length() < minLen || plainTag.length() > maxLen) {
            player.sendMessage(plugin.getPluginConfig().getMessage("tag-invalid",
                    Placeholder.parsed("min", String.valueOf(minLen)),
                    Placeholder.parsed("max", String.valueOf(maxLen))));
            return true;
        }
        // The raw MiniMessage tag is stored. formatTag is applied only when the tag is displayed.
        team.setTag(newTag);
        plugin.getDatabaseManager().saveTeam(team);
        String formattedTag = plugin.getPluginConfig().formatTag(newTag);
        Component tagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        team.broadcast(plugin.getPluginConfig().getMessage("tag-updated", Placeholder.component("tag", tagComponent)));
        // The hint is sent to the sender only, not to the team, and only when getMessage returned
        // something other than the empty component.
        Component hint = plugin.getPluginConfig().getMessage("tag-create-hint");
        if (hint != Component.empty()) {
            player.sendMessage(hint);
        }
        return true;
    }

    /**
     * With no argument, shows the sender's own team. With an argument, the argument is tried as a
     * team name first and then as a player name, so "/team info Steve" shows Steve's team unless a
     * team is itself named Steve.
     */
    private boolean showInfo(CommandSender sender, String[] args) {
        Team team = null;
        if (args.length < 2) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Console must specify team name or player. Usage: /team info <team|player></red>"));
                return true;
            }
            Player player = (Player) sender;
            team = plugin.getTeamManager().getPlayerTeam(player);
            if (team == null) {
                player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
                return true;
            }
        } else {
            // The team-name lookup wins over the player-name lookup when a string matches both.
            String query = args[1];
            team = plugin.getTeamManager().getTeamByName(query);
            if (team == null) {
                team = plugin.getTeamManager().getTeamByPlayerName(query);
            }
        }
        if (team == null) {
            // args[1] is present here, because the branch without an argument has already returned
            // whenever the team is null.
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.unparsed("name", args[1])));
            return true;
        }
        showTeamInfo(sender, team);
        return true;
    }

    /**
     * Builds the info block from config format strings: header, tag, stats, member counts, one
     * line per member, then footer. Each part is filled through named MiniMessage placeholders.
     */
    private void showTeamInfo(CommandSender sender, Team team) {
        Component tagComponent = Component.empty();
        // A null or empty tag is shown as a gray "None" instead of an empty slot.
        if (team.getTag() != null && !team.getTag().isEmpty()) {
            String formattedTag = plugin.getPluginConfig().formatTag(team.getTag());
            tagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        } else {
            tagComponent = MiniMessage.miniMessage().deserialize("<gray>None</gray>");
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(
                plugin.getPluginConfig().getInfoHeaderFormat(),
                Placeholder.parsed("team_name", team.getName())
        ));
        sender.sendMessage(MiniMessage.miniMessage().deserialize(
                plugin.getPluginConfig().getInfoTagFormat(),
                Placeholder.component("tag", tagComponent)
        ));
        sender.sendMessage(MiniMessage.miniMessage().deserialize(
                plugin.getPluginConfig().getInfoStatsFormat(),
                Placeholder.parsed("elo", String.valueOf(team.getElo())),
                Placeholder.parsed("kills", String.valueOf(team.getKills())),
                Placeholder.parsed("deaths", String.valueOf(team.getDeaths()))
        ));
        sender.sendMessage(MiniMessage.miniMessage().deserialize(
                plugin.getPluginConfig().getInfoMembersFormat(),
                Placeholder.parsed("online", String.valueOf(team.getOnlineCount())),
                Placeholder.parsed("total", String.valueOf(team.getMembers().size()))
        ));
        // Members are sorted by rank level, highest first. Stream.sorted is stable for ordered
        // streams, so members of equal rank keep their getMembers order.
        List<Member> sortedMembers = team.getMembers().stream()
                .sorted((m1, m2) -> Integer.compare(m2.getRank().getLevel(), m1.getRank().getLevel()))
                .collect(Collectors.toList());
        for (Member m : sortedMembers) {
            // Bukkit.getPlayer(UUID) finds only online players, so a non-null result marks the
            // member as online.
            Player p = Bukkit.getPlayer(m.getPlayerId());
            boolean isOnline = (p != null);
            String statusText = isOnline ? "Online" : "Offline";
            String prefix = plugin.getPluginConfig().getRankPrefix(m.getRank());
            NamedTextColor statusColorCode = isOnline ? NamedTextColor.GREEN : NamedTextColor.RED;
            // Registers a status_color styling tag, letting the member-line format colour text
            // green for online members and red for offline ones.
            TagResolver.Single statusColorPlaceholder = TagResolver.resolver("status_color", Tag.styling(statusColorCode));
            sender.sendMessage(MiniMessage.miniMessage().deserialize(
                    plugin.getPluginConfig().getInfoMemberLineFormat(),
                    statusColorPlaceholder,
                    Placeholder.parsed("rank_prefix", prefix),
                    Placeholder.parsed("player_name", m.getName()),
                    Placeholder.parsed("status_text", statusText)
            ));
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoFooterFormat()));
    }

    /**
     * Delegates the whole departure to the team manager after confirming the sender is in a team.
     * No reply is sent from here.
     */
    private boolean leaveTeam(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        if (plugin.getTeamManager().getPlayerTeam(player) == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        plugin.getTeamManager().leaveTeam(player);
        return true;
    }

    /**
     * Disbands the sender's team. Only the LEADER may do this, and the confirmation goes only to
     * the sender.
     */
    private boolean disbandTeam(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || self.getRank() != TeamRank.LEADER) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        plugin.getTeamManager().disbandTeam(team);
        player.sendMessage(plugin.getPluginConfig().getMessage("team-disbanded"));
        return true;
    }

    /**
     * With no message, toggles the player's team chat mode through the manager. Otherwise the
     * remaining arguments are joined and sent once to the team.
     */
    private boolean sendTeamChat(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        if (args.length < 2) {
            plugin.getTeamManager().toggleTeamChat(player);
        } else {
            // Joins args[1..] with single spaces. Example: "/team chat gg all" sends "gg all".
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            plugin.getTeamManager().sendTeamChat(player, team, message);
        }
        return true;
    }

    /**
     * Flips the team's friendly-fire flag. The sender needs CO_LEADER or higher, and the global
     * force setting blocks any change.
     */
    private boolean toggleFriendlyFire(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        // When the config forces friendly fire, the team flag is left untouched, even by leaders.
        if (plugin.getPluginConfig().isFriendlyFireForced()) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Friendly fire is globally forced on this server and cannot be changed.</red>"));
            return true;
        }
        // The new value is the inverse of the stored one. It is saved before the broadcast, which
        // names the player who changed it.
        boolean newValue = !team.getFriendlyFire();
        team.setFriendlyFire(newValue);
        plugin.getDatabaseManager().saveTeam(team);
        String status = newValue ? "<green>ENABLED</green>" : "<red>DISABLED</red>";
        team.broadcast(MiniMessage.miniMessage().deserialize("<yellow>Friendly Fire has been " + status + " by " + player.getName() + ".</yellow>"));
        return true;
    }

    /**
     * Needs aceteams.admin.reload. The config is reloaded first, then the database connection is
     * shut down and initialized again, in that order, before success is reported.
     */
    private boolean reloadConfig(CommandSender sender) {
        if (!sender.hasPermission("aceteams.admin.reload")) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        plugin.getPluginConfig().reload();
        plugin.getDatabaseManager().shutdown();
        plugin.getDatabaseManager().initialize();
        sender.sendMessage(plugin.getPluginConfig().getMessage("reload-success"));
        return true;
    }

    /**
     * Opens the sender's team vault. Any member may use it regardless of rank, as long as the
     * vault feature is enabled.
     */
    private boolean openVault(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        if (team.getVault() != null) {
            player.openInventory(team.getVault());
        } else {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Your team's vault is not initialized properly.</red>"));
        }
        return true;
    }

    /**
     * Shows the team vault log to CO_LEADER or higher. The command returns at once after the
     * "Loading..." line, and the results arrive later.
     */
    private boolean showVaultHistory(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }
        Member self = team.getMember(player.getUniqueId());
        if (self == null || !self.getRank().isAtLeast(TeamRank.CO_LEADER)) {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You must be a Co-Leader or Leader to view the Vault History.</red>"));
            return true;
        }

        player.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Vault History</gradient> <gray>Loading...</gray>"));
        // History loads asynchronously; results are shown back on the main thread
        plugin.getDatabaseManager().loadVaultHistory(team.getId()).thenAccept(logs -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Each log line is parsed as MiniMessage. An empty log gets a single notice
                // instead of a header.
                if (logs.isEmpty()) {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>The vault history is currently empty.</red>"));
                } else {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + team.getName() + " Vault History</gradient>"));
                    for (String line : logs) {
                        player.sendMessage(MiniMessage.miniMessage().deserialize(line));
                    }
                }
            });
        });
        return true;
    }

    /**
     * Completions depend on how many arguments are typed. Each list is narrowed by filterByPrefix
     * against the word being typed. Unmatched cases fall through to an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First-word options follow the same vault flag and permission nodes that sendHelp uses,
        // so hidden commands are not suggested.
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>(Arrays.asList(
                    "help", "create", "invite", "accept", "deny", "kick", "promote", "demote", "transfer", "tag", "info", "leave", "disband", "chat", "friendlyfire"
            ));
            if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
                subCommands.add("vault");
                subCommands.add("vaulthistory");
            }
            if (sender.hasPermission("aceteams.admin.reload")) {
                subCommands.add("reload");
            }
            if (sender.hasPermission("aceteams.admin")) {
                subCommands.add("admin");
            }
            return filterByPrefix(subCommands, args[0]);
        }

        String sub = args[0].toLowerCase();
        if (args.length == 2) {
            // Admin subcommands are suggested only to aceteams.admin holders. For others, "admin"
            // falls through to the player cases and to an empty list.
            if (sub.equals("admin") && sender.hasPermission("aceteams.admin")) {
                List<String> adminSubs = new ArrayList<>(Arrays.asList(
                        "help", "disband", "kick", "transfer", "setelo", "addelo", "takeelo", "tag"
                ));
                if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false)) {
                    adminSubs.add("openvault");
                }
                return filterByPrefix(adminSubs, args[1]);
            }
            // Info accepts a team or a player name, so both the loaded team names and online
            // player names are offered.
            if (sub.equals("info")) {
                List<String> names = new ArrayList<>();
                names.addAll(plugin.getTeamManager().getTeams().values().stream()
                        .map(Team::getName).collect(Collectors.toList()));
                names.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName).collect(Collectors.toList()));
                return filterByPrefix(names, args[1]);
            }
            // The remaining second-word completions depend on the sender's own team, so the
            // console gets none.
            if (!(sender instanceof Player)) return Collections.emptyList();
            Player player = (Player) sender;
            Team team = plugin.getTeamManager().getPlayerTeam(player);
            switch (sub) {
                case "invite":
                    // Only officers or higher get invite suggestions, limited to online players
                    // not in any team, which matches the invitePlayer checks.
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.OFFICER)) {
                        List<String> online = Bukkit.getOnlinePlayers().stream()
                                .filter(p -> plugin.getTeamManager().getPlayerTeam(p) == null)
                                .map(Player::getName)
                                .collect(Collectors.toList());
                        return filterByPrefix(online, args[1]);
                    }
                    break;
                // Lists every loaded team that holds a pending invite for this player. The loop
                // checks each team in turn.
                case "accept":
                case "deny":
                    List<String> invites = new ArrayList<>();
                    for (Team t : plugin.getTeamManager().getTeams().values()) {
                        if (plugin.getTeamManager().getInvite(player.getUniqueId(), t.getId()) != null) {
                            invites.add(t.getName());
                        }
                    }
                    return filterByPrefix(invites, args[1]);
                case "kick":
                    // Suggests only members with a strictly lower rank level than the sender, the
                    // same rule kickMember enforces.
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.CO_LEADER)) {
                        Member self = team.getMember(player.getUniqueId());
                        List<String> targets = team.getMembers().stream()
                                .filter(m -> !m.getPlayerId().equals(player.getUniqueId()) && self.getRank().getLevel() > m.getRank().getLevel())
                                .map(Member::getName)
                                .collect(Collectors.toList());
                        return filterByPrefix(targets, args[1]);
                    }
                    break;
                case "promote":
                case "demote":
                case "transfer":
                    // These suggest every other member to CO_LEADER or higher. The handlers apply
                    // the finer rules, such as transfer requiring LEADER and a CO_LEADER target.
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.CO_LEADER)) {
                        List<String> targets = team.getMembers().stream()
                                .filter(m -> !m.getPlayerId().equals(player.getUniqueId()))
                                .map(Member::getName)
                                .collect(Collectors.toList());
                        return filterByPrefix(targets, args[1]);
                    }
                    break;
            }
        }
        // Third word of admin commands. Subcommands that take a team get team names, and kick gets
        // player names.
        if (args.length == 3) {
            if (sub.equals("admin") && sender.hasPermission("aceteams.admin")) {
                String adminSub = args[1].toLowerCase();
                if (adminSub.equals("disband") || adminSub.equals("transfer") || adminSub.equals("setelo") || adminSub.equals("addelo") || adminSub.equals("takeelo") || adminSub.equals("tag") || adminSub.equals("openvault")) {
                    List<String> teamNames = plugin.getTeamManager().getTeams().values().stream()
                            .map(Team::getName)
                            .collect(Collectors.toList());
                    return filterByPrefix(teamNames, args[2]);
                } else if (adminSub.equals("kick")) {
                    // The HashSet merges online players with the stored names of all team members,
                    // removing duplicates. Its iteration order is unspecified, so suggestions are
                    // unordered.
                    Set<String> allPlayers = new HashSet<>();
                    allPlayers.addAll(Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .collect(Collectors.toList()));
                    for (Team t : plugin.getTeamManager().getTeams().values()) {
                        for (Member m : t.getMembers()) {
                            allPlayers.add(m.getName());
                        }
                    }
                    return filterByPrefix(new ArrayList<>(allPlayers), args[2]);
                }
            }
        }
        // For "/team admin transfer <team>", members of that team are offered as the new leader.
        // Nothing is offered if the team name does not resolve.
        if (args.length == 4) {
            if (sub.equals("admin") && args[1].equalsIgnoreCase("transfer") && sender.hasPermission("aceteams.admin")) {
                String targetTeam = args[2];
                Team team = plugin.getTeamManager().getTeamByName(targetTeam);
                if (team != null) {
                    List<String> targets = team.getMembers().stream()
                            .map(Member::getName)
                            .collect(Collectors.toList());
                    return filterByPrefix(targets, args[3]);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match: with options ["create", "chat"] and prefix "CH", the result
     * is ["chat"]. A null or empty prefix returns the given list itself, unfiltered.
     */
    private List<String> filterByPrefix(List<String> options, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return options;
        }
        String lower = prefix.toLowerCase();
        return options.stream()
                .filter(opt -> opt.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
