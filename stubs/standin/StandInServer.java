// Stand-in for the game server: loads the plug-in named in plugin.yml, enables it, runs the
// commands typed on standard input as "<sender> <command line>", and disables it at the end.
// "console put <player> <amount> <item>" puts items into the first free slot of what a player has open.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final Map<String, Command> commands = new HashMap<>();
    // Read by the plug-in through reflection.
    private final CommandMap commandMap = (prefix, command) -> {
        commands.put(command.getName().toLowerCase(), command);
        commands.put(prefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
    };
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private int inventoriesCreated;
    private final PrintStream out;
    private final Sender console = new Sender("console");

    public StandInServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        new StandInServer(System.out).run(folder, new BufferedReader(new InputStreamReader(System.in)));
    }

    @SuppressWarnings("unchecked")
    public void run(File folder, BufferedReader in) throws Exception {
        Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name), new File(folder, "plugins/" + name), Logger.getLogger(name));
        Bukkit.setServer(this);
        Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        for (String label : ((Map<String, Object>) yml.get("commands")).keySet()) {
            commandMap.register(name, constructor.newInstance(label, plugin));
        }
        plugin.onEnable();
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) continue;
            CommandSender sender = words[0].equals("console") ? console : player(words[0]);
            if (sender == console && words.length == 3 && words[1].equals("op")) {
                player(words[2]).op = true;
            } else if (sender == console && words.length == 4 && words[1].equals("perm")) {
                player(words[2]).permissions.add(words[3]);
            } else if (sender == console && words.length == 5 && words[1].equals("put")) {
                Inventory open = player(words[2]).open;
                int slot = open == null ? -1 : Arrays.asList(open.getContents()).indexOf(null);
                if (slot < 0) {
                    console.sendMessage(words[2] + " has no open inventory with a free slot");
                } else {
                    open.getContents()[slot] = new ItemStack(words[4], Integer.parseInt(words[3]));
                }
            } else {
                String label = words[1].startsWith("/") ? words[1].substring(1) : words[1];
                Command command = commands.get(label.toLowerCase());
                if (command == null) {
                    sender.sendMessage("Unknown command: " + label);
                } else {
                    command.execute(sender, label, Arrays.copyOfRange(words, 2, words.length));
                }
            }
        }
        plugin.onDisable();
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    @Override
    public Inventory createInventory(Object holder, int size, String title) {
        // The holder is ignored and any size is accepted here, whereas Bukkit.createInventory
        // throws IllegalArgumentException when the size is not a multiple of 9.
        return new Chest(++inventoriesCreated, size, title, new ItemStack[size]);
    }

    private record Chest(int number, int getSize, String getTitle, ItemStack[] getContents) implements Inventory {
        @Override
        public void setContents(ItemStack[] items) {
            // Extra items are dropped without error here, whereas Bukkit's setContents throws
            // IllegalArgumentException when the array is longer than the inventory.
            Arrays.fill(getContents, null);
            System.arraycopy(items, 0, getContents, 0, Math.min(items.length, getSize));
        }
    }

    private class Sender implements CommandSender {
        final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
        }
    }

    private class StandInPlayer extends Sender implements Player {
        boolean op;
        Inventory open;
        final Set<String> permissions = new HashSet<>();

        StandInPlayer(String name) {
            super(name);
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String node) {
            // Only nodes granted with "console perm" count here, so ops get false. A Bukkit server
            // by default gives ops any permission that is not set.
            return permissions.contains(node);
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void openInventory(Inventory inventory) {
            open = inventory;
            List<ItemStack> items = Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList();
            out.println("[" + name + "] opens inventory #" + ((Chest) inventory).number() + " '"
                    + inventory.getTitle() + "' (" + inventory.getSize() + " slots)"
                    + (items.isEmpty() ? "" : ": " + items));
        }
    }
}
