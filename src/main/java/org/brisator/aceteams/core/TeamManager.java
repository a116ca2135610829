/*
 * Keeps all team state in memory: teams by id, an index from each player to their team, pending
 * invites per player, team-chat toggles, and per-killer kill timestamps used to block Elo farming.
 * Each membership change updates both the team's member map and the player index, then writes
 * through to the database manager. loadTeams fills the caches from the database and clears them
 * first. startCooldownCleanup prunes the farming map off the main thread while applyEloChange
 * reads and writes it, which is why all shared maps are concurrent. Lookups by team or player name
 * scan every cached team.
 */
package org.brisator.aceteams.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.TeamInvite;
import org.brisaTor.aceTeams.model.TeamRank;

public class TeamManager {
    private final AceTeams plugin;
    /**
     * Primary cache; playerTeamIds must stay in step with each team's member map.
     */
    private final Map<UUID, Team> teamsById = new ConcurrentHashMap<>();
    /**
     * Index from player UUID to team UUID, so finding a player's team needs no scan.
     */
    private final Map<UUID, UUID> playerTeamIds = new ConcurrentHashMap<>();
    /**
     * Outer key is the invited player and inner key the inviting team, so one player can hold
     * invites from several teams at once.
     */
    private final Map<UUID, Map<UUID, TeamInvite>> invites = new ConcurrentHashMap<>();
    private final Set<UUID> teamChatToggled = ConcurrentHashMap.newKeySet();
    /**
     * Outer key is the killer, inner key the victim, and the value is the epoch-millisecond time
     * of the last kill that changed Elo.
     */
    private final Map<UUID, Map<UUID, Long>> farmingCooldowns = new ConcurrentHashMap<>();
    private BukkitTask cleanupTask;

    public TeamManager(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears both caches before reloading, so teams no longer in the database disappear; invites,
     * chat toggles and cooldowns are left as they are.
     */
    public void loadTeams() {
        teamsById.clear();
        playerTeamIds.clear();
        Map<UUID, Team> loaded = plugin.getDatabaseManager().loadTeams();
        teamsById.putAll(loaded);
        for (Team team : loaded.values()) {
            for (Member member : team.getMembers()) {
                playerTeamIds.put(member.getPlayerId(), team.getId());
            }
        }
        plugin.getLogger().info("Loaded " + teamsById.size() + " teams into memory cache.");
    }

    public List<Team> getRankedTeams() {
        List<Team> ranked = new ArrayList<>(teamsById.values());
        // Sorts by Elo, highest first. List.sort is stable, so tied teams keep the map's iteration
        // order.
        ranked.sort((a, b) -> Integer.compare(b.getElo(), a.getElo()));
        return ranked;
    }

    /**
     * Returns a 1-based rank, or -1 if the team is not cached. It builds and sorts a fresh list on
     * every call.
     */
    public int getLeaderboardPosition(Team team) {
        List<Team> ranked = getRankedTeams();
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getId().equals(team.getId())) {
                return i + 1;
            }
        }
        return -1;
    }

    public void startCooldownCleanup() {
        // Runs first after 1200 ticks (one minute at 20 ticks per second), then every 6000 ticks
        // (five minutes), off the main thread.
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            int cooldownSeconds = plugin.getPluginConfig().getEloFarmingCooldown();
            if (cooldownSeconds <= 0)
                return;
            // With a 300-second cooldown, the cutoff is now minus 300000 ms. Any older timestamp
            // can no longer block a kill, so it is removed.
            long cutoff = System.currentTimeMillis() - (cooldownSeconds * 1000L);
            farmingCooldowns.forEach((playerId, cooldowns) -> cooldowns.values().removeIf(time -> time < cutoff));
            // The second pass drops killers whose inner map became empty. Returning null from
            // computeIfPresent removes the key atomically, so a map refilled in the meantime is
            // kept.
            farmingCooldowns.keySet().forEach(id -> farmingCooldowns.computeIfPresent(id,
                    (key, cooldowns) -> cooldowns.isEmpty() ? null : cooldowns));
        }, 20L * 60, 20L * 60 * 5);
    }

    /**
     * A second call does nothing, because the field is cleared after cancelling.
     */
    public void stopCooldownCleanup() {
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Returns the live concurrent map itself; VaultListener iterates it to match inventories to
     * teams.
     */
    public Map<UUID, Team> getTeams() {
        return teamsById;
    }

    /**
     * Accepts null so that callers can pass an index lookup straight through.
     */
    public Team getTeamById(UUID id) {
        if (id == null)
            return null;
        return teamsById.get(id);
    }

    /**
     * Case-insensitive linear scan that returns the first match, or null.
     */
    public Team getTeamByName(String name) {
        for (Team team : teamsById.values()) {
            if (team.getName().equalsIgnoreCase(name)) {
                return team;
            }
        }
        return null;
    }

    public Team getTeamByPlayerId(UUID playerId) {
        // A missing index entry becomes null here and then null from getTeamById, so a player
        // without a team yields null.
        return getTeamById(playerTeamIds.get(playerId));
    }

    public Team getPlayerTeam(Player player) {
        return getTeamByPlayerId(player.getUniqueId());
    }

    /**
     * Goes through the index first, so a player missing from it yields null even if some team
     * still holds a Member for them.
     */
    public Member getMember(UUID playerId) {
        Team team = getTeamByPlayerId(playerId);
        return team == null ? null : team.getMember(playerId);
    }

    /**
     * Compares against the names stored on members, case-insensitively, so offline members are
     * found too; the first match wins.
     */
    public Team getTeamByPlayerName(String name) {
        for (Team team : teamsById.values()) {
            for (Member member : team.getMembers()) {
                if (member.getName().equalsIgnoreCase(name)) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * Gives the team a fresh random id, the configured starting Elo and friendly-fire default, and
     * no tag. The creating player becomes its only member, with LEADER rank.
     */
    public Team createTeam(String name, Player player) {
        UUID teamId = UUID.randomUUID();
        Team team = new Team(teamId, name, null, plugin.getPluginConfig().getStartingElo(), 0, 0,
                plugin.getPluginConfig().isFriendlyFireEnabled());

        Member leader = new Member(player.getUniqueId(), player.getName(), teamId, TeamRank.LEADER);
        team.addMember(leader);

        // Vault size comes from settings.vault-slots and defaults to 27. Bukkit expects a chest
        // size that is a multiple of 9.
        int vaultSlots = plugin.getPluginConfig().getConfig().getInt("settings.vault-slots", 27);
        // The title ends in " Vault", which is what VaultListener checks before matching the
        // inventory to a team.
        Inventory vault = Bukkit.createInventory(null, vaultSlots, Component.text(name + " Vault"));
        team.setVault(vault);

        teamsById.put(teamId, team);
        playerTeamIds.put(player.getUniqueId(), teamId);

        // The team row is saved before the leader's member row.
        plugin.getDatabaseManager().saveTeam(team);
        plugin.getDatabaseManager().saveMember(leader);

        return team;
    }

    public void disbandTeam(Team team) {
        // Broadcasts while the members are still in the map, so every online member receives it.
        // The leader's name falls back to "Unknown" when no LEADER exists.
        team.broadcast(plugin.getPluginConfig().getMessage("team-disbanded-broadcast",
                Placeholder.unparsed("team", team.getName()),
                Placeholder.parsed("leader", team.getLeader() != null ? team.getLeader().getName() : "Unknown")));

        // Removes each member's index entry, chat toggle and database row. Their Member objects
        // stay on the Team object, which is then dropped from the cache.
        for (Member member : team.getMembers()) {
            playerTeamIds.remove(member.getPlayerId());
            teamChatToggled.remove(member.getPlayerId());
            plugin.getDatabaseManager().deleteMember(member.getPlayerId());
        }
        teamsById.remove(team.getId());
        // Removes this team's pending invites from every player's invite map.
        for (Map<UUID, TeamInvite> teamInvites : invites.values()) {
            teamInvites.remove(team.getId());
        }

        // The team row is deleted asynchronously, while member rows were deleted one by one above.
        plugin.getDatabaseManager().deleteTeamAsync(team.getId());
    }

    /**
     * Works on the player's current team; a player without a team, or missing from its member map,
     * is ignored.
     */
    public void leaveTeam(Player player) {
        Team team = getPlayerTeam(player);
        if (team == null)
            return;

        Member member = team.getMember(player.getUniqueId());
        if (member == null)
            return;

        if (member.getRank() == TeamRank.LEADER) {
            // A leader who is the only member disbands the team instead of leaving it empty.
            if (team.getMembers().size() == 1) {
                disbandTeam(team);
                player.sendMessage(plugin.getPluginConfig().getMessage("left-team"));
                return;
            }

            Member nextLeader = null;
            // The successor is the first member found at the highest rank present, checked in the
            // order CO_LEADER, OFFICER, MEMBER. Within one rank, the pick follows hash order.
            TeamRank[] promotePriority = { TeamRank.CO_LEADER, TeamRank.OFFICER, TeamRank.MEMBER };
            for (TeamRank rank : promotePriority) {
                for (Member m : team.getMembers()) {
                    if (!m.getPlayerId().equals(player.getUniqueId()) && m.getRank() == rank) {
                        nextLeader = m;
                        break;
                    }
                }
                if (nextLeader != null)
                    break;
            }

            // When no other member holds one of those ranks, no one is promoted.
            if (nextLeader != null) {
                nextLeader.setRank(TeamRank.LEADER);
                plugin.getDatabaseManager().saveMember(nextLeader);
                team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                        Placeholder.parsed("player", nextLeader.getName()),
                        Placeholder.parsed("rank", plugin.getPluginConfig().getRankName(TeamRank.LEADER))));
            }
        }

        // Removal comes after the promotion broadcast, so the leaving player still sees it. The
        // left-team broadcast below reaches only the remaining members.
        team.removeMember(player.getUniqueId());
        playerTeamIds.remove(player.getUniqueId());
        teamChatToggled.remove(player.getUniqueId());

        plugin.getDatabaseManager().deleteMember(player.getUniqueId());
        team.broadcast(plugin.getPluginConfig().getMessage("left-team-broadcast", Placeholder.parsed("player", player.getName())));
        player.sendMessage(plugin.getPluginConfig().getMessage("left-team"));
    }

    /**
     * New members always start at MEMBER rank. The join broadcast is sent after adding them, so
     * the joiner receives it too.
     */
    public void addMember(Team team, Player player) {
        Member member = new Member(player.getUniqueId(), player.getName(), team.getId(), TeamRank.MEMBER);
        team.addMember(member);
        playerTeamIds.put(player.getUniqueId(), team.getId());
        // Drops every pending invite the player holds, from any team, not only the accepted one.
        invites.remove(player.getUniqueId());

        plugin.getDatabaseManager().saveMember(member);
        team.broadcast(plugin.getPluginConfig().getMessage("joined-team", Placeholder.parsed("player", player.getName())));
    }

    /**
     * The member is removed before the broadcast, so a kicked player gets only the personal
     * kicked-from-team message, and only if online.
     */
    public void kickMember(Team team, Member member, String kickerName) {
        team.removeMember(member.getPlayerId());
        playerTeamIds.remove(member.getPlayerId());
        teamChatToggled.remove(member.getPlayerId());

        plugin.getDatabaseManager().deleteMember(member.getPlayerId());

        Player target = Bukkit.getPlayer(member.getPlayerId());
        if (target != null && target.isOnline()) {
            target.sendMessage(plugin.getPluginConfig().getMessage("kicked-from-team",
                    Placeholder.unparsed("team", team.getName()),
                    Placeholder.parsed("kicker", kickerName)));
        }
        team.broadcast(plugin.getPluginConfig().getMessage("kicked-player", Placeholder.parsed("player", member.getName())));
    }

    public boolean invitePlayer(Team team, Player sender, Player target) {
        UUID targetId = target.getUniqueId();
        Map<UUID, TeamInvite> targetInvites = invites.computeIfAbsent(targetId, k -> new ConcurrentHashMap<>());
        // A live invite from the same team blocks a resend and returns false; an expired one is
        // overwritten.
        if (targetInvites.containsKey(team.getId()) && !targetInvites.get(team.getId()).isExpired()) {
            return false;
        }
        // The timeout is in seconds; for example, 60 gives an expiry 60000 ms from now.
        long expiresAt = System.currentTimeMillis() + plugin.getPluginConfig().getInviteTimeout() * 1000L;
        TeamInvite invite = new TeamInvite(team.getId(), targetId, expiresAt);
        targetInvites.put(team.getId(), invite);

        sender.sendMessage(plugin.getPluginConfig().getMessage("invite-sent", Placeholder.parsed("player", target.getName())));
        target.sendMessage(plugin.getPluginConfig().getMessage("invite-received",
                Placeholder.unparsed("team", team.getName()),
                Placeholder.parsed("sender", sender.getName()),
                Placeholder.parsed("timeout", String.valueOf(plugin.getPluginConfig().getInviteTimeout()))));
        return true;
    }

    /**
     * Expired invites are removed here, on lookup, and reported as absent.
     */
    public TeamInvite getInvite(UUID playerId, UUID teamId) {
        Map<UUID, TeamInvite> targetInvites = invites.get(playerId);
        if (targetInvites == null)
            return null;
        TeamInvite invite = targetInvites.get(teamId);
        if (invite != null && invite.isExpired()) {
            targetInvites.remove(teamId);
            return null;
        }
        return invite;
    }

    /**
     * Leaves the player's inner map in place even when it becomes empty.
     */
    public void removeInvite(UUID playerId, UUID teamId) {
        Map<UUID, TeamInvite> targetInvites = invites.get(playerId);
        if (targetInvites != null) {
            targetInvites.remove(teamId);
        }
    }

    public boolean isTeamChatEnabled(Player player) {
        return teamChatToggled.contains(player.getUniqueId());
    }

    public void disableTeamChat(Player player) {
        teamChatToggled.remove(player.getUniqueId());
    }

    /**
     * Toggling only flips membership in the set. Disbanding, leaving and kicking clear it so no
     * stale toggle remains.
     */
    public void toggleTeamChat(Player player) {
        if (teamChatToggled.contains(player.getUniqueId())) {
            teamChatToggled.remove(player.getUniqueId());
            player.sendMessage(plugin.getPluginConfig().getMessage("team-chat-toggle-off"));
        } else {
            teamChatToggled.add(player.getUniqueId());
            player.sendMessage(plugin.getPluginConfig().getMessage("team-chat-toggle-on"));
        }
    }

    public void sendTeamChat(Player sender, Team team, String message) {
        Member member = team.getMember(sender.getUniqueId());
        // A sender who is not in the team's member map gets an empty prefix.
        String prefix = member != null ? plugin.getPluginConfig().getRankPrefix(member.getRank()) : "";

        // The message is inserted unparsed, so tags the player types show as plain text, while the
        // rank prefix and name are parsed as MiniMessage.
        team.broadcast(plugin.getPluginConfig().getMessage("team-chat-format",
                Placeholder.parsed("rank_prefix", prefix),
                Placeholder.parsed("player", sender.getName()),
                Placeholder.unparsed("message", message)));
        plugin.getLogger().info("[TeamChat] [" + team.getName() + "] " + sender.getName() + ": " + message);
    }

    /**
     * Kills involving a teamless player, or between members of the same team, change nothing.
     */
    public void applyEloChange(Player killer, Player victim) {
        Team killerTeam = getPlayerTeam(killer);
        Team victimTeam = getPlayerTeam(victim);
        if (killerTeam == null || victimTeam == null)
            return;
        if (killerTeam.getId().equals(victimTeam.getId()))
            return;

        int killerElo = killerTeam.getElo();
        int victimElo = victimTeam.getElo();
        double baseGain = plugin.getPluginConfig().getEloKFactor();
        // Standard Elo expected score of the killer's team against the victim's team
        double expected = 1.0 / (1.0 + Math.pow(10, (victimElo - killerElo) / 400.0));
        // For example, with factor 32, a killer at 1000 against a victim at 1200 has expected =
        // 1/(1+10^0.5) ≈ 0.240, so gain = round(32 × 0.760) = 24. Against an equal team, expected
        // is 0.5 and the gain is 16.
        int gain = (int) Math.round(baseGain * (1.0 - expected));
        // Even a heavy favourite gains at least one point.
        if (gain < 1)
            gain = 1;
        int actualLoss = gain;
        int newKillerElo = killerElo + actualLoss;
        // The victim cannot drop below the configured minimum. For example, a victim at 1010 with
        // a minimum of 1000 loses only 10, and actualLoss is recomputed to that, while the killer
        // still gains the full amount.
        int newVictimElo = Math.max(plugin.getPluginConfig().getMinElo(), victimElo - actualLoss);
        actualLoss = victimElo - newVictimElo;

        // A cooldown of zero or less turns farming protection off and stores no timestamps.
        int cooldownSeconds = plugin.getPluginConfig().getEloFarmingCooldown();
        boolean isFarming = false;
        long remaining = 0L;

        if (cooldownSeconds > 0) {
            Map<UUID, Long> playerCooldowns = farmingCooldowns.computeIfAbsent(killer.getUniqueId(),
                    k -> new ConcurrentHashMap<>());
            Long lastKillTime = playerCooldowns.get(victim.getUniqueId());
            long currentTime = System.currentTimeMillis();
            // Farming means this killer already got Elo for this victim within the cooldown
            // window.
            if (lastKillTime != null && (currentTime - lastKillTime) < (cooldownSeconds * 1000L)) {
                isFarming = true;
                long timePassed = currentTime - lastKillTime;
                // Seconds left, rounded down: with a 300 s cooldown and the last kill 100.5 s ago,
                // remaining is 199.
                remaining = (cooldownSeconds * 1000L - timePassed) / 1000;
            } else {
                // Stored inside compute, so the cleanup cannot drop the map between its lookup and this put
                farmingCooldowns.compute(killer.getUniqueId(), (id, cooldowns) -> {
                    Map<UUID, Long> kept = cooldowns != null ? cooldowns : new ConcurrentHashMap<>();
                    kept.put(victim.getUniqueId(), currentTime);
                    return kept;
                });
            }
        }

        // A blocked kill still adds to kills and deaths, but leaves Elo unchanged and keeps the
        // old timestamp, so the cooldown runs from the last rewarded kill.
        if (isFarming) {
            killerTeam.setKills(killerTeam.getKills() + 1);
            victimTeam.setDeaths(victimTeam.getDeaths() + 1);

            plugin.getDatabaseManager().saveTeam(killerTeam);
            plugin.getDatabaseManager().saveTeam(victimTeam);

            killerTeam.broadcast(plugin.getPluginConfig().getMessage("elo-farming-blocked",
                    Placeholder.parsed("victim", victim.getName()),
                    Placeholder.unparsed("victim_team", victimTeam.getName()),
                    Placeholder.parsed("cooldown_remaining", String.valueOf(remaining))));
            return;
        }

        // Elo and counters change only in memory until the two saves below.
        killerTeam.setElo(newKillerElo);
        killerTeam.setKills(killerTeam.getKills() + 1);
        victimTeam.setElo(newVictimElo);
        victimTeam.setDeaths(victimTeam.getDeaths() + 1);

        plugin.getDatabaseManager().saveTeam(killerTeam);
        plugin.getDatabaseManager().saveTeam(victimTeam);

        // The gain shown can exceed the loss shown to the victim when the minimum Elo clamps the
        // loss.
        killerTeam.broadcast(plugin.getPluginConfig().getMessage("elo-change-gain",
                Placeholder.parsed("gain", String.valueOf(gain)),
                Placeholder.parsed("new_elo", String.valueOf(newKillerElo)),
                Placeholder.parsed("victim", victim.getName()),
                Placeholder.unparsed("victim_team", victimTeam.getName())));
        victimTeam.broadcast(plugin.getPluginConfig().getMessage("elo-change-loss",
                Placeholder.parsed("loss", String.valueOf(actualLoss)),
                Placeholder.parsed("new_elo", String.valueOf(newVictimElo)),
                Placeholder.parsed("victim", victim.getName()),
                Placeholder.parsed("killer", killer.getName()),
                Placeholder.unparsed("killer_team", killerTeam.getName())));
    }
}
