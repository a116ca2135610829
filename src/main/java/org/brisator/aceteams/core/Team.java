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
    private String description;
    private int elo;
    private int wins;
    private int losses;
    private boolean friendlyFire;
    private final Map<UUID, Member> members = new HashMap<>();
    private Inventory vault;

    public Team(UUID id, String name, String description, int elo, int wins, int losses, boolean friendlyFire) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.elo = elo;
        this.wins = wins;
        this.losses = losses;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getElo() {
        return elo;
    }

    public void setElo(int elo) {
        this.elo = elo;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public int getLosses() {
        return losses;
    }

    public void setLosses(int losses) {
        this.losses = losses;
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

    public Collection<Member> getMembers() {
        return members.values();
    }

    public Member getLeader() {
        for (Member member : members.values()) {
            if (member.getRank() == TeamRank.LEADER) {
                return member;
            }
        }
        return null;
    }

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

    public void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }
}
