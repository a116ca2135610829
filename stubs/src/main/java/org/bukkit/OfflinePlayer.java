// Stand-in for the Paper/Bukkit API: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    boolean isOnline();

    Location getLocation();
}
