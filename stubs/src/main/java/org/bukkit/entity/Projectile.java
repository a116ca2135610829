// Stand-in for the Paper/Bukkit API: an arrow or other shot thing.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
