// Stand-in for PlaceholderAPI: an expansion answers the placeholders of its identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/**
 * Register and unregister go to the stub plugin's static map, and onRequest answers null unless
 * overridden.
 */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPIPlugin.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPIPlugin.unregister(this);
    }
}
