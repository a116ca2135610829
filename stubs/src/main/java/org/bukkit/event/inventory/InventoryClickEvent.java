// Stand-in for the Paper/Bukkit API: a click on a slot of the top or bottom inventory.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Holds click data fixed at construction; isShiftClick is true only for SHIFT_LEFT, as this stub's
 * ClickType has no shift-right click.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack current;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click,
            InventoryAction action, ItemStack current, ItemStack cursor) {
        super(view);
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.current = current;
        this.cursor = cursor;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCurrentItem() {
        return current;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT;
    }
}
