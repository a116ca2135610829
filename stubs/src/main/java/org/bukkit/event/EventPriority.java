// Stand-in for the Paper/Bukkit API: handler order, first to last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has LOW, HIGHEST and MONITOR, absent here.
     */
    LOWEST, NORMAL, HIGH
}
