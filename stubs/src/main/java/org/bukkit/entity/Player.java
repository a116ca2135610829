// Stand-in for the Paper/Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * Joins the human, offline-player and command-sender stubs.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    boolean performCommand(String command);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
