// Stand-in for the Paper API: a player chats.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Paper's constructor also takes viewers and a renderer.
 */
public class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(Player player, Component message) {
        super(player, message);
    }
}
