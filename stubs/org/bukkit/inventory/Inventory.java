// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    String getTitle();

    ItemStack[] getContents();

    void setContents(ItemStack[] items);
}
