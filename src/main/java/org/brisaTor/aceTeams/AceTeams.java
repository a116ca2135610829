/*
 * Plugin entry point that builds the shared services in order on enable: config, database, team
 * manager with its loaded teams and cooldown cleanup, then menus, event listeners, the team and
 * team-chat commands, and an optional PlaceholderAPI hook. On disable it runs in a fixed order:
 * stop the cleanup task, close open vaults, save every cached team, shut down the database, then
 * unregister placeholders. Other classes reach the shared instances through the getters on this
 * plugin object.
 */
package org.brisaTor.aceTeams;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.brisator.aceteams.core.GuiListener;
import org.brisator.aceteams.core.PluginConfig;
import org.brisator.aceteams.core.PlaceholderHook;
import org.brisator.aceteams.core.TeamChatCommand;
import org.brisator.aceteams.core.TeamCommand;
import org.brisator.aceteams.core.TeamDatabase;
import org.brisator.aceteams.core.TeamListener;
import org.brisator.aceteams.core.TeamManager;
import org.brisator.aceteams.core.TeamMenus;
import org.brisator.aceteams.core.VaultListener;

public final class AceTeams extends JavaPlugin {

    private PluginConfig pluginConfig;
    private TeamDatabase databaseManager;
    private TeamManager teamManager;
    private TeamMenus guiManager;
    /**
     * Stays null when PlaceholderAPI is absent or the hook throws while enabling; onDisable relies
     * on that null to skip unregistering.
     */
    private Object papiExpansion;
    private VaultListener vaultListener;

    @Override
    public void onEnable() {
        // Initialize Config
        pluginConfig = new PluginConfig(this);

        // Initialize Database
        databaseManager = new TeamDatabase(this);
        // The database is set up before the team manager is built, and the teams are loaded right
        // after it.
        databaseManager.initialize();

        // Initialize Team Manager
        teamManager = new TeamManager(this);
        teamManager.loadTeams();
        teamManager.startCooldownCleanup();

        // Initialize Systems
        guiManager = new TeamMenus(this);

        // Register Events
        getServer().getPluginManager().registerEvents(new TeamListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        // Kept in a field, unlike the other listeners, because onDisable needs it to close open
        // vaults.
        vaultListener = new VaultListener(this);
        getServer().getPluginManager().registerEvents(vaultListener, this);

        // Register Commands
        TeamCommand teamCommand = new TeamCommand(this);
        // Both commands must be declared in the plugin descriptor, since getCommand returns null
        // for an undeclared name.
        getCommand("team").setExecutor(teamCommand);
        getCommand("team").setTabCompleter(teamCommand);

        TeamChatCommand teamChatCommand = new TeamChatCommand(this);
        getCommand("tc").setExecutor(teamChatCommand);

        // Hook into PAPI safely
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Catching Throwable also covers linkage errors from the hook classes, so a failed
            // hook only logs a warning and enabling continues.
            try {
                papiExpansion = new PlaceholderHook(this);
                ((PlaceholderHook) papiExpansion).enable();
                getLogger().info("Successfully hooked into PlaceholderAPI!");
            } catch (Throwable e) {
                getLogger().warning("Failed to register PlaceholderAPI expansion: " + e.getMessage());
            }
        } else {
            getLogger().warning("PlaceholderAPI not found. Placeholders will not be registered.");
        }

        getLogger().info("AceTeams has been enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Stop cleanup task first
        if (teamManager != null) {
            // The cleanup task is stopped first, so it no longer runs while teams are saved and
            // the database shuts down.
            teamManager.stopCooldownCleanup();
        }

        // Close all open Vaults before saving
        if (vaultListener != null) {
            vaultListener.closeOpenVaults();
        }

        // Save all teams to database before disabling
        if (databaseManager != null && teamManager != null) {
            getLogger().info("Saving all cached team data to database...");
            databaseManager.saveAllTeams(teamManager.getTeams().values());
        }
        if (databaseManager != null) {
            // Shutdown comes after the save, so saveAllTeams still has a working database.
            databaseManager.shutdown();
        }
        
        // Unregister PAPI safely
        if (papiExpansion != null) {
            // Any error while unregistering is swallowed, so disabling still reaches the final log
            // line.
            try {
                ((PlaceholderHook) papiExpansion).disable();
            } catch (Throwable ignored) {}
        }

        getLogger().info("AceTeams has been disabled.");
    }

    // Use this method to get the PluginConfig instance from other classes
    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public TeamDatabase getDatabaseManager() {
        return databaseManager;
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    public TeamMenus getGuiManager() {
        return guiManager;
    }
}
