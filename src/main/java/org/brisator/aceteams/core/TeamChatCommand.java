/*
 * Handles the team chat command for players in a team. Non-players and players without a team get
 * a config message and nothing else happens. With no arguments it toggles the player's team chat
 * mode; otherwise it joins the arguments with spaces and sends them once to the team.
 */
package org.brisator.aceteams.core;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.brisaTor.aceTeams.AceTeams;

public class TeamChatCommand implements CommandExecutor {

    private final AceTeams plugin;

    public TeamChatCommand(AceTeams plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getPluginConfig().getMessage("only-players"));
            return true;
        }

        // Check if player is in a team
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        if (args.length == 0) {
            // Toggle teamchat mode
            plugin.getTeamManager().toggleTeamChat(player);
        } else {
            // Send specific message
            String message = String.join(" ", args);
            plugin.getTeamManager().sendTeamChat(player, team, message);
        }

        // Returning true on every path means Bukkit never shows the command's usage text.
        return true;
    }
}
