/*
 * Team ranks ordered by a numeric level, each with a config key; isAtLeast compares levels, and
 * getNext and getPrevious step one rank up or down.
 */
package org.brisaTor.aceTeams.model;

public enum TeamRank {
    MEMBER(0, "member"),
    OFFICER(1, "officer"),
    CO_LEADER(2, "co-leader"),
    LEADER(3, "leader");

    private final int level;
    private final String configKey;

    TeamRank(int level, String configKey) {
        this.level = level;
        this.configKey = configKey;
    }

    public int getLevel() {
        return level;
    }

    public String getConfigKey() {
        return configKey;
    }

    public boolean isAtLeast(TeamRank rank) {
        // For example, OFFICER.isAtLeast(MEMBER) compares 1 >= 0 and is true, while
        // MEMBER.isAtLeast(OFFICER) is false.
        return this.level >= rank.level;
    }

    public TeamRank getNext() {
        return switch (this) {
            case MEMBER -> OFFICER;
            case OFFICER -> CO_LEADER;
            case CO_LEADER -> LEADER;
            // LEADER is the top rank, so it returns null.
            default -> null;
        };
    }

    public TeamRank getPrevious() {
        return switch (this) {
            case OFFICER -> MEMBER;
            case CO_LEADER -> OFFICER;
            case LEADER -> CO_LEADER;
            // MEMBER is the lowest rank, so it returns null.
            default -> null;
        };
    }
}
