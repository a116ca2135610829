/*
 * Holds one player's membership: fixed player and team identifiers, plus a display name and rank
 * that can change later, for example on promotion.
 */
package org.brisator.aceteams.core;

import java.util.UUID;

import org.brisaTor.aceTeams.model.TeamRank;

public class Member {
    private final UUID playerId;
    private String name;
    private final UUID teamId;
    /**
     * Compared by identity against TeamRank constants, for example to find the leader.
     */
    private TeamRank rank;

    public Member(UUID playerId, String name, UUID teamId, TeamRank rank) {
        this.playerId = playerId;
        this.name = name;
        this.teamId = teamId;
        this.rank = rank;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public TeamRank getRank() {
        return rank;
    }

    public void setRank(TeamRank rank) {
        this.rank = rank;
    }
}
