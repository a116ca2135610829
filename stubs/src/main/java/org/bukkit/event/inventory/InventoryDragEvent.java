// Stand-in for the Paper/Bukkit API: the cursor's items dragged over raw slots (top first, then bottom).
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    /** The stack that each raw slot of the drag will hold. */
    public Map<Integer, ItemStack> getNewItems() {
        // Returned as given; Bukkit returns an unmodifiable view.
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }
}
