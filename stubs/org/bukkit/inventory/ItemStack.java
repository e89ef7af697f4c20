// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit.inventory;

import java.io.Serializable;

public record ItemStack(String type, int amount) implements Serializable {
    @Override
    public String toString() {
        return amount + " " + type;
    }
}
