/*
 * Holds the in-memory state of teams, memberships, pending invites, team-chat toggles and recent
 * kills, and keeps it in step with the database by queuing async saves and deletes after each
 * change. loadTeams fills the team map and rebuilds the player-to-team index from the loaded
 * members, so it must run before any lookup. Each membership change (create, join, leave, kick,
 * disband) updates the team object, the player index and the chat toggle set together, then
 * persists through the database manager. Kills move ELO between teams using the Elo expected-score
 * formula, unless the same killer has killed the same victim within the configured cooldown. A
 * repeating async task prunes kill timestamps that have expired, which is why the kill map and its
 * inner maps are concurrent.
 */
package org.brisaTor.aceTeams.manager;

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
import org.brisaTor.aceTeams.model.Team;
import org.brisaTor.aceTeams.model.TeamInvite;
import org.brisaTor.aceTeams.model.TeamPlayer;
import org.brisaTor.aceTeams.model.TeamRank;

public class TeamManager {

    private final AceTeams plugin;
    private final Map<UUID, Team> teams = new ConcurrentHashMap<>(); // Team ID -> Team
    private final Map<UUID, UUID> playerTeamMap = new ConcurrentHashMap<>(); // Player UUID -> Team ID
    private final Map<UUID, Map<UUID, TeamInvite>> invites = new ConcurrentHashMap<>(); // Player UUID -> (Team ID -> TeamInvite)
    private final Set<UUID> teamChatToggled = ConcurrentHashMap.newKeySet(); // Players with team chat toggled on

    // Killer UUID -> Victim UUID -> last kill timestamp (ms)
    private final Map<UUID, Map<UUID, Long>> lastKillTimeByVictim = new ConcurrentHashMap<>();
    /**
     * Handle of the repeating prune task; null until startAntiFarmCleanupTask runs and again after
     * stopAntiFarmCleanupTask cancels it.
     */
    private BukkitTask cleanupTask;

    public TeamManager(AceTeams plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces the whole cache rather than merging, so teams removed from the database since the
     * last load disappear from memory too.
     */
    public void loadTeams() {
        teams.clear();
        playerTeamMap.clear();

        // Load teams from database
        Map<UUID, Team> loaded = plugin.getDatabaseManager().loadAllTeams();
        teams.putAll(loaded);

        // Rebuild the player-to-team mapping from loaded ground truth
        for (Team team : loaded.values()) {
            // A player listed under more than one loaded team ends up mapped to whichever team the
            // loop reaches last.
            for (TeamPlayer player : team.getMembers()) {
                playerTeamMap.put(player.getUuid(), team.getId());
            }
        }

        plugin.getLogger().info("Loaded " + teams.size() + " teams into memory cache.");
    }

    /**
     * Sorts a fresh copy by ELO, highest first, so callers can change the list without touching
     * the cache; teams with equal ELO keep the map's iteration order.
     */
    public List<Team> getLeaderboard() {
        List<Team> sorted = new ArrayList<>(teams.values());
        sorted.sort((a, b) -> Integer.compare(b.getElo(), a.getElo()));
        return sorted;
    }

    /**
     * Ranks are 1-based: the top team returns 1, and a team not in the cache returns -1. Each call
     * sorts every team, so the cost grows with the team count.
     */
    public int getTeamPosition(Team team) {
        List<Team> sorted = getLeaderboard();
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getId().equals(team.getId())) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Starts a repeating async task to clean up stale anti-farming cooldown entries,
     * preventing unbounded memory growth.
     */
    public void startAntiFarmCleanupTask() {
        // Run every 5 minutes (6000 ticks), start after 1 minute (1200 ticks)
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The cooldown is read on each run, so a config change takes effect at the next pass
            // without restarting the task.
            int cooldown = plugin.getPluginConfig().getAntiEloFarmingCooldown();
            // A cooldown of zero or less means handleKill stores no timestamps, so there is
            // nothing to prune.
            if (cooldown <= 0) return; // disabled

            // Timestamps older than this are past the cooldown; with a 300-second cooldown,
            // anything logged more than 300000 ms ago is removed.
            long expiry = System.currentTimeMillis() - ((long) cooldown * 1000L);

            // Remove entries that have already expired — they can never block a kill
            lastKillTimeByVictim.forEach((killerUuid, victimMap) ->
                victimMap.values().removeIf(timestamp -> timestamp < expiry)
            );

            // Remove outer killer entries that now have no victims tracked
            lastKillTimeByVictim.keySet().forEach(killerUuid -> lastKillTimeByVictim.computeIfPresent(killerUuid,
                    (key, victimMap) -> victimMap.isEmpty() ? null : victimMap));
        }, 20L * 60, 20L * 60 * 5);
    }

    /** Cancels the anti-farm cleanup task. */
    public void stopAntiFarmCleanupTask() {
        // Only cancels a live task, so calling this twice or before the task starts does nothing.
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Returns the live cache map itself, so changes made through it skip the player index and the
     * database.
     */
    public Map<UUID, Team> getTeams() {
        return teams;
    }

    public Team getTeam(UUID teamId) {
        if (teamId == null) return null;
        return teams.get(teamId);
    }

    /**
     * The match ignores case, so "Red" and "red" find the same team; the first match in map order
     * wins.
     */
    public Team getTeamByName(String name) {
        for (Team team : teams.values()) {
            if (team.getName().equalsIgnoreCase(name)) {
                return team;
            }
        }
        return null;
    }

    /**
     * A null or unknown player gives null, because getTeam handles a null team ID.
     */
    public Team getPlayerTeam(UUID playerUuid) {
        UUID teamId = playerTeamMap.get(playerUuid);
        return getTeam(teamId);
    }

    public Team getPlayerTeam(Player player) {
        return getPlayerTeam(player.getUniqueId());
    }

    public TeamPlayer getTeamPlayer(UUID playerUuid) {
        Team team = getPlayerTeam(playerUuid);
        if (team == null) return null;
        return team.getMember(playerUuid);
    }

    /**
     * Searches stored member names case-insensitively, so it also finds players who are offline,
     * as long as their stored name matches.
     */
    public Team getTeamByPlayerName(String name) {
        for (Team team : teams.values()) {
            for (TeamPlayer p : team.getMembers()) {
                if (p.getName().equalsIgnoreCase(name)) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * The new team starts with the configured default ELO, zero kills and deaths, no third field
     * value, the configured friendly-fire setting, and the creator as its only member, ranked
     * LEADER.
     */
    public Team createTeam(String name, Player creator) {
        UUID teamId = UUID.randomUUID();
        int defaultElo = plugin.getPluginConfig().getDefaultElo();
        boolean defaultFriendlyFire = plugin.getPluginConfig().isFriendlyFire();

        Team team = new Team(teamId, name, null, defaultElo, 0, 0, defaultFriendlyFire);

        // Add creator as leader
        TeamPlayer leader = new TeamPlayer(creator.getUniqueId(), creator.getName(), teamId, TeamRank.LEADER);
        team.addMember(leader);

        // Initialize default vault
        int vaultSlots = plugin.getPluginConfig().getConfig().getInt("settings.vault-slots", 27);
        // The vault size comes from settings.vault-slots and falls back to 27; Bukkit chest
        // inventories need a multiple of 9 here.
        Inventory vault = Bukkit.createInventory(null, vaultSlots, net.kyori.adventure.text.Component.text(name + " Vault"));
        team.setVault(vault);

        // The team goes into the cache before the async saves are queued, so lookups find it right
        // away even if the database write has not finished.
        teams.put(teamId, team);
        playerTeamMap.put(creator.getUniqueId(), teamId);

        // Save asynchronously
        plugin.getDatabaseManager().saveTeamAsync(team);
        plugin.getDatabaseManager().savePlayerAsync(leader);

        return team;
    }

    /**
     * Members are notified before anyone is removed, so the broadcast still reaches the whole
     * roster; the leader placeholder falls back to "Unknown" if the team has no leader.
     */
    public void disbandTeam(Team team) {
        // Send notifications
        Component disbandMessage = plugin.getPluginConfig().getMessage("team-disbanded-broadcast",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("leader", team.getLeader() != null ? team.getLeader().getName() : "Unknown"));
        team.broadcast(disbandMessage);

        // Delete all players from DB and map
        for (TeamPlayer player : team.getMembers()) {
            // Each member's index entry, chat toggle and stored row are cleared, so no one is left
            // in chat mode or mapped to a team that no longer exists.
            playerTeamMap.remove(player.getUuid());
            teamChatToggled.remove(player.getUuid());
            plugin.getDatabaseManager().removePlayerAsync(player.getUuid());
        }

        // Delete team from map and DB
        teams.remove(team.getId());

        // Remove all invites associated with this team
        for (Map<UUID, TeamInvite> playerInvites : invites.values()) {
            // Removes this team's invite from every invitee's map, so no pending invite points to
            // the deleted team; the invitees' maps themselves stay, even if empty.
            playerInvites.remove(team.getId());
        }

        plugin.getDatabaseManager().deleteTeamAsync(team.getId());
    }

    /**
     * Players with no team, or whose membership the team does not list, are ignored without a
     * message.
     */
    public void leaveTeam(Player player) {
        Team team = getPlayerTeam(player);
        if (team == null) return;

        TeamPlayer teamPlayer = team.getMember(player.getUniqueId());
        if (teamPlayer == null) return;

        if (teamPlayer.getRank() == TeamRank.LEADER) {
            // A leader who is the last member cannot hand over leadership, so the team is
            // disbanded; disbandTeam already clears the index and chat toggle.
            if (team.getMembers().size() == 1) {
                // Auto-disband if leader is the only player on the team
                disbandTeam(team);
                player.sendMessage(plugin.getPluginConfig().getMessage("left-team"));
                return;
            } else {
                // Promote successor (Co-Leader, Officer, or Member)
                TeamPlayer newLeader = null;
                // Successors are picked by rank in this order and, within a rank, by member
                // iteration order; the leaving leader is skipped. For example, with one OFFICER
                // and two MEMBERs, the OFFICER becomes leader.
                for (TeamRank rank : new TeamRank[]{TeamRank.CO_LEADER, TeamRank.OFFICER, TeamRank.MEMBER}) {
                    for (TeamPlayer member : team.getMembers()) {
                        if (!member.getUuid().equals(player.getUniqueId()) && member.getRank() == rank) {
                            newLeader = member;
                            break;
                        }
                    }
                    if (newLeader != null) break;
                }

                // If no other member holds one of the three ranks searched, no one is promoted and
                // the leader still leaves.
                if (newLeader != null) {
                    newLeader.setRank(TeamRank.LEADER);
                    plugin.getDatabaseManager().savePlayerAsync(newLeader);
                    team.broadcast(plugin.getPluginConfig().getMessage("promote-success",
                            Placeholder.parsed("player", newLeader.getName()),
                            Placeholder.parsed("rank", plugin.getPluginConfig().getRankDisplayName(TeamRank.LEADER))));
                }
            }
        }

        // Removal happens after any promotion, so the broadcast below goes only to those who stay,
        // including the new leader.
        team.removeMember(player.getUniqueId());
        playerTeamMap.remove(player.getUniqueId());
        teamChatToggled.remove(player.getUniqueId());

        plugin.getDatabaseManager().removePlayerAsync(player.getUniqueId());

        team.broadcast(plugin.getPluginConfig().getMessage("left-team-broadcast",
                Placeholder.parsed("player", player.getName())));
        player.sendMessage(plugin.getPluginConfig().getMessage("left-team"));
    }

    /**
     * Joins always start at MEMBER rank. The player's invites from every team are dropped, not
     * just the invite from the team joined.
     */
    public void addPlayerToTeam(Team team, Player player) {
        TeamPlayer teamPlayer = new TeamPlayer(player.getUniqueId(), player.getName(), team.getId(), TeamRank.MEMBER);
        team.addMember(teamPlayer);
        playerTeamMap.put(player.getUniqueId(), team.getId());

        // Clear any pending invites for this player
        invites.remove(player.getUniqueId());

        // Only the player row is saved; the team record itself is not written again here.
        plugin.getDatabaseManager().savePlayerAsync(teamPlayer);

        team.broadcast(plugin.getPluginConfig().getMessage("joined-team",
                Placeholder.parsed("player", player.getName())));
    }

    /**
     * The kicked player is removed before the broadcast, so they get only the direct
     * kicked-from-team message, and only if they are online.
     */
    public void kickPlayer(Team team, TeamPlayer target, String kickerName) {
        team.removeMember(target.getUuid());
        playerTeamMap.remove(target.getUuid());
        teamChatToggled.remove(target.getUuid());

        plugin.getDatabaseManager().removePlayerAsync(target.getUuid());

        // The TeamPlayer can refer to an offline player, so an online Player is looked up by UUID
        // before any message is sent.
        Player targetPlayer = Bukkit.getPlayer(target.getUuid());
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(plugin.getPluginConfig().getMessage("kicked-from-team",
                    Placeholder.parsed("team", team.getName()),
                    Placeholder.parsed("kicker", kickerName)));
        }

        team.broadcast(plugin.getPluginConfig().getMessage("kicked-player",
                Placeholder.parsed("player", target.getName())));
    }

    /**
     * Returns false without messaging anyone when this team already has an unexpired invite for
     * the target; an expired one is replaced with a fresh invite.
     */
    public boolean invitePlayer(Team team, Player sender, Player target) {
        UUID targetUuid = target.getUniqueId();
        // Creates the invitee's inner map on their first invite; the map is kept even after its
        // invites are removed.
        Map<UUID, TeamInvite> playerInvites = invites.computeIfAbsent(targetUuid, k -> new ConcurrentHashMap<>());

        // Check if there's an existing active invite
        if (playerInvites.containsKey(team.getId())) {
            TeamInvite invite = playerInvites.get(team.getId());
            if (!invite.isExpired()) {
                return false; // Already invited and hasn't expired
            }
        }

        // Create new invite
        long expiresAt = System.currentTimeMillis() + (plugin.getPluginConfig().getInviteTimeout() * 1000L);
        // The expiry is an absolute time in milliseconds: a 60-second timeout sets it 60000 ms
        // after the invite is made.
        TeamInvite invite = new TeamInvite(team.getId(), targetUuid, expiresAt);
        playerInvites.put(team.getId(), invite);

        // Send message to sender
        sender.sendMessage(plugin.getPluginConfig().getMessage("invite-sent",
                Placeholder.parsed("player", target.getName())));

        // Send message to recipient
        target.sendMessage(plugin.getPluginConfig().getMessage("invite-received",
                Placeholder.parsed("team", team.getName()),
                Placeholder.parsed("sender", sender.getName()),
                Placeholder.parsed("timeout", String.valueOf(plugin.getPluginConfig().getInviteTimeout()))));

        return true;
    }

    /**
     * Expired invites are removed lazily here, when someone looks them up; apart from joins and
     * disbands, nothing else removes them.
     */
    public TeamInvite getInvite(UUID inviteeUuid, UUID teamId) {
        Map<UUID, TeamInvite> playerInvites = invites.get(inviteeUuid);
        if (playerInvites == null) return null;

        TeamInvite invite = playerInvites.get(teamId);
        if (invite != null && invite.isExpired()) {
            playerInvites.remove(teamId);
            return null;
        }
        return invite;
    }

    /**
     * Does nothing if the player has never been invited.
     */
    public void removeInvite(UUID inviteeUuid, UUID teamId) {
        Map<UUID, TeamInvite> playerInvites = invites.get(inviteeUuid);
        if (playerInvites != null) {
            playerInvites.remove(teamId);
        }
    }

    public boolean isTeamChatToggled(Player player) {
        return teamChatToggled.contains(player.getUniqueId());
    }

    /**
     * Flips membership in the toggle set and tells the player the new state; the toggle is cleared
     * when they leave, are kicked, or the team disbands.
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

    /**
     * A sender not listed as a member gets an empty rank prefix. The prefix is parsed as
     * MiniMessage, but the message text is inserted unparsed, so tags a player types show up as
     * plain text. Each message is also written to the server log.
     */
    public void sendTeamChatMessage(Player sender, Team team, String message) {
        TeamPlayer tp = team.getMember(sender.getUniqueId());
        String rankPrefix = tp != null ? plugin.getPluginConfig().getRankPrefix(tp.getRank()) : "";

        Component chatComponent = plugin.getPluginConfig().getMessage("team-chat-format",
                Placeholder.parsed("rank_prefix", rankPrefix),
                Placeholder.parsed("player", sender.getName()),
                Placeholder.unparsed("message", message));

        team.broadcast(chatComponent);
        plugin.getLogger().info("[TeamChat] [" + team.getName() + "] " + sender.getName() + ": " + message);
    }

    /**
     * Kills with an untracked killer or victim, or between members of the same team, change
     * nothing, not even kill and death counts.
     */
    public void handleKill(Player killer, Player victim) {
        Team killerTeam = getPlayerTeam(killer);
        Team victimTeam = getPlayerTeam(victim);

        if (killerTeam == null || victimTeam == null) return;
        if (killerTeam.getId().equals(victimTeam.getId())) return; // same team: no ELO change

        int rA = killerTeam.getElo();
        int rB = victimTeam.getElo();
        int k = plugin.getPluginConfig().getEloKFactor();

        // Standard Elo expected score for the killer: with rA=1000 and rB=1200, (200/400)=0.5,
        // 10^0.5 is about 3.162, so the expected score is 1/4.162, about 0.240.
        double expectedScore = 1.0 / (1.0 + Math.pow(10.0, (double) (rB - rA) / 400.0));
        // Continuing the example with k=32: 32×(1−0.240) is about 24.3, which rounds to a gain of
        // 24.
        int gain = (int) Math.round(k * (1.0 - expectedScore));
        // Holds the gain to at least 1, so a much stronger team still earns a point off a much
        // weaker one.
        if (gain < 1) gain = 1;

        // Victim loses what the killer gains, clamped at the minimum ELO
        int newKillerElo = rA + gain;
        // The victim's ELO cannot drop below the configured minimum. With minimum 100, rB=110 and
        // gain 24, the new ELO is 100 and the reported loss is 10, while the killer still gains
        // the full 24.
        int newVictimElo = Math.max(plugin.getPluginConfig().getMinElo(), rB - gain);
        int loss = rB - newVictimElo;

        // Anti ELO Farming check
        int antiEloCooldown = plugin.getPluginConfig().getAntiEloFarmingCooldown();
        boolean farmingBlocked = false;
        long cooldownRemaining = 0;

        // Timestamps are keyed by killer and victim player, not by team, so the same killer can
        // still earn points from other members of the victim's team.
        if (antiEloCooldown > 0) {
            Map<UUID, Long> victimMap = lastKillTimeByVictim.computeIfAbsent(killer.getUniqueId(), k2 -> new ConcurrentHashMap<>());
            Long lastKill = victimMap.get(victim.getUniqueId());
            long now = System.currentTimeMillis();
            // A blocked kill does not refresh the stored timestamp, so the cooldown counts from
            // the last kill that scored.
            if (lastKill != null && (now - lastKill) < (antiEloCooldown * 1000L)) {
                farmingBlocked = true;
                // Remaining whole seconds, rounded down: with a 60-second cooldown and 45500 ms
                // elapsed, 14500/1000 gives 14.
                cooldownRemaining = (antiEloCooldown * 1000L - (now - lastKill)) / 1000L;
            } else {
                // Stored inside compute, so the cleanup cannot drop the map between its lookup and this put
                lastKillTimeByVictim.compute(killer.getUniqueId(), (key, victims) -> {
                    Map<UUID, Long> kept = victims != null ? victims : new ConcurrentHashMap<>();
                    kept.put(victim.getUniqueId(), now);
                    return kept;
                });
            }
        }

        // A blocked kill still adds to kill and death counts and saves both teams; only the ELO
        // change and the gain and loss messages are skipped.
        if (farmingBlocked) {
            // Kill registered, but no points exchanged
            killerTeam.setKills(killerTeam.getKills() + 1);
            victimTeam.setDeaths(victimTeam.getDeaths() + 1);

            plugin.getDatabaseManager().saveTeamAsync(killerTeam);
            plugin.getDatabaseManager().saveTeamAsync(victimTeam);

            Component blockedMsg = plugin.getPluginConfig().getMessage("elo-farming-blocked",
                    Placeholder.parsed("victim", victim.getName()),
                    Placeholder.parsed("victim_team", victimTeam.getName()),
                    Placeholder.parsed("cooldown_remaining", String.valueOf(cooldownRemaining)));
            killerTeam.broadcast(blockedMsg);
            return;
        }

        // Execute ELO change
        killerTeam.setElo(newKillerElo);
        killerTeam.setKills(killerTeam.getKills() + 1);

        victimTeam.setElo(newVictimElo);
        victimTeam.setDeaths(victimTeam.getDeaths() + 1);

        plugin.getDatabaseManager().saveTeamAsync(killerTeam);
        plugin.getDatabaseManager().saveTeamAsync(victimTeam);

        // Broadcast messages
        Component killerMsg = plugin.getPluginConfig().getMessage("elo-change-gain",
                Placeholder.parsed("gain", String.valueOf(gain)),
                Placeholder.parsed("new_elo", String.valueOf(newKillerElo)),
                Placeholder.parsed("victim", victim.getName()),
                Placeholder.parsed("victim_team", victimTeam.getName()));
        killerTeam.broadcast(killerMsg);

        Component victimMsg = plugin.getPluginConfig().getMessage("elo-change-loss",
                Placeholder.parsed("loss", String.valueOf(loss)),
                Placeholder.parsed("new_elo", String.valueOf(newVictimElo)),
                Placeholder.parsed("victim", victim.getName()),
                Placeholder.parsed("killer", killer.getName()),
                Placeholder.parsed("killer_team", killerTeam.getName()));
        victimTeam.broadcast(victimMsg);
    }
}
