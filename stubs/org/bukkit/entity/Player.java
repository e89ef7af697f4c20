// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface Player extends CommandSender {
    boolean isOp();

    boolean hasPermission(String node);

    UUID getUniqueId();

    void openInventory(Inventory inventory);
}
