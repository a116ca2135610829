/*
 * Handles server events for team play. On join, a stored member's name is synced with the player's
 * current name and saved. On a player kill, the killer and victim go to the team manager for an
 * ELO update. On player-versus-player damage, hits between teammates are cancelled when friendly
 * fire is off. On chat, a player with team chat toggled on has the message rerouted to their team.
 * Every handler reads and changes team data only through the plugin's team manager, config and
 * database manager.
 */
package org.brisator.aceteams.core;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.brisaTor.aceTeams.AceTeams;

public class TeamListener implements Listener {

    private final AceTeams plugin;

    public TeamListener(AceTeams plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A null member means the joining player has no stored membership, so there is nothing to
        // sync.
        Member member = plugin.getTeamManager().getMember(player.getUniqueId());
        if (member != null) {
            // Only a changed name triggers a save, so ordinary joins cause no database write.
            if (!member.getName().equals(player.getName())) {
                member.setName(player.getName());
                plugin.getDatabaseManager().saveMember(member);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        Player killer = dead.getKiller();
        // Deaths without a player killer, such as falls or mob kills, leave ELO unchanged.
        if (killer == null) {
            return;
        }
        // A player credited with their own death causes no ELO change.
        if (killer.getUniqueId().equals(dead.getUniqueId())) {
            return;
        }

        plugin.getTeamManager().applyEloChange(killer, dead);
    }

    /**
     * LOWEST priority makes this run before handlers of higher priority, so they already see the
     * cancellation. ignoreCancelled skips hits that were cancelled before this handler.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player victim = (Player) event.getEntity();
        // Direct hits, projectiles and primed TNT are traced back to a player; anything else gives
        // null.
        Player attacker = resolveAttackingPlayer(event.getDamager());

        // Damage with no player behind it, or a player hurting themselves (for example with their
        // own arrow), is left alone.
        if (attacker == null || victim.getUniqueId().equals(attacker.getUniqueId())) {
            return;
        }

        Team victimTeam = plugin.getTeamManager().getPlayerTeam(victim);
        Team attackerTeam = plugin.getTeamManager().getPlayerTeam(attacker);

        // Teams are compared by id rather than by reference, and a player without a team never
        // triggers the friendly-fire rule.
        if (victimTeam != null && attackerTeam != null && victimTeam.getId().equals(attackerTeam.getId())) {
            // Check friendly fire setting
            boolean allowFriendlyFire;
            // Example: with forced mode on and the global flag false, every teammate hit is
            // cancelled, whatever the team's own toggle says.
            if (plugin.getPluginConfig().isFriendlyFireForced()) {
                // Forced mode: use global config
                allowFriendlyFire = plugin.getPluginConfig().isFriendlyFireEnabled();
            } else {
                // Individual mode: use team setting
                allowFriendlyFire = victimTeam.getFriendlyFire();
            }
            
            if (!allowFriendlyFire) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // The chat event is asynchronous, so this branch runs off the main server thread.
        if (plugin.getTeamManager().isTeamChatEnabled(player)) {
            Team team = plugin.getTeamManager().getPlayerTeam(player);
            // If the player lost their team while team chat was on, the toggle is cleared and this
            // message goes to global chat unchanged.
            if (team == null) {
                plugin.getTeamManager().disableTeamChat(player);
                return;
            }

            // Cancelling keeps the message out of global chat. Plain-text serialization drops any
            // styling before the text is relayed to the team.
            event.setCancelled(true);
            String message = PlainTextComponentSerializer.plainText().serialize(event.message());
            plugin.getTeamManager().sendTeamChat(player, team, message);
        }
    }

    /**
     * Maps a damaging entity to the responsible player: the player itself, a projectile's shooter,
     * or the source that primed the TNT. Any other damager, or a shooter or source that is not a
     * player (such as a dispenser or a mob), yields null.
     */
    private Player resolveAttackingPlayer(Entity damager) {
        if (damager instanceof Player) {
            return (Player) damager;
        }

        if (damager instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) damager).getShooter();
            if (shooter instanceof Player) {
                return (Player) shooter;
            }
        }

        if (damager instanceof TNTPrimed) {
            Entity source = ((TNTPrimed) damager).getSource();
            if (source instanceof Player) {
                return (Player) source;
            }
        }

        return null;
    }
}
