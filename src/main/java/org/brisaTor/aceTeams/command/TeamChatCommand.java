/*
 * Handles the team chat command for players. Non-players and players without a team get a
 * configured message and nothing else. With no arguments, the player's team chat mode is toggled;
 * otherwise the arguments are sent once to the player's team.
 */
package org.brisaTor.aceTeams.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.brisaTor.aceTeams.AceTeams;
import org.brisator.aceteams.core.Team;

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

        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            player.sendMessage(plugin.getPluginConfig().getMessage("not-in-team"));
            return true;
        }

        // Toggle mode if no message provided
        if (args.length == 0) {
            plugin.getTeamManager().toggleTeamChat(player);
        } else {
            // Send quick message
            String message = String.join(" ", args);
            // Arguments are joined with single spaces, so ["hello", "team"] is sent as "hello
            // team".
            plugin.getTeamManager().sendTeamChat(player, team, message);
        }

        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }
}
