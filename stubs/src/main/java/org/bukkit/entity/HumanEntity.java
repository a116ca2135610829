// Stand-in for the Paper/Bukkit API: a human that can open inventories.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends LivingEntity {
    void closeInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);
}
