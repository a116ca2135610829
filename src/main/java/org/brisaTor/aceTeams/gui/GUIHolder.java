/*
 * Inventory holder that marks a menu inventory with its GUIType and carries per-menu values in a
 * string-keyed map. The inventory is attached afterwards through setInventory, and getInventory
 * returns whatever was last set.
 */
package org.brisaTor.aceTeams.gui;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class GUIHolder implements InventoryHolder {
    private final GUIType type;
    private final Map<String, Object> data = new HashMap<>();
    private Inventory inventory;

    public GUIHolder(GUIType type) {
        this.type = type;
    }

    public GUIType getType() {
        return type;
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(String key) {
        // The cast is unchecked: a missing key returns null, and a wrong type fails with
        // ClassCastException where the caller uses the result.
        return (T) data.get(key);
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public enum GUIType {
        NO_TEAM, INVITES, DASHBOARD, MEMBERS, MEMBER_ACTION, CONFIRM_DISBAND, CONFIRM_LEAVE
    }
}
