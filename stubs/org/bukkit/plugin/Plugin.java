// Stand-in for the game server's plug-in API: only the members this project calls.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {}
