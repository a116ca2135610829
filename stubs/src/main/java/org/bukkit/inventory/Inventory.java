// Stand-in for the Paper/Bukkit API: slots of items with a holder.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    ItemStack getItem(int slot);

    int getSize();

    void setItem(int slot, ItemStack item);
}
