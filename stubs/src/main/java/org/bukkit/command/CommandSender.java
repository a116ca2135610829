// Stand-in for the Paper/Bukkit API: who types a command; messages reach it through Adventure's Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
}
