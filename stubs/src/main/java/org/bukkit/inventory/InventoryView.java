// Stand-in for the Paper/Bukkit API: what a player sees: the opened (top) inventory over their own (bottom).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Component title() {
        return title;
    }
}
