// Stand-in for the Paper/Bukkit API: what a click does with the items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP,
    DROP_ONE_SLOT, COLLECT_TO_CURSOR
}
