/*
 * Turns PlaceholderAPI requests under the "aceteams" identifier into strings for one player.
 * Requests starting with "top_" read the ranked team list and index it by a 1-based position
 * parsed from the suffix. All other requests look up the player's team and choose a field by the
 * lowercased parameter. Tag and rank-prefix values go through plugin config formatting, then
 * MiniMessage parsing, then legacy section-sign serialization. Unmatched or missing data returns
 * blank, zero or "-" strings, not null.
 */
package org.brisaTor.aceTeams.hook;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceTeams.AceTeams;
import org.brisator.aceteams.core.Member;
import org.brisator.aceteams.core.Team;

/**
 * PlaceholderAPI expansion for AceTeams.
 * All placeholders return an empty string when there is no player context.
 *
 * Player-specific placeholders:
 *   %aceteams_name%          — Team name
 *   %aceteams_tag%           — Team tag serialized to legacy section-sign string
 *   %aceteams_tag_plain%     — Team tag as plain text (no colours/formatting)
 *   %aceteams_tag_legacy%    — Same as %aceteams_tag%
 *   %aceteams_tag_raw%       — Raw un-formatted tag string as stored
 *   %aceteams_elo%           — Team ELO
 *   %aceteams_kills%         — Team kills
 *   %aceteams_deaths%        — Team deaths
 *   %aceteams_rank%          — Player's rank display name
 *   %aceteams_rank_prefix%   — Player's rank prefix serialized to legacy
 *   %aceteams_position%      — Team's global leaderboard position (e.g. 3)
 *
 * Leaderboard placeholders:
 *   %aceteams_top_name_<n>%  — Nth-place team name     (e.g. top_name_1)
 *   %aceteams_top_tag_<n>%   — Nth-place team tag       (serialized legacy)
 *   %aceteams_top_elo_<n>%   — Nth-place team ELO
 */
public class PAPIExpansion extends PlaceholderExpansion {

    /**
     * Provides the team manager, the plugin config and the description version used by every
     * request.
     */
    private final AceTeams plugin;

    public PAPIExpansion(AceTeams plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "aceteams";
    }

    @Override
    public @NotNull String getAuthor() {
        return "exampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        // The version is read from the plugin description on each call.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player returns an empty string even for the leaderboard placeholders, which do
        // not use the player.
        if (player == null) return "";

        // Prefixes and switch cases are matched against the lowercased copy. Positions are cut
        // from the original params at the same prefix length.
        String paramsLower = params.toLowerCase();

        // ── Leaderboard placeholders: %aceteams_top_<field>_<n>% ────────────
        if (paramsLower.startsWith("top_")) {
            // The ranked list is fetched once for any "top_" request. An unknown field such as
            // "top_kills_1" still returns "" at the end of this block.
            List<Team> leaderboard = plugin.getTeamManager().getRankedTeams();
            if (paramsLower.startsWith("top_name_")) {
                int pos = parsePosition(params.substring("top_name_".length()));
                // Position 1 maps to index 0. With two ranked teams, "top_name_3" fails the size
                // check and "top_name_x" parses to -1, so both return "-".
                if (pos < 1 || pos > leaderboard.size()) return "-";
                return leaderboard.get(pos - 1).getName();
            }
            if (paramsLower.startsWith("top_tag_")) {
                int pos = parsePosition(params.substring("top_tag_".length()));
                if (pos < 1 || pos > leaderboard.size()) return "-";
                Team t = leaderboard.get(pos - 1);
                // A leaderboard team with no tag shows its name instead. The player-specific "tag"
                // case returns "" in that situation.
                if (t.getTag() == null || t.getTag().isEmpty()) return t.getName();
                // The leaderboard tag is prepared with convertTag, while the player's own tag goes
                // through formatTag before MiniMessage parsing.
                String convertedTag = plugin.getPluginConfig().convertTag(t.getTag());
                Component tagComp = MiniMessage.miniMessage().deserialize(convertedTag);
                return LegacyComponentSerializer.legacySection().serialize(tagComp);
            }
            if (paramsLower.startsWith("top_elo_")) {
                int pos = parsePosition(params.substring("top_elo_".length()));
                if (pos < 1 || pos > leaderboard.size()) return "-";
                return String.valueOf(leaderboard.get(pos - 1).getElo());
            }
            return "";
        }

        // ── Player-specific placeholders ─────────────────────────────────────
        Team team = plugin.getTeamManager().getTeamByPlayerId(player.getUniqueId());
        // A player without a team gets "0" for the numeric fields, "-" for position and "" for
        // everything else.
        if (team == null) {
            return switch (paramsLower) {
                case "name"         -> "";
                case "tag", "tag_legacy" -> "";
                case "tag_raw"      -> "";
                case "tag_plain"    -> "";
                case "elo"          -> "0";
                case "kills"        -> "0";
                case "deaths"       -> "0";
                case "rank"         -> "";
                case "rank_prefix"  -> "";
                case "position"     -> "-";
                default             -> "";
            };
        }

        return switch (paramsLower) {
            case "name" -> team.getName();

            case "tag", "tag_legacy" -> {
                if (team.getTag() == null || team.getTag().isEmpty()) yield "";
                // Format the tag, then parse MiniMessage and serialize to legacy §
                String formattedTag = plugin.getPluginConfig().formatTag(team.getTag());
                yield LegacyComponentSerializer.legacySection()
                        .serialize(MiniMessage.miniMessage().deserialize(formattedTag));
            }

            // The stored tag is returned without any formatting. Only a null tag becomes "".
            case "tag_raw" -> team.getTag() != null ? team.getTag() : "";

            case "tag_plain" -> {
                if (team.getTag() == null || team.getTag().isEmpty()) yield "";
                yield plugin.getPluginConfig().getPlainTag(team.getTag());
            }

            case "elo"   -> String.valueOf(team.getElo());
            case "kills" -> String.valueOf(team.getKills());
            case "deaths"-> String.valueOf(team.getDeaths());

            case "rank" -> {
                // The team may have no member entry for this player, so rank and rank_prefix both
                // return "" when the lookup is null.
                Member tp = team.getMember(player.getUniqueId());
                yield tp != null ? plugin.getPluginConfig().getRankName(tp.getRank()) : "";
            }

            // Rank prefix: parsed from MiniMessage → legacy string
            case "rank_prefix" -> {
                Member tp = team.getMember(player.getUniqueId());
                if (tp == null) yield "";
                var rankComp = MiniMessage.miniMessage()
                        .deserialize(plugin.getPluginConfig().getRankPrefix(tp.getRank()));
                yield LegacyComponentSerializer.legacySection().serialize(rankComp);
            }

            // Whatever number the team manager reports is printed as is, with no range check here.
            case "position" -> String.valueOf(plugin.getTeamManager().getLeaderboardPosition(team));

            default -> "";
        };
    }

    /**
     * Trims whitespace before parsing, so " 2 " gives 2. Non-numeric or out-of-range text returns
     * -1, which every caller's "pos < 1" check rejects.
     */
    private int parsePosition(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
