/*
 * Supplies PlaceholderAPI values under the "aceteams" identifier. onRequest lowercases the key and
 * answers top_name_N, top_tag_N and top_elo_N from the team manager's ranked list. Other keys look
 * up the requesting player's team and answer personal values: name, tag variants, elo, kills,
 * deaths, rank, rank prefix and leaderboard position. Players without a team get "0" for numeric
 * stats, "-" for position and an empty string otherwise; unknown keys also return empty. Tags and
 * rank prefixes are parsed as MiniMessage and serialized to legacy section-sign text, so consumers
 * of plain strings keep the colours.
 */
package org.brisator.aceteams.core;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.TeamRank;

public class TeamPlaceholderExpansion extends PlaceholderExpansion {

    private final AceTeams plugin;

    public TeamPlaceholderExpansion(AceTeams plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "aceteams";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        // The version is read from the plugin's description.
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Requests without a player context yield an empty string.
        if (player == null) return "";

        // Keys are matched case-insensitively, while the number after a leaderboard prefix is cut
        // from the original text.
        String paramsLower = params.toLowerCase();

        // Handle global leaderboard placeholders first
        if (paramsLower.startsWith("top_")) {
            // Positions are 1-based, so position N maps to list index N - 1.
            List<Team> topTeams = plugin.getTeamManager().getRankedTeams();

            // %aceteams_top_name_#%
            if (paramsLower.startsWith("top_name_")) {
                // Example: "top_name_3" parses to 3 and returns the third ranked team's name.
                // "top_name_x" parses to -1 and, like any position beyond the list size, returns
                // "-".
                int position = parseIndex(params.substring("top_name_".length()));
                if (position >= 1 && position <= topTeams.size()) {
                    return topTeams.get(position - 1).getName();
                }
                return "-";
            }

            // %aceteams_top_tag_#%
            if (paramsLower.startsWith("top_tag_")) {
                int position = parseIndex(params.substring("top_tag_".length()));
                if (position >= 1 && position <= topTeams.size()) {
                    Team target = topTeams.get(position - 1);
                    // A ranked team without a tag falls back to its name rather than an empty
                    // string.
                    if (target.getTag() != null && !target.getTag().isEmpty()) {
                        String converted = plugin.getPluginConfig().convertTag(target.getTag());
                        Component tagComponent = MiniMessage.miniMessage().deserialize(converted);
                        return LegacyComponentSerializer.legacySection().serialize(tagComponent);
                    }
                    return target.getName();
                }
                return "-";
            }

            // %aceteams_top_elo_#%
            if (paramsLower.startsWith("top_elo_")) {
                int position = parseIndex(params.substring("top_elo_".length()));
                if (position >= 1 && position <= topTeams.size()) {
                    return String.valueOf(topTeams.get(position - 1).getElo());
                }
                return "-";
            }

            // Any other key starting with "top_" returns empty.
            return "";
        }

        // Obtener el equipo del jugador (para todos los placeholders personales)
        Team team = plugin.getTeamManager().getTeamByPlayerId(player.getUniqueId());

        // Defaults for players without a team: "0" for elo, kills and deaths, "-" for position,
        // and empty for the rest and for unknown keys.
        if (team == null) {
            switch (paramsLower) {
                case "name":
                    return "";
                case "tag":
                case "tag_legacy":
                    return "";
                case "tag_raw":
                    return "";
                case "tag_plain":
                    return "";
                case "elo":
                    return "0";
                case "kills":
                    return "0";
                case "deaths":
                    return "0";
                case "rank":
                    return "";
                case "rank_prefix":
                    return "";
                case "position":
                    return "-";
                default:
                    return "";
            }
        }

        switch (paramsLower) {
            case "name":
                return team.getName();

            case "tag":
            case "tag_legacy":
                // "tag" and "tag_legacy" are aliases. The tag is formatted by the config, parsed
                // as MiniMessage and serialized with section-sign colour codes.
                if (team.getTag() != null && !team.getTag().isEmpty()) {
                    String converted = plugin.getPluginConfig().formatTag(team.getTag());
                    Component tagComponent = MiniMessage.miniMessage().deserialize(converted);
                    return LegacyComponentSerializer.legacySection().serialize(tagComponent);
                }
                return "";

            case "tag_raw":
                // "tag_raw" returns the stored tag unchanged, MiniMessage tags included, or empty
                // when there is none.
                return team.getTag() != null ? team.getTag() : "";

            case "tag_plain":
                if (team.getTag() != null && !team.getTag().isEmpty()) {
                    // "tag_plain" delegates to the config's getPlainTag; a null or empty tag
                    // returns empty.
                    return plugin.getPluginConfig().getPlainTag(team.getTag());
                }
                return "";

            case "elo":
                return String.valueOf(team.getElo());

            case "kills":
                return String.valueOf(team.getKills());

            case "deaths":
                return String.valueOf(team.getDeaths());

            case "rank": {
                Member member = team.getMember(player.getUniqueId());
                // If the team has no member entry for this player, the rank is empty.
                return member != null ? plugin.getPluginConfig().getRankName(member.getRank()) : "";
            }

            case "rank_prefix": {
                Member member = team.getMember(player.getUniqueId());
                if (member == null) return "";
                TeamRank rank = member.getRank();
                // The configured prefix is treated as MiniMessage and converted to legacy text,
                // like the tags.
                String converted = plugin.getPluginConfig().getRankPrefix(rank);
                Component prefixComponent = MiniMessage.miniMessage().deserialize(converted);
                return LegacyComponentSerializer.legacySection().serialize(prefixComponent);
            }

            case "position": {
                // The position comes from the team manager's leaderboard and is returned as a
                // number string.
                return String.valueOf(plugin.getTeamManager().getLeaderboardPosition(team));
            }

            default:
                return "";
        }
    }

    /**
     * Returns the trimmed number, or -1 for text that is not a number, so the callers' 1..size
     * check rejects it. Example: " 2 " gives 2; "abc" or an empty string gives -1.
     */
    private int parseIndex(String rawIndex) {
        try {
            return Integer.parseInt(rawIndex.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
