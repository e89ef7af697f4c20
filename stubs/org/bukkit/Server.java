// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit;

import org.bukkit.inventory.Inventory;

public interface Server {
    Inventory createInventory(Object holder, int size, String title);
}
