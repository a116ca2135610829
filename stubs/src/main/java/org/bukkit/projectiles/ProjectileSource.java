// Stand-in for the Paper/Bukkit API: what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
