// Stand-in for the Paper/Bukkit API: anything in the world.
package org.bukkit.entity;

public interface Entity {
}
