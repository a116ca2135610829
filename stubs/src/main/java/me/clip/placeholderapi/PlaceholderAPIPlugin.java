// Stand-in for PlaceholderAPI: the plugin, its registry of expansions, and the replacement of %identifier_params%.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Keeps expansions in one static map keyed by lowercased identifier; setPlaceholders swaps each
 * %identifier_params% match for the expansion's answer, keeping the match as written when there is
 * no expansion or the answer is null.
 */
public final class PlaceholderAPIPlugin implements Plugin {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
