/*
 * Holds one team's in-memory state: identity, tag, Elo rating, kill and death counters, a
 * friendly-fire flag, its vault inventory, and its members keyed by player UUID. Setters only
 * change fields; saving them is left to callers. Member queries read the map directly. Online
 * checks ask the Bukkit server on every call, so their results reflect who is connected at that
 * moment.
 */
package org.brisator.aceteams.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.brisaTor.aceTeams.model.TeamRank;

public class Team {
    private final UUID id;
    private final String name;
    private String tag;
    private int elo;
    private int kills;
    private int deaths;
    private boolean friendlyFire;
    /**
     * Keyed by player UUID, so adding a member whose id is already present replaces the old entry.
     */
    private final Map<UUID, Member> members = new HashMap<>();
    /**
     * Null until setVault assigns it; code that uses it checks for null first.
     */
    private Inventory vault;

    public Team(UUID id, String name, String tag, int elo, int kills, int deaths, boolean friendlyFire) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.elo = elo;
        this.kills = kills;
        this.deaths = deaths;
        this.friendlyFire = friendlyFire;
    }

    public boolean getFriendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    public Inventory getVault() {
        return vault;
    }

    public void setVault(Inventory vault) {
        this.vault = vault;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getElo() {
        return elo;
    }

    public void setElo(int elo) {
        this.elo = elo;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    public void addMember(Member member) {
        members.put(member.getPlayerId(), member);
    }

    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }

    public Member getMember(UUID playerId) {
        return members.get(playerId);
    }

    /**
     * Returns the map's live view, not a copy, so member changes show through it. Changing the map
     * while iterating the view throws ConcurrentModificationException.
     */
    public Collection<Member> getMembers() {
        return members.values();
    }

    /**
     * Returns the first LEADER found in hash order, or null when no member holds that rank.
     */
    public Member getLeader() {
        for (Member member : members.values()) {
            if (member.getRank() == TeamRank.LEADER) {
                return member;
            }
        }
        return null;
    }

    /**
     * Members the server cannot find or who are not online are skipped, so the list can be shorter
     * than the member count.
     */
    public List<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (UUID id : members.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    public int getOnlineCount() {
        int count = 0;
        for (UUID id : members.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only members online at this moment receive the message.
     */
    public void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }
}
