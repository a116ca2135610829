// Stand-in for the Paper/Bukkit API: the sounds the plugin plays.
package org.bukkit;

public enum Sound {
    BLOCK_TUFF_BREAK
}
