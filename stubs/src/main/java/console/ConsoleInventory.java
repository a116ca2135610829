// Stand-in for a Paper server's inventories: holder, size, title and items.
package console;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class ConsoleInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    ConsoleInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    /** Adds the stack to stacks of its type, then to empty slots; returns what did not fit, or null. */
    static ItemStack add(Inventory inventory, ItemStack stack) {
        for (int pass = 0; pass < 2 && stack != null; pass++) {
            for (int slot = 0; slot < inventory.getSize() && stack != null; slot++) {
                ItemStack there = inventory.getItem(slot);
                if (pass == 0 ? there != null && there.getType() == stack.getType() : there == null) {
                    int room = stack.getMaxStackSize() - (there == null ? 0 : there.getAmount());
                    int moved = Math.min(room, stack.getAmount());
                    // Unlike Bukkit's addItem, which merges only similar stacks (meta included),
                    // this matches by material alone and rebuilds stacks from type and amount,
                    // dropping any meta.
                    inventory.setItem(slot, new ItemStack(stack.getType(), moved + (there == null ? 0 : there.getAmount())));
                    stack = moved == stack.getAmount() ? null : new ItemStack(stack.getType(), stack.getAmount() - moved);
                }
            }
        }
        return stack;
    }
}
