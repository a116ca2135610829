// Stand-in for the Paper/Bukkit API: how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, NUMBER_KEY, SWAP_OFFHAND, DOUBLE_CLICK, DROP, CONTROL_DROP;

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT || this == DOUBLE_CLICK;
    }

    public boolean isRightClick() {
        return this == RIGHT;
    }
}
