// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit.command;

public interface CommandMap {
    void register(String fallbackPrefix, Command command);
}
