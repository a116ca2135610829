/*
 * Records that one player is invited to one team until an expiry time in epoch milliseconds.
 */
package org.brisator.aceteams.core;

import java.util.UUID;

public class Invite {
    private final UUID teamId;
    private final UUID playerId;
    private final long expiresAt;

    public Invite(UUID teamId, UUID playerId, long expiresAt) {
        this.teamId = teamId;
        this.playerId = playerId;
        this.expiresAt = expiresAt;
    }

    /**
     * Strict comparison, so the invite still counts as valid at exactly expiresAt.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
