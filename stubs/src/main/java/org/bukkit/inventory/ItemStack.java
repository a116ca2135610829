// Stand-in for the Paper/Bukkit API: a stack of items. Type and amount go through Java serialization; the meta
// (display name, lore) stays in memory.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Material type;
    private int amount;
    private transient ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Fixed at 64 here; Bukkit gives 1 or 16 for some materials.
        return 64;
    }

    public ItemMeta getItemMeta() {
        if (meta == null) {
            return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        }
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }
}
