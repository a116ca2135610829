/*
 * Handles the /team command and its tab completion for a team plugin on Bukkit. onCommand
 * lowercases the first argument and sends it to one handler per subcommand; "admin" goes to a
 * second dispatcher that reads its action from the second argument. Each handler checks its own
 * preconditions in a fixed order: a player sender, then team membership, then rank, then argument
 * count, then target lookup. It then changes the team or member objects, persists them through the
 * plugin's database manager and reports through configured messages or team broadcasts. Every path
 * returns true, so Bukkit never prints the command's registered usage text.
 */
package org.brisaTor.aceTeams.command;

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
import org.brisator.aceteams.core.Member;
import org.brisator.aceteams.core.Team;
import org.brisaTor.aceTeams.model.TeamInvite;
import org.brisaTor.aceTeams.model.TeamRank;

/**
 * Implements both the executor and the completer, so one instance can be registered for both
 * roles. Neither role keeps any state between calls beyond the plugin reference.
 */
public class TeamCommand implements CommandExecutor, TabCompleter
{
    /**
     * Single entry point for shared services: the team manager, plugin config, GUI manager and
     * database manager are all fetched through it on every call, never cached here.
     */
    private final AceTeams plugin;

    public TeamCommand(AceTeams plugin)
    {
        this.plugin = plugin;
    }

    /**
     * With no arguments a player gets a GUI and the console gets the text help. Otherwise the
     * subcommand is matched case-insensitively because args[0] is lowercased first. Every branch
     * returns true, including unknown subcommands, which get the "invalid-args" message pointing
     * to /team help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length == 0)
        {
            // Players are routed by whether they already belong to a team: no team opens the
            // no-team menu, a team opens the dashboard.
            if (sender instanceof Player player)
            {
                Team team = plugin.getTeamManager().getPlayerTeam(player);
                if (team == null)
                {
                    plugin.getGuiManager().openNoTeamMenu(player);
                }
                else
                {
                    plugin.getGuiManager().openDashboard(player);
                }
            }
            else
            {
                // The console has no inventory to show a GUI in, so it falls back to the help
                // listing.
                sendHelp(sender);
            }
            return true;
        }

        // The lowercase copy drives the switch only; the later arguments keep their original case,
        // so names passed to handlers are matched by each handler's own rules.
        String sub = args[0].toLowerCase();
        switch (sub)
        {
            case "help" -> {
                sendHelp(sender);
                return true;
            }
            case "create" -> {
                return handleCreate(sender, args);
            }
            case "invite" -> {
                return handleInvite(sender, args);
            }
            case "accept" -> {
                return handleAccept(sender, args);
            }
            case "deny" -> {
                return handleDeny(sender, args);
            }
            case "kick" -> {
                return handleKick(sender, args);
            }
            case "promote" -> {
                return handlePromote(sender, args);
            }
            case "demote" -> {
                return handleDemote(sender, args);
            }
            case "transfer" -> {
                return handleTransfer(sender, args);
            }
            case "tag" -> {
                return handleTag(sender, args);
            }
            case "info" -> {
                return handleInfo(sender, args);
            }
            case "leave" -> {
                return handleLeave(sender, args);
            }
            case "disband" -> {
                return handleDisband(sender, args);
            }
            case "chat" -> {
                return handleChat(sender, args);
            }
            case "friendlyfire" -> {
                return handleFriendlyFire(sender, args);
            }
            case "vault" -> {
                return handleVault(sender, args);
            }
            case "vaulthistory" -> {
                return handleVaultHistory(sender, args);
            }
            case "reload" -> {
                return handleReload(sender);
            }
            // Admin permission is checked inside handleAdmin, not here, so a sender without it
            // still reaches that method and gets "no-permission" there.
            case "admin" -> {
                return handleAdmin(sender, args);
            }
            default -> {
                sender.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team help")));
                return true;
            }
        }
    }

    /**
     * Builds the help listing line by line from fixed MiniMessage strings. The heading uses the
     * configured GUI name, and some lines are shown only when their feature or permission applies,
     * so the listing matches what the sender can run.
     */
    private void sendHelp(CommandSender sender)
    {
        String guiName = plugin.getPluginConfig().getGuiName();
        // The GUI name is spliced into the MiniMessage source before parsing, so any tags inside
        // the configured name are rendered as formatting.
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + guiName + " Help</gradient> <gray>Commands List:</gray>"));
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
        // The vault lines depend on settings.vault-enabled, defaulting to false when the key is
        // absent, the same key the vault handlers check.
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team vault</yellow> <gray>- Open the team's shared vault</gray>"));
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team vaulthistory</yellow> <gray>- View the history of the team vault</gray>"));
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team leave</yellow> <gray>- Leave your current team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team disband</yellow> <gray>- Disband your team (Leader only)</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team chat [message]</yellow> <gray>- Toggle team chat or send a message</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team friendlyfire</yellow> <gray>- Toggle friendly fire for your team</gray>"));
        // Reload and admin each have their own permission node, so a sender may see one of these
        // lines without the other.
        if (sender.hasPermission("aceteams.admin.reload"))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team reload</yellow> <gray>- Reload the configuration</gray>"));
        }
        if (sender.hasPermission("aceteams.admin"))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>/team admin</red> <gray>- Administrative team control commands</gray>"));
        }
        // Fixed gray footer line that ends the listing; sendAdminHelp prints the same line.
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015</gray>"));
    }

    /**
     * Creates a new team led by the sender. Checks run in this order: player sender, name given,
     * name format, sender not already in a team, name not taken. Only then is createTeam called,
     * and the confirmation uses the name returned on the created team.
     */
    private boolean handleCreate(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team create <name>")));
            return true;
        }

        String teamName = args[1];
        // The pattern allows 3 to 16 characters, each a letter, digit, underscore or hyphen;
        // "Ace_Team-1" passes, while "ab" (too short) or "my team" (space) fail. A name with a
        // space cannot arrive here anyway, because only args[1] is read.
        if (!teamName.matches("^[a-zA-Z0-9_-]{3,16}$"))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Team name must be 3-16 characters and alphanumeric (dashes/underscores allowed).</red>"));
            return true;
        }

        // A player may be in one team at a time; the same check guards accepting an invite.
        if (plugin.getTeamManager().getPlayerTeam(player) != null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("already-in-team"));
            return true;
        }

        // Duplicate names are refused by looking the name up in the team manager before creating.
        if (plugin.getTeamManager().getTeamByName(teamName) != null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-already-exists", Placeholder.parsed("name", teamName)));
            return true;
        }

        Team team = plugin.getTeamManager().createTeam(teamName, player);
        // The message uses team.getName() from the created team rather than the typed text.
        player.sendMessage(plugin.getPluginConfig().getMessage("team-created", Placeholder.parsed("name", team.getName())));
        return true;
    }

    /**
     * Sends a team invite to an online player. The inviter must be at least OFFICER, and the
     * target must be online, someone other than the inviter, in no team, and the team must have
     * room. The team manager's invitePlayer returns false when the invite cannot be added, which
     * is reported as already sent.
     */
    private boolean handleInvite(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        // The member record is looked up again from the team so its rank can be checked; a null
        // record is treated the same as too low a rank.
        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.OFFICER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team invite <player>")));
            return true;
        }

        // Bukkit.getPlayer by name finds only online players; the isOnline check rejects anything
        // else.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline())
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.parsed("name", args[1])));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId()))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot invite yourself.</red>"));
            return true;
        }

        Team targetTeam = plugin.getTeamManager().getPlayerTeam(target);
        if (targetTeam != null)
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>That player is already in a team.</red>"));
            return true;
        }

        // The limit counts current members only, not pending invites, so several invites can be
        // outstanding for the last free slot. Example: max 5, 4 members, two invites sent; the
        // first to accept fills the team and the second is refused in handleAccept.
        if (team.getMembers().size() >= plugin.getPluginConfig().getMaxMembers())
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-limit-reached", Placeholder.parsed("limit", String.valueOf(plugin.getPluginConfig().getMaxMembers()))));
            return true;
        }

        // Only the failure case is reported here; any success message is left to invitePlayer.
        boolean invited = plugin.getTeamManager().invitePlayer(team, player, target);
        if (!invited)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-already-sent"));
        }
        return true;
    }

    /**
     * Joins a team through a pending invite named by the team. The sender must not already be in a
     * team. The invite is looked up by the pair of player UUID and team id, so an invite from one
     * team cannot be used to join another.
     */
    private boolean handleAccept(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        if (plugin.getTeamManager().getPlayerTeam(player) != null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("already-in-team"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team accept <team>")));
            return true;
        }

        String targetTeamName = args[1];
        Team team = plugin.getTeamManager().getTeamByName(targetTeamName);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", targetTeamName)));
            return true;
        }

        TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId());
        if (invite == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-not-found", Placeholder.parsed("team", team.getName())));
            return true;
        }

        // Capacity is checked again at accept time because the team may have filled since the
        // invite was sent.
        if (team.getMembers().size() >= plugin.getPluginConfig().getMaxMembers())
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-limit-reached", Placeholder.parsed("limit", String.valueOf(plugin.getPluginConfig().getMaxMembers()))));
            return true;
        }

        // The invite is removed before the member is added, so the same invite cannot be used
        // again after the join.
        plugin.getTeamManager().removeInvite(player.getUniqueId(), team.getId());
        plugin.getTeamManager().addMember(team, player);
        player.sendMessage(plugin.getPluginConfig().getMessage("invite-accepted", Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Declines a pending invite. Unlike accept, it does not require the sender to be free of a
     * team, since it only removes the invite; the team is not notified by this method.
     */
    private boolean handleDeny(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team deny <team>")));
            return true;
        }

        String targetTeamName = args[1];
        Team team = plugin.getTeamManager().getTeamByName(targetTeamName);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", targetTeamName)));
            return true;
        }

        TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(), team.getId());
        if (invite == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invite-not-found", Placeholder.parsed("team", team.getName())));
            return true;
        }

        // Removing the invite is the only state change; the invite is looked up first so a missing
        // one gives "invite-not-found" instead of a silent no-op.
        plugin.getTeamManager().removeInvite(player.getUniqueId(), team.getId());
        player.sendMessage(plugin.getPluginConfig().getMessage("invite-declined", Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Removes a member from the sender's team. The kicker must be at least CO_LEADER and strictly
     * outrank the target, and the target is found by a case-insensitive name scan over the team's
     * members, so offline members can be kicked too.
     */
    private boolean handleKick(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team kick <player>")));
            return true;
        }

        String targetName = args[1];
        Member targetTp = null;
        // The first member whose stored name matches, ignoring case, is taken; the scan stops
        // there.
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(targetName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }

        // Self-kick is refused before the rank comparison; with equal levels it would fail that
        // check anyway, but this gives a clearer message.
        if (targetTp.getPlayerId().equals(player.getUniqueId()))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("cannot-kick-self"));
            return true;
        }

        // Kicking needs a strictly higher level. Example: a CO_LEADER cannot kick another
        // CO_LEADER because the levels are equal, but can kick an OFFICER.
        if (tp.getRank().getLevel() <= targetTp.getRank().getLevel())
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("cannot-kick-higher", Placeholder.parsed("player", targetTp.getName())));
            return true;
        }

        // The kicker's name is passed to kickMember, which performs the removal and any messages.
        plugin.getTeamManager().kickMember(team, targetTp, player.getName());
        return true;
    }

    /**
     * Raises a member one rank via TeamRank.getNext(). CO_LEADER or higher may promote; only the
     * LEADER may raise someone to CO_LEADER; promotion to LEADER is refused here and handled by
     * /team transfer. The new rank is saved and announced to the whole team.
     */
    private boolean handlePromote(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("promote-insufficient-rank"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team promote <player>")));
            return true;
        }

        String targetName = args[1];
        Member targetTp = null;
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(targetName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }

        // Self-promotion is refused outright, so a CO_LEADER cannot raise their own rank through
        // this path.
        if (targetTp.getPlayerId().equals(player.getUniqueId()))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot promote yourself.</red>"));
            return true;
        }

        TeamRank currentRank = targetTp.getRank();
        TeamRank nextRank = currentRank.getNext();

        // Either a null next rank or a target who is already LEADER counts as already at the top.
        if (nextRank == null || currentRank == TeamRank.LEADER)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("promote-already-max", Placeholder.parsed("player", targetTp.getName())));
            return true;
        }

        // Example: a CO_LEADER promoting an OFFICER gets next rank CO_LEADER and is refused here;
        // the same CO_LEADER may promote a MEMBER whose next rank is OFFICER.
        if (nextRank == TeamRank.CO_LEADER && tp.getRank() != TeamRank.LEADER)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        // Reached when the target is a CO_LEADER, whose next rank is LEADER; leadership changes go
        // only through transfer so there is never a second leader.
        if (nextRank == TeamRank.LEADER)
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot promote a player to Leader. Use /team transfer <player> to transfer leadership.</red>"));
            return true;
        }

        // The rank is changed in memory first, then persisted with saveMember, then broadcast with
        // the configured display name of the new rank.
        targetTp.setRank(nextRank);
        plugin.getDatabaseManager().saveMember(targetTp);
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(nextRank))));
        return true;
    }

    /**
     * Hands leadership from the sender to a CO_LEADER of the same team. Only the LEADER may run
     * it, and the target must be another member whose rank is exactly CO_LEADER. The two ranks are
     * swapped: the old leader becomes CO_LEADER and the target becomes LEADER.
     */
    private boolean handleTransfer(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        // An exact LEADER comparison is used here instead of isAtLeast, so a CO_LEADER cannot
        // transfer.
        if (tp == null || tp.getRank() != TeamRank.LEADER)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team transfer <player>")));
            return true;
        }

        String targetName = args[1];
        Member targetTp = null;
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(targetName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }

        if (targetTp.getPlayerId().equals(player.getUniqueId()))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot transfer leadership to yourself.</red>"));
            return true;
        }

        // Requiring CO_LEADER means a MEMBER or OFFICER must be promoted first, with a separate
        // promote for each step.
        if (targetTp.getRank() != TeamRank.CO_LEADER)
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You can only transfer leadership to a Co-Leader.</red>"));
            return true;
        }

        // The old leader is lowered before the new one is raised, and both are saved, so the
        // stored ranks end with one LEADER as long as both saves complete.
        tp.setRank(TeamRank.CO_LEADER);
        targetTp.setRank(TeamRank.LEADER);

        plugin.getDatabaseManager().saveMember(tp);
        plugin.getDatabaseManager().saveMember(targetTp);

        // The announcement reuses the "promote-success" message with the leader rank name instead
        // of a transfer-specific message.
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
        return true;
    }

    /**
     * Lowers a member one rank via TeamRank.getPrevious(). The demoter must be at least CO_LEADER
     * and strictly outrank the target, so a LEADER can demote a CO_LEADER but a CO_LEADER cannot
     * demote another CO_LEADER.
     */
    private boolean handleDemote(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("demote-insufficient-rank"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team demote <player>")));
            return true;
        }

        String targetName = args[1];
        Member targetTp = null;
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(targetName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("target-not-in-team"));
            return true;
        }

        if (targetTp.getPlayerId().equals(player.getUniqueId()))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot demote yourself.</red>"));
            return true;
        }

        // Compares levels the same way kick does; an equal or higher target gets "no-permission".
        if (tp.getRank().getLevel() <= targetTp.getRank().getLevel())
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        TeamRank currentRank = targetTp.getRank();
        TeamRank prevRank = currentRank.getPrevious();

        // A null previous rank means the target is already at the lowest rank, so nothing is
        // changed or saved.
        if (prevRank == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("demote-already-min", Placeholder.parsed("player", targetTp.getName())));
            return true;
        }

        // Persisted and announced the same way as a promotion, with the configured name of the
        // lowered rank.
        targetTp.setRank(prevRank);
        plugin.getDatabaseManager().saveMember(targetTp);
        team.broadcast(plugin.getPluginConfig().getMessage("demote-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(prevRank))));
        return true;
    }

    /**
     * Sets the team's display tag from one MiniMessage argument. It needs CO_LEADER or higher,
     * then applies permission limits on styling, checks that the text parses, that it is made only
     * of style tags, and that its visible length is within the configured bounds. Then it stores
     * the raw MiniMessage source, saves the team asynchronously and announces the formatted tag to
     * the team.
     */
    private boolean handleTag(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("invalid-args", Placeholder.parsed("usage", "/team tag <tag>")));
            return true;
        }

        // Only args[1] is read, so the tag ends at the first space; anything typed after it is
        // ignored.
        String rawTag = args[1];
        // Two permission tiers: without aceteams.tag.colors, any '<', '&' or '§' is refused, which
        // blocks MiniMessage tags and legacy color codes alike; with colors but without
        // aceteams.tag.gradients, only gradient and rainbow tags are refused.
        if (!player.hasPermission("aceteams.tag.colors"))
        {
            if (rawTag.contains("<") || rawTag.contains("&") || rawTag.contains("§"))
            {
                player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not have permission to use colors or styling tags in your team tag.</red>"));
                return true;
            }
        }
        else if (!player.hasPermission("aceteams.tag.gradients"))
        {
            // Matching is on the lowercased text, so "<GRADIENT:red:blue>" is caught as well as
            // "<gradient:red:blue>".
            String lower = rawTag.toLowerCase();
            if (lower.contains("gradient") || lower.contains("rainbow"))
            {
                player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not have permission to use gradients or rainbows in your team tag.</red>"));
                return true;
            }
        }

        Component tagComponent;
        // A parse failure is caught and reported instead of letting the exception reach the
        // command framework.
        try
        {
            tagComponent = MiniMessage.miniMessage().deserialize(rawTag);
        }
        catch (Exception e)
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Invalid tag formatting. Tag uses MiniMessage.</red>"));
            return true;
        }

        // The visible length is measured on the plain-text rendering, so formatting tags do not
        // count. Example: "<red>ACE</red>" has plain text "ACE" of length 3.
        String plainText = PlainTextComponentSerializer.plainText().serialize(tagComponent);
        // The style-only rule is decided by the plugin config's isStyleOnlyTag on the raw source,
        // after parsing has already succeeded.
        if (!plugin.getPluginConfig().isStyleOnlyTag(rawTag))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Only colors and styling tags can be used in your team tag.</red>"));
            return true;
        }
        int min = plugin.getPluginConfig().getTagMinLength();
        int max = plugin.getPluginConfig().getTagMaxLength();

        // Both bounds are inclusive. With min 2 and max 6, "ACE" (3) passes while "A" (1) or
        // "ACETEAMS" (8) is refused with the configured bounds shown.
        if (plainText.length() < min || plainText.length() > max)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("tag-invalid",
                    Placeholder.parsed("min", String.valueOf(min)),
                    Placeholder.parsed("max", String.valueOf(max))));
            return true;
        }

        // The raw MiniMessage source is stored, not the parsed component, so it is re-rendered
        // through formatTag wherever it is shown.
        team.setTag(rawTag);
        plugin.getDatabaseManager().saveTeamAsync(team);

        String formattedTag = plugin.getPluginConfig().formatTag(rawTag);
        Component formattedTagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        // The broadcast inserts the formatted tag as a component placeholder, so its styling is
        // kept rather than being parsed again as text.
        team.broadcast(plugin.getPluginConfig().getMessage("tag-updated", Placeholder.component("tag", formattedTagComponent)));

        // The hint is sent only to the player who set the tag, not the whole team.
        Component hint = plugin.getPluginConfig().getMessage("tag-create-hint");
        if (hint != Component.empty())
        {
            player.sendMessage(hint);
        }
        return true;
    }

    /**
     * Shows a team's details. With no argument it uses the sender's own team, which needs a player
     * sender; with an argument it tries the text as a team name first and then as a player name.
     */
    private boolean handleInfo(CommandSender sender, String[] args)
    {
        Team team = null;
        if (args.length < 2)
        {
            if (!(sender instanceof Player player))
            {
                sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Console must specify team name or player. Usage: /team info <team|player></red>"));
                return true;
            }
            team = plugin.getTeamManager().getPlayerTeam(player);
            if (team == null)
            {
                player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
                return true;
            }
        }
        else
        {
            String target = args[1];
            // A name that is both a team name and a player name resolves to the team, because the
            // player lookup runs only after the team lookup returns null.
            team = plugin.getTeamManager().getTeamByName(target);
            if (team == null)
            {
                team = plugin.getTeamManager().getTeamByPlayerName(target);
            }
        }

        // Only the lookup branch can leave team null here, since the no-argument branch already
        // returned, so args[1] exists when the message is built.
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", args[1])));
            return true;
        }

        displayTeamInfo(sender, team);
        return true;
    }

    /**
     * Prints the team report using format strings from the plugin config: header, tag, stats,
     * member counts, one line per member, then the footer. Each format is a MiniMessage template
     * filled with named placeholders.
     */
    private void displayTeamInfo(CommandSender sender, Team team)
    {
        Component tagComponent = Component.empty();
        // A null or empty tag is shown as a gray "None" instead of running formatTag on nothing.
        if (team.getTag() != null && !team.getTag().isEmpty())
        {
            String formattedTag = plugin.getPluginConfig().formatTag(team.getTag());
            tagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        }
        else
        {
            tagComponent = MiniMessage.miniMessage().deserialize("<gray>None</gray>");
        }

        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoHeaderFormat(),
                Placeholder.parsed("team_name", team.getName())));
        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoTagFormat(),
                Placeholder.component("tag", tagComponent)));
        // Elo, kills and deaths are converted to strings and inserted with parsed placeholders.
        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoStatsFormat(),
                Placeholder.parsed("elo", String.valueOf(team.getElo())),
                Placeholder.parsed("kills", String.valueOf(team.getKills())),
                Placeholder.parsed("deaths", String.valueOf(team.getDeaths()))));
        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoMembersFormat(),
                Placeholder.parsed("online", String.valueOf(team.getOnlineCount())),
                Placeholder.parsed("total", String.valueOf(team.getMembers().size()))));

        // Members are sorted by rank level from highest to lowest, so the leader appears before
        // ordinary members; Java's stable sort keeps the team's own order among equal ranks.
        List<Member> sortedMembers = team.getMembers().stream()
                .sorted((m1, m2) -> Integer.compare(m2.getRank().getLevel(), m1.getRank().getLevel()))
                .collect(Collectors.toList());

        for (Member tp : sortedMembers)
        {
            // Online status is decided by looking the member's UUID up among online players; a
            // null result means offline.
            Player online = Bukkit.getPlayer(tp.getPlayerId());
            boolean isOnline = online != null;
            String statusText = isOnline ? "Online" : "Offline";
            String rankPrefix = plugin.getPluginConfig().getRankPrefix(tp.getRank());

            NamedTextColor color = isOnline ? NamedTextColor.GREEN : NamedTextColor.RED;
            // A custom <status_color> tag is resolved to green or red, so the member line format
            // can color any span by status rather than only a fixed placeholder.
            TagResolver statusColorResolver = TagResolver.resolver("status_color", Tag.styling(color));

            Component memberMsg = MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoMemberLineFormat(),
                    statusColorResolver,
                    Placeholder.parsed("rank_prefix", rankPrefix),
                    Placeholder.parsed("player_name", tp.getName()),
                    Placeholder.parsed("status_text", statusText));
            sender.sendMessage(memberMsg);
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize(plugin.getPluginConfig().getInfoFooterFormat()));
    }

    /**
     * Leaves the sender's current team. The only check here is membership; what happens to a
     * leader who leaves is decided by the team manager's leaveTeam.
     */
    private boolean handleLeave(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        plugin.getTeamManager().leaveTeam(player);
        return true;
    }

    /**
     * Disbands the sender's team. Only an exact LEADER may do it; all removal work is done by
     * disbandTeam before the confirmation is sent.
     */
    private boolean handleDisband(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || tp.getRank() != TeamRank.LEADER)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        plugin.getTeamManager().disbandTeam(team);
        player.sendMessage(plugin.getPluginConfig().getMessage("team-disbanded"));
        return true;
    }

    /**
     * With no message, toggles the sender's team chat mode; with words after "chat", sends them
     * once as a team message without changing the mode.
     */
    private boolean handleChat(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        if (args.length < 2)
        {
            plugin.getTeamManager().toggleTeamChat(player);
        }
        else
        {
            // Rejoins all words after the subcommand with single spaces. Example: "/team chat meet
            // at spawn" sends "meet at spawn"; runs of spaces in the typed text are not kept.
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            plugin.getTeamManager().sendTeamChat(player, team, message);
        }
        return true;
    }

    /**
     * Flips the team's friendly-fire flag. It needs CO_LEADER or higher and is refused when the
     * config forces friendly fire on for all teams.
     */
    private boolean handleFriendlyFire(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (plugin.getPluginConfig().isFriendlyFireForced())
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Friendly fire is globally forced on this server and cannot be changed.</red>"));
            return true;
        }

        // The new state is the inverse of the stored one, so running the command twice restores
        // the original setting.
        boolean newState = !team.getFriendlyFire();
        team.setFriendlyFire(newState);
        // Saved asynchronously, after the in-memory flag is already changed, so the new setting is
        // in the team object before the save finishes.
        plugin.getDatabaseManager().saveTeamAsync(team);

        String stateStr = newState ? "<green>ENABLED</green>" : "<red>DISABLED</red>";
        // The sender's name is concatenated into the MiniMessage source before parsing.
        team.broadcast(MiniMessage.miniMessage().deserialize("<yellow>Friendly Fire has been " + stateStr + " by " + player.getName() + ".</yellow>"));
        return true;
    }

    /**
     * Reloads the configuration, then cycles the database manager, and only then reports success.
     * The config is reloaded first so that initialize can read any changed settings.
     */
    private boolean handleReload(CommandSender sender)
    {
        if (!sender.hasPermission("aceteams.admin.reload"))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }
        plugin.getPluginConfig().reload();
        // Close and reopen the database manager
        plugin.getDatabaseManager().shutdown();
        plugin.getDatabaseManager().initialize();
        sender.sendMessage(plugin.getPluginConfig().getMessage("reload-success"));
        return true;
    }

    /**
     * Opens the team's shared inventory for the sender. It checks for a player sender, then the
     * vault feature flag, then team membership, and any rank may open it.
     */
    private boolean handleVault(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }

        // The explicit cast is valid because the instanceof check above returned for every
        // non-player sender.
        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        // A team whose vault inventory is null gets an error message instead of an open inventory.
        if (team.getVault() != null)
        {
            player.openInventory(team.getVault());
        }
        else
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>Your team's vault is not initialized properly.</red>"));
        }
        return true;
    }

    /**
     * Shows the team vault's logged history to CO_LEADER or higher. The history is loaded
     * asynchronously from the database, so a "Loading..." line is sent first and the entries
     * follow when the load completes.
     */
    private boolean handleVaultHistory(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }

        Player player = (Player) sender;
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null)
        {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        Member tp = team.getMember(player.getUniqueId());
        if (tp == null || !tp.getRank().isAtLeast(TeamRank.CO_LEADER))
        {
            player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You must be a Co-Leader or Leader to view the Vault History.</red>"));
            return true;
        }

        player.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>Vault History</gradient> <gray>Loading...</gray>"));
        // The future's callback may run off the main server thread, so sending is handed to
        // Bukkit's scheduler with runTask, which runs it on the main thread.
        plugin.getDatabaseManager().loadVaultHistory(team.getId()).thenAccept(history ->
        {
            Bukkit.getScheduler().runTask(plugin, () ->
            {
                // An empty history gets one message instead of a header with no entries.
                if (history.isEmpty())
                {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>The vault history is currently empty.</red>"));
                    return;
                }
                player.sendMessage(MiniMessage.miniMessage().deserialize("<gradient:aqua:blue>" + team.getName() + " Vault History</gradient>"));
                for (String entry : history)
                {
                    // Each stored entry is parsed as MiniMessage, so entries carry their own
                    // formatting.
                    player.sendMessage(MiniMessage.miniMessage().deserialize(entry));
                }
            });
        });
        return true;
    }

    /**
     * Second-level dispatcher for administrators. It requires aceteams.admin, shows the admin help
     * when no action is given, and lowercases args[1] to pick the action. The admin handlers read
     * their own arguments from index 2 onward.
     */
    private boolean handleAdmin(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("aceteams.admin"))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2)
        {
            sendAdminHelp(sender);
            return true;
        }

        String action = args[1].toLowerCase();
        switch (action)
        {
            case "help" -> { sendAdminHelp(sender); return true; }
            case "disband" -> { return handleAdminDisband(sender, args); }
            case "kick" -> { return handleAdminKick(sender, args); }
            case "transfer" -> { return handleAdminTransfer(sender, args); }
            case "setelo" -> { return handleAdminSetElo(sender, args); }
            case "addelo" -> { return handleAdminAddElo(sender, args); }
            case "takeelo" -> { return handleAdminTakeElo(sender, args); }
            case "tag" -> { return handleAdminTag(sender, args); }
            case "openvault" -> { return handleAdminOpenVault(sender, args); }
            default -> {
                sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Unknown admin subcommand. Type /team admin help for help.</red>"));
                return true;
            }
        }
    }

    /**
     * Same layout as sendHelp but for admin actions; the openvault line appears only when the
     * vault feature is enabled.
     */
    private void sendAdminHelp(CommandSender sender)
    {
        String guiName = plugin.getPluginConfig().getGuiName();
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>" + guiName + " Admin Help</red> <gray>Admin Command List:</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin disband <team></yellow> <gray>- Force disband a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin kick <player></yellow> <gray>- Force kick a player from their team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin transfer <team> <player></yellow> <gray>- Force transfer leadership of team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin setelo <team> <amount></yellow> <gray>- Set a team's ELO score</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin addelo <team> <amount></yellow> <gray>- Add ELO to a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin takeelo <team> <amount></yellow> <gray>- Take ELO from a team</gray>"));
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin tag <team> <tag></yellow> <gray>- Force set a team's tag (MiniMessage)</gray>"));
        if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<yellow>/team admin openvault <team></yellow> <gray>- Open a team's vault as admin</gray>"));
        }
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<gray>\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015</gray>"));
    }

    /**
     * Force-disbands a team by name without checking ranks or membership of the sender. The
     * success message echoes the typed name rather than the stored team name.
     */
    private boolean handleAdminDisband(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin disband <team></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }
        plugin.getTeamManager().disbandTeam(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-disband-success", Placeholder.parsed("team", teamName)));
        return true;
    }

    /**
     * Removes a player from whatever team they belong to, found by player name. If the player is
     * the team's LEADER, the team is disbanded when they are the only member; otherwise a
     * successor is promoted first so the team keeps a leader after the kick.
     */
    private boolean handleAdminKick(CommandSender sender, String[] args)
    {
        if (args.length < 3)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin kick <player></red>"));
            return true;
        }
        String playerName = args[2];
        // The team is located by player name first, then the member record is found by a
        // case-insensitive scan inside that team.
        Team team = plugin.getTeamManager().getTeamByPlayerName(playerName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.parsed("name", playerName)));
            return true;
        }

        Member targetTp = null;
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(playerName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("player-not-found", Placeholder.parsed("name", playerName)));
            return true;
        }

        if (targetTp.getRank() == TeamRank.LEADER)
        {
            // A sole leader would leave an empty team, so the whole team is disbanded and the
            // method returns before kickMember runs.
            if (team.getMembers().size() == 1)
            {
                plugin.getTeamManager().disbandTeam(team);
                sender.sendMessage(plugin.getPluginConfig().getMessage("admin-disband-success", Placeholder.parsed("team", team.getName())));
                return true;
            }
            else
            {
                // Pick the highest-ranked remaining member as the new leader
                Member newLeader = null;
                // Ranks are tried in the order CO_LEADER, OFFICER, MEMBER; within a rank the first
                // member in the team's iteration order wins. Example: with one OFFICER and two
                // MEMBERs, the OFFICER becomes leader.
                for (TeamRank rank : new TeamRank[]{TeamRank.CO_LEADER, TeamRank.OFFICER, TeamRank.MEMBER})
                {
                    for (Member member : team.getMembers())
                    {
                        if (!member.getPlayerId().equals(targetTp.getPlayerId()) && member.getRank() == rank)
                        {
                            newLeader = member;
                            break;
                        }
                    }
                    // This break ends the outer rank loop once a candidate is found, since the
                    // inner break only leaves the member loop.
                    if (newLeader != null) break;
                }

                // If no other member has one of the three listed ranks, nobody is promoted before
                // the kick.
                if (newLeader != null)
                {
                    newLeader.setRank(TeamRank.LEADER);
                    plugin.getDatabaseManager().saveMember(newLeader);
                    team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                            Placeholder.parsed("player", newLeader.getName()),
                            Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
                }
            }
        }

        // The admin's name is passed as the kicker, and the admin also gets their own confirmation
        // naming the player and the team.
        plugin.getTeamManager().kickMember(team, targetTp, sender.getName());
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-kick-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Forces a new leader for a named team. The target may have any rank except LEADER; the
     * current leader, if the team reports one, is lowered to CO_LEADER before the target is
     * raised, so the team ends with a single leader.
     */
    private boolean handleAdminTransfer(CommandSender sender, String[] args)
    {
        // Needs four arguments: "admin", "transfer", the team name and the player name.
        if (args.length < 4)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin transfer <team> <player></red>"));
            return true;
        }
        String teamName = args[2];
        String playerName = args[3];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }

        Member targetTp = null;
        for (Member member : team.getMembers())
        {
            if (member.getName().equalsIgnoreCase(playerName))
            {
                targetTp = member;
                break;
            }
        }

        if (targetTp == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("admin-player-not-in-team",
                    Placeholder.parsed("player", playerName),
                    Placeholder.parsed("team", team.getName())));
            return true;
        }

        if (targetTp.getRank() == TeamRank.LEADER)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>That player is already the leader of the team.</red>"));
            return true;
        }

        // getLeader may return null, for example for a team left without a leader, and then only
        // the new leader is set.
        Member currentLeader = team.getLeader();
        if (currentLeader != null)
        {
            currentLeader.setRank(TeamRank.CO_LEADER);
            plugin.getDatabaseManager().saveMember(currentLeader);
        }

        targetTp.setRank(TeamRank.LEADER);
        plugin.getDatabaseManager().saveMember(targetTp);

        // Team members see the regular promotion message; the admin gets a separate transfer
        // confirmation.
        team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-transfer-success",
                Placeholder.parsed("player", targetTp.getName()),
                Placeholder.parsed("team", team.getName())));
        return true;
    }

    /**
     * Sets a team's Elo to an exact value. The value must parse as an int and be no lower than the
     * configured minimum; there is no upper bound here.
     */
    private boolean handleAdminSetElo(CommandSender sender, String[] args)
    {
        if (args.length < 4)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin setelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }
        int amount;
        try
        {
            // Integer.parseInt also rejects values outside the int range, such as "99999999999",
            // with NumberFormatException, so they get the same "must be an integer" reply.
            amount = Integer.parseInt(args[3]);
        }
        catch (NumberFormatException e)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        // Example: with a configured minimum of 0, "setelo Aces -5" is refused, while "setelo Aces
        // 0" is accepted.
        if (amount < plugin.getPluginConfig().getMinElo())
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount cannot be lower than the minimum ELO config limit (" + plugin.getPluginConfig().getMinElo() + ").</red>"));
            return true;
        }
        team.setElo(amount);
        // The change is saved asynchronously, then both the admin and the team are told the new
        // value.
        plugin.getDatabaseManager().saveTeamAsync(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-setelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(amount))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<green>Your team's ELO has been forcefully set to <yellow>" + amount + "</yellow> ELO by an administrator.</green>"));
        return true;
    }

    /**
     * Adds a positive amount to a team's Elo. Zero and negative amounts are refused, so this
     * action cannot lower Elo; that is takeelo's role.
     */
    private boolean handleAdminAddElo(CommandSender sender, String[] args)
    {
        if (args.length < 4)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin addelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }
        int amount;
        try
        {
            amount = Integer.parseInt(args[3]);
        }
        catch (NumberFormatException e)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        if (amount <= 0)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be positive.</red>"));
            return true;
        }
        // Example: Elo 1200 with amount 50 gives 1250, which is stored, saved and shown to the
        // team as the new Elo.
        int newElo = team.getElo() + amount;
        team.setElo(newElo);
        plugin.getDatabaseManager().saveTeamAsync(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-addelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(amount))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<green>An administrator has added <yellow>+" + amount + "</yellow> ELO to your team (New ELO: <yellow>" + newElo + "</yellow> ELO).</green>"));
        return true;
    }

    /**
     * Removes a positive amount of Elo from a team, clamped so the result never drops below the
     * configured minimum. The reported loss is the amount actually removed after clamping, which
     * can be less than the amount requested.
     */
    private boolean handleAdminTakeElo(CommandSender sender, String[] args)
    {
        if (args.length < 4)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin takeelo <team> <amount></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }
        int amount;
        try
        {
            amount = Integer.parseInt(args[3]);
        }
        catch (NumberFormatException e)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be an integer.</red>"));
            return true;
        }
        if (amount <= 0)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Amount must be positive.</red>"));
            return true;
        }
        // Example: Elo 1000, minimum 0, amount 1500 gives max(0, -500) = 0, so actualLoss is 1000,
        // not 1500. With amount 300 the result is 700 and the loss is 300.
        int newElo = Math.max(plugin.getPluginConfig().getMinElo(), team.getElo() - amount);
        // Computed before setElo so getElo still returns the old value.
        int actualLoss = team.getElo() - newElo;
        team.setElo(newElo);
        plugin.getDatabaseManager().saveTeamAsync(team);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-takeelo-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("elo", String.valueOf(actualLoss))));
        team.broadcast(MiniMessage.miniMessage().deserialize("<red>An administrator has taken <yellow>-" + actualLoss + "</yellow> ELO from your team (New ELO: <yellow>" + newElo + "</yellow> ELO).</red>"));
        return true;
    }

    /**
     * Sets a team's tag as an administrator. Only the MiniMessage parse is checked; the color
     * permissions, style-only rule and length bounds that handleTag applies are all skipped.
     */
    private boolean handleAdminTag(CommandSender sender, String[] args)
    {
        if (args.length < 4)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin tag <team> <tag></red>"));
            return true;
        }
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }

        // As with the player command, only one argument is taken, so the tag cannot contain
        // spaces.
        String rawTag = args[3];
        try
        {
            // The parse result is discarded; it is run only so bad formatting is caught before
            // anything is stored.
            MiniMessage.miniMessage().deserialize(rawTag);
        }
        catch (Exception e)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Invalid tag formatting. Tag uses MiniMessage.</red>"));
            return true;
        }

        // Stores the raw source, saves asynchronously, and uses the same formatted component for
        // both the admin's confirmation and the team's broadcast.
        team.setTag(rawTag);
        plugin.getDatabaseManager().saveTeamAsync(team);
        String formattedTag = plugin.getPluginConfig().formatTag(rawTag);
        Component formattedTagComponent = MiniMessage.miniMessage().deserialize(formattedTag);
        sender.sendMessage(plugin.getPluginConfig().getMessage("admin-tag-success",
                Placeholder.parsed("team", team.getName()),
                Placeholder.component("tag", formattedTagComponent)));
        team.broadcast(plugin.getPluginConfig().getMessage("tag-updated", Placeholder.component("tag", formattedTagComponent)));
        return true;
    }

    /**
     * Opens any named team's vault for an admin player. It checks, in order, for a player sender,
     * the vault feature flag, the argument count and the team lookup.
     */
    private boolean handleAdminOpenVault(CommandSender sender, String[] args)
    {
        if (!(sender instanceof Player))
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }
        if (!plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>The Team Vault feature is currently disabled.</red>"));
            return true;
        }

        if (args.length < 3)
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Usage: /team admin openvault <team></red>"));
            return true;
        }

        Player player = (Player) sender;
        String teamName = args[2];
        Team team = plugin.getTeamManager().getTeamByName(teamName);
        if (team == null)
        {
            sender.sendMessage(plugin.getPluginConfig().getMessage("team-not-found", Placeholder.parsed("name", teamName)));
            return true;
        }

        // The inventory opened is the team's own shared object, the same one /team vault opens.
        if (team.getVault() != null)
        {
            player.openInventory(team.getVault());
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<green>Opened vault of team <yellow>" + team.getName() + "</yellow>.</green>"));
        }
        else
        {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>This team's vault is not initialized.</red>"));
        }
        return true;
    }

    /**
     * Suggests arguments based on position. The first word lists subcommands visible to the
     * sender, the second word depends on the subcommand and the sender's team and rank, and the
     * third and fourth words are filled only for admin actions. Anything else gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        if (args.length == 1)
        {
            // The list is copied into an ArrayList because Arrays.asList returns a fixed-size
            // list, and the optional entries below are added to it.
            List<String> subs = new ArrayList<>(Arrays.asList("help", "create", "invite", "accept", "deny", "kick", "promote", "demote", "transfer", "tag", "info", "leave", "disband", "chat", "friendlyfire"));
            // Optional entries use the same feature flag and permissions as sendHelp, so
            // suggestions match the help listing.
            if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
            {
                subs.add("vault");
                subs.add("vaulthistory");
            }
            if (sender.hasPermission("aceteams.admin.reload"))
            {
                subs.add("reload");
            }
            if (sender.hasPermission("aceteams.admin"))
            {
                subs.add("admin");
            }
            return filterList(subs, args[0]);
        }

        String sub = args[0].toLowerCase();
        if (args.length == 2)
        {
            // Admin suggestions need the same permission the admin command checks; without it,
            // "admin" falls through to the player cases and gets no match.
            if (sub.equals("admin") && sender.hasPermission("aceteams.admin"))
            {
                List<String> adminSubs = new ArrayList<>(Arrays.asList("help", "disband", "kick", "transfer", "setelo", "addelo", "takeelo", "tag"));
                if (plugin.getPluginConfig().getConfig().getBoolean("settings.vault-enabled", false))
                {
                    adminSubs.add("openvault");
                }
                return filterList(adminSubs, args[1]);
            }
            // Offers every team name plus every online player name, since handleInfo accepts
            // either; this branch works for console senders too.
            if (sub.equals("info"))
            {
                List<String> options = new ArrayList<>();
                options.addAll(plugin.getTeamManager().getTeams().values().stream().map(Team::getName).collect(Collectors.toList()));
                options.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
                return filterList(options, args[1]);
            }
            // All remaining second-word suggestions depend on the sender's own team, so
            // non-players get nothing.
            if (!(sender instanceof Player player))
            {
                return Collections.emptyList();
            }
            Team team = plugin.getTeamManager().getPlayerTeam(player);
            switch (sub)
            {
                case "invite" -> {
                    // The rank needed for suggestions mirrors the rank each command checks:
                    // OFFICER for invite, CO_LEADER for kick, promote, demote and transfer.
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.OFFICER))
                    {
                        // Only online players who are in no team are suggested, the same targets
                        // handleInvite accepts.
                        List<String> list = Bukkit.getOnlinePlayers().stream()
                                .filter(p -> plugin.getTeamManager().getPlayerTeam(p) == null)
                                .map(Player::getName)
                                .collect(Collectors.toList());
                        return filterList(list, args[1]);
                    }
                    break;
                }
                case "kick" -> {
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.CO_LEADER))
                    {
                        Member kicker = team.getMember(player.getUniqueId());
                        // Kick suggestions use the same strict level rule as handleKick, so
                        // members the sender cannot kick are not offered.
                        List<String> list = team.getMembers().stream()
                                .filter(m -> !m.getPlayerId().equals(player.getUniqueId()) && kicker.getRank().getLevel() > m.getRank().getLevel())
                                .map(Member::getName)
                                .collect(Collectors.toList());
                        return filterList(list, args[1]);
                    }
                    break;
                }
                case "promote", "demote", "transfer" -> {
                    if (team != null && team.getMember(player.getUniqueId()).getRank().isAtLeast(TeamRank.CO_LEADER))
                    {
                        // These three share one list of every other member; it does not apply each
                        // command's own rank rules, so some names offered may still be refused.
                        List<String> list = team.getMembers().stream()
                                .filter(m -> !m.getPlayerId().equals(player.getUniqueId()))
                                .map(Member::getName)
                                .collect(Collectors.toList());
                        return filterList(list, args[1]);
                    }
                    break;
                }
                // Lists the teams that hold a pending invite for the sender by probing getInvite
                // once per team.
                case "accept", "deny" -> {
                    List<String> inviteTeams = new ArrayList<>();
                    for (Team t : plugin.getTeamManager().getTeams().values())
                    {
                        TeamInvite invite = plugin.getTeamManager().getInvite(player.getUniqueId(), t.getId());
                        if (invite != null)
                        {
                            inviteTeams.add(t.getName());
                        }
                    }
                    return filterList(inviteTeams, args[1]);
                }
            }
        }

        // For admin actions the third word is a team name, except for kick, which takes a player
        // name.
        if (args.length == 3 && sub.equals("admin") && sender.hasPermission("aceteams.admin"))
        {
            String adminAction = args[1].toLowerCase();
            if (adminAction.equals("disband") || adminAction.equals("transfer") || adminAction.equals("setelo") || adminAction.equals("addelo") || adminAction.equals("takeelo") || adminAction.equals("tag") || adminAction.equals("openvault"))
            {
                List<String> teamNames = plugin.getTeamManager().getTeams().values().stream().map(Team::getName).collect(Collectors.toList());
                return filterList(teamNames, args[2]);
            }
            if (adminAction.equals("kick"))
            {
                // A set gathers online players and every stored member of every team, so offline
                // members are offered and a name listed in both sources appears once.
                Set<String> playerNames = new HashSet<>();
                playerNames.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
                for (Team t : plugin.getTeamManager().getTeams().values())
                {
                    for (Member tp : t.getMembers())
                    {
                        playerNames.add(tp.getName());
                    }
                }
                return filterList(new ArrayList<>(playerNames), args[2]);
            }
        }

        // Only admin transfer has a fourth argument; its suggestions are the members of the team
        // typed in the third word, or none if that name matches no team.
        if (args.length == 4 && sub.equals("admin") && args[1].equalsIgnoreCase("transfer") && sender.hasPermission("aceteams.admin"))
        {
            String teamName = args[2];
            Team team = plugin.getTeamManager().getTeamByName(teamName);
            if (team != null)
            {
                List<String> memberNames = team.getMembers().stream().map(Member::getName).collect(Collectors.toList());
                return filterList(memberNames, args[3]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Keeps the entries that start with the typed text, ignoring case. Example: query "Pr" keeps
     * "promote" but not "leave". A null or empty query returns the given list itself unfiltered.
     */
    private List<String> filterList(List<String> list, String query)
    {
        if (query == null || query.isEmpty())
        {
            return list;
        }
        String lowerQuery = query.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lowerQuery))
                .collect(Collectors.toList());
    }
}
