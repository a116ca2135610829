// Stand-in for the Paper/Bukkit API: an entity that lives and can be killed.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Player getKiller();
}
