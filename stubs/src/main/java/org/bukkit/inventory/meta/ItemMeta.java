// Stand-in for the Paper/Bukkit API: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private Component displayName;
    private List<? extends Component> lore;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore;
    }
}
