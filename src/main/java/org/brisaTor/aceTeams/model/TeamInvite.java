/*
 * Holds one invitation of an invitee to a team, with an absolute expiry in epoch milliseconds that
 * is checked against the system clock on each query.
 */
package org.brisaTor.aceTeams.model;

import java.util.UUID;

public class TeamInvite {

    private final UUID teamId;
    private final UUID invitee;
    private final long expiresAt;

    public TeamInvite(UUID teamId, UUID invitee, long expiresAt) {
        this.teamId = teamId;
        this.invitee = invitee;
        this.expiresAt = expiresAt;
    }

    public UUID getTeamId() {
        return teamId;
    }

    public UUID getInvitee() {
        return invitee;
    }

    public boolean isExpired() {
        // Strict comparison, so the invite still counts as live at exactly expiresAt.
        return System.currentTimeMillis() > expiresAt;
    }

    public long getRemainingSeconds() {
        // Division truncates, so 1999 ms left reports 1; past expiry the negative result is
        // clamped to 0.
        return Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
    }
}
