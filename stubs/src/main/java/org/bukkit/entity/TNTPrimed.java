// Stand-in for the Paper/Bukkit API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
