/*
 * Reads plugin settings, rank labels, info-screen formats and chat messages from the plugin's
 * Bukkit configuration, and converts team tags between legacy ampersand codes, MiniMessage markup
 * and plain text. No value is cached: every getter reads through getConfig() on each call, so
 * after reload() the next read already sees the new file. Messages are parsed as MiniMessage with
 * the caller's placeholders plus a prefix placeholder. Tags pass through convertTag before they
 * are formatted or parsed, so legacy codes and MiniMessage tags can be mixed in one tag.
 */
package org.brisator.aceteams.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.brisaTor.aceTeams.AceTeams;
import org.brisaTor.aceTeams.model.TeamRank;

/**
 * Settings, ranks, info formats and messages of config.yml.
 */
public class PluginConfig {
    /**
     * Matches an ampersand followed by either '#' and six hex digits or one colour or format
     * character, ignoring case; group 1 is the code without the ampersand, e.g. "&cRED" gives "c"
     * and "&#FF0000x" gives "#FF0000".
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)&(#[0-9a-f]{6}|[0-9a-fk-or])");
    /**
     * Parallel to MINIMESSAGE_TAGS: both hold 22 entries, and a code's index here picks the tag at
     * the same index, e.g. 'c' is index 12 and maps to "red". Every character the pattern's class
     * accepts appears here, so lookups of a lowercased single code never miss.
     */
    private static final String LEGACY_CODES = "0123456789abcdefklmnor";
    private static final String[] MINIMESSAGE_TAGS = { "black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow",
            "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset" };
    // The tags a team tag may style with: no click, hover or other interactive content
    private static final MiniMessage STYLE_TAGS = MiniMessage.builder().tags(TagResolver.resolver(StandardTags.color(),
            StandardTags.decorations(), StandardTags.font(), StandardTags.gradient(), StandardTags.rainbow(),
            StandardTags.transition(), StandardTags.reset())).build();

    /**
     * Owner of the Bukkit configuration; all reads and reloads go through it.
     */
    private final AceTeams plugin;

    public PluginConfig(AceTeams plugin) {
        this.plugin = plugin;
        // Writes the bundled config.yml only when no file exists yet, so every getter can rely on
        // its keys from the first call.
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * Rereads config.yml from disk; since no getter caches, the next call to any getter sees the
     * new values.
     */
    public void reload() {
        plugin.reloadConfig();
    }

    /**
     * Parses messages.KEY as MiniMessage with the given placeholders and a prefix tag.
     * @return the message, or Component.empty() when the text is missing or empty.
     */
    public Component getMessage(String key, TagResolver... resolvers) {
        String text = getConfig().getString("messages." + key);
        // A message can be switched off by leaving it empty in config.yml; callers then get an
        // empty component instead of a parse of missing text.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        // The prefix is inserted with Placeholder.parsed, so markup inside the configured prefix
        // is styled too; the caller's resolvers are merged into one resolver next to it.
        return MiniMessage.miniMessage().deserialize(text, TagResolver.resolver(resolvers),
                Placeholder.parsed("prefix", getConfig().getString("messages.prefix")));
    }

    public String getGuiName() {
        return getConfig().getString("settings.gui-name");
    }

    public int getMaxMembers() {
        // Bukkit's getInt returns 0 when the key is absent, which applies to every numeric setting
        // here.
        return getConfig().getInt("settings.max-members");
    }

    public int getInviteTimeout() {
        return getConfig().getInt("settings.invite-timeout");
    }

    public int getStartingElo() {
        return getConfig().getInt("settings.starting-elo");
    }

    public int getMinElo() {
        return getConfig().getInt("settings.min-elo");
    }

    public int getEloKFactor() {
        return getConfig().getInt("settings.elo-k-factor");
    }

    public int getEloFarmingCooldown() {
        return getConfig().getInt("settings.elo-farming-cooldown");
    }

    public int getTagMinLength() {
        return getConfig().getInt("settings.tag-min-length");
    }

    public int getTagMaxLength() {
        return getConfig().getInt("settings.tag-max-length");
    }

    /** The friendly fire of new teams, and the one in force while it is forced. */
    public boolean isFriendlyFireEnabled() {
        return getConfig().getBoolean("settings.friendly-fire");
    }

    public boolean isFriendlyFireForced() {
        return getConfig().getBoolean("settings.friendly-fire-forced");
    }

    public String getRankName(TeamRank rank) {
        // The path is built from the rank's own config key, giving "ranks.<key>.name";
        // getRankPrefix below uses the same scheme.
        return getConfig().getString("ranks." + rank.getConfigKey() + ".name");
    }

    public String getRankPrefix(TeamRank rank) {
        return getConfig().getString("ranks." + rank.getConfigKey() + ".prefix");
    }

    /** Wraps a tag in settings.tag-format, as a MiniMessage string. */
    public String formatTag(String tag) {
        // The tag is inserted before conversion, so legacy codes in the format and in the tag are
        // both turned into tags; e.g. a format "&7[<tag>&7]" with tag "&cRD" becomes
        // "<gray>[<red>RD<gray>]". Every "<tag>" occurrence is replaced.
        return convertTag(getConfig().getString("settings.tag-format").replace("<tag>", tag));
    }

    /** Converts legacy & colour and format codes to MiniMessage tags. */
    public String convertTag(String text) {
        // Rebuilds the text with appendReplacement, turning each match into a MiniMessage tag and
        // copying the text between matches unchanged.
        Matcher matcher = LEGACY_CODE.matcher(text);
        StringBuilder converted = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group(1).toLowerCase();
            // Codes longer than one character are hex colours and become "<#rrggbb>" as is; single
            // characters are looked up in the parallel arrays, e.g. "&l" gives "<bold>".
            String tag = code.length() > 1 ? code : MINIMESSAGE_TAGS[LEGACY_CODES.indexOf(code)];
            // The replacement holds only letters, underscores, '#', digits and angle brackets, so
            // appendReplacement finds no group reference or escape in it.
            matcher.appendReplacement(converted, "<" + tag + ">");
        }
        // Copies the text after the last code; without it the tag would be cut at its final code.
        matcher.appendTail(converted);
        return converted.toString();
    }

    public String getPlainTag(String tag) {
        // Legacy codes are converted first so they vanish as styling instead of staying as literal
        // "&c"; e.g. "&cRD" and "<red>RD</red>" both give "RD".
        return PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(convertTag(tag)));
    }

    /** Whether a MiniMessage tag uses only colour and style tags. */
    public boolean isStyleOnlyTag(String tag) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        // The restricted parser leaves any tag it does not know as literal text while the full
        // parser consumes it, so the two plain texts differ exactly when such a tag is present.
        // E.g. "<red>RD</red>" gives "RD" both ways, but "<click:run_command:/op>RED</click>"
        // gives the raw markup versus "RED".
        return plain.serialize(STYLE_TAGS.deserialize(tag)).equals(plain.serialize(MiniMessage.miniMessage().deserialize(tag)));
    }

    public String getInfoHeaderFormat() {
        // The info getters return the raw format strings; placeholders in them are filled by their
        // callers.
        return getConfig().getString("info.header");
    }

    public String getInfoTagFormat() {
        return getConfig().getString("info.tag");
    }

    public String getInfoStatsFormat() {
        return getConfig().getString("info.stats");
    }

    public String getInfoMembersFormat() {
        return getConfig().getString("info.members");
    }

    public String getInfoMemberLineFormat() {
        return getConfig().getString("info.member-line");
    }

    public String getInfoFooterFormat() {
        return getConfig().getString("info.footer");
    }
}
