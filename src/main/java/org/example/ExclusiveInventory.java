/*
 * Runs a Bukkit plugin that keeps named inventories, which operators or exi.admin holders create
 * and remove through /exi, and which players open through /exi <name> or through a per-inventory
 * command added to the server's command map at runtime. Each inventory is either one Inventory
 * used by everyone or one Inventory per player UUID, all held in the inventories map under the
 * lower-cased name. That map is written as JSON, with item arrays Base64-encoded, after each
 * create or remove and on disable, and read back on enable, where each loaded entry also gets its
 * command.
 */
package org.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ExclusiveInventory extends JavaPlugin {

    /**
     * Live inventories keyed by lower-cased name; the create, remove and open paths and every
     * dynamic command read it, and it is the only source saveInventories writes.
     */
    private final Map<String, CustomInventory> inventories = new HashMap<>();
    /**
     * Commands already put into the command map, by inventory name, so loading and creating the
     * same name do not register it twice.
     */
    private final Map<String, PluginCommand> dynamicCommands = new HashMap<>();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private File dataFile;
    /** Set when the data file could not be loaded, so that saving does not overwrite what it holds. */
    private boolean loadFailed;

    @Override
    public void onEnable() {
        // The path must be set before loadInventories, which reads it, and before any save.
        dataFile = new File(getDataFolder(), "inventories.json");
        // FileWriter does not create missing parent folders, so the data folder is made here
        // before the first save can write into it.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        loadInventories();
        getLogger().info("ExclusiveInventory enabled");
    }

    @Override
    public void onDisable() {
        // Name, size, shared flag and the items inside are written, so contents survive a restart.
        saveInventories();
        getLogger().info("ExclusiveInventory disabled");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The help argument is handled before the player checks: only an operator player gets the
        // help text, while the console and non-operators, even with exi.admin, get the refusal.
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            if (sender instanceof Player player && player.isOp()) {
                sendHelpMessage(sender);
                return true;
            } else {
                sender.sendMessage(ChatColor.RED + "You don't have permission for this command.");
                return true;
            }
        }

        // Every other path needs a player, because inventories are opened on the sender; other
        // senders get the message in the final else.
        if (sender instanceof Player player) {
            if (args.length == 0) {
                if (player.isOp()) {
                    sendHelpMessage(player);
                } else {
                    player.sendMessage(ChatColor.RED + "Use /exi help to see available commands.");
                }
                return true;
            }

            // The management subcommands help, create, remove and list need operator status or
            // exi.admin; any other first argument is taken as an inventory name below and checked
            // against its own permission.
            String sub = args[0].toLowerCase();
            if ((sub.equals("help") || sub.equals("create") || sub.equals("remove") || sub.equals("list"))
                    && !player.isOp() && !player.hasPermission("exi.admin")) {
                player.sendMessage(ChatColor.RED + "You need to be OP or have permission " + ChatColor.WHITE + "exi.admin" + ChatColor.RED + " to use this command.");
                return true;
            }

            if (command.getName().equalsIgnoreCase("exi")) {

                if (args.length == 0) {
                    if (player.isOp()) {
                        sendHelpMessage(player);
                    } else {
                        player.sendMessage(ChatColor.RED + "Use /exi help to see available commands.");
                    }
                    return true;
                }

                if (args[0].equalsIgnoreCase("create")) {
                    if (args.length < 4) {
                        player.sendMessage(ChatColor.RED + "Usage: " + ChatColor.YELLOW + "/exi create <name> <rows> <shared: yes/no>");
                        return true;
                    }

                    // Names are lower-cased here and at every lookup, so "Vault" and "vault" are
                    // one inventory with one command and one permission node.
                    String invName = args[1].toLowerCase();
                    int rows;

                    try {
                        rows = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Rows must be a number!");
                        return true;
                    }

                    // The bounds keep the slot count a whole number of chest rows; for example 3
                    // rows gives 3 * 9 = 27 slots, and the maximum 6 gives 54.
                    if (rows < 1 || rows > 6) {
                        player.sendMessage(ChatColor.RED + "Rows must be between 1 and 6!");
                        return true;
                    }

                    String sharedArg = args[3].toLowerCase();
                    boolean shared;
                    // Only yes/true and no/false, in any letter case, are accepted; anything else
                    // stops creation before the duplicate check.
                    if (sharedArg.equals("yes") || sharedArg.equals("true")) {
                        shared = true;
                    } else if (sharedArg.equals("no") || sharedArg.equals("false")) {
                        shared = false;
                    } else {
                        player.sendMessage(ChatColor.RED + "Shared must be yes or no!");
                        return true;
                    }

                    // An existing name is refused rather than replaced, so a second create never
                    // swaps out a live inventory and its items.
                    if (inventories.containsKey(invName)) {
                        player.sendMessage(ChatColor.RED + "Inventory with that name already exists!");
                        return true;
                    }

                    CustomInventory customInv = new CustomInventory(invName, rows * 9, shared);
                    inventories.put(invName, customInv);

                    player.sendMessage(ChatColor.GREEN + "Inventory '" + ChatColor.YELLOW + invName +
                            ChatColor.GREEN + "' created with " + ChatColor.YELLOW + rows + ChatColor.GREEN +
                            " rows, shared = " + ChatColor.YELLOW + shared + ChatColor.GREEN + ".");

                    // The command is registered before saving; if registration fails, the
                    // inventory is still kept and saved and stays reachable through /exi <name>.
                    registerDynamicCommand(invName);
                    saveInventories();
                    return true;
                }

                else if (args[0].equalsIgnoreCase("remove")) {
                    if (args.length < 2) {
                        player.sendMessage(ChatColor.RED + "Usage: " + ChatColor.YELLOW + "/exi remove <name>");
                        return true;
                    }

                    String invName = args[1].toLowerCase();
                    if (!inventories.containsKey(invName)) {
                        player.sendMessage(ChatColor.RED + "No inventory found with that name.");
                        return true;
                    }

                    // The entry's items go with it, and the following save drops it from the file
                    // too; the name's dynamic command then reports that no inventory exists,
                    // because its executor looks the name up on each use.
                    inventories.remove(invName);
                    player.sendMessage(ChatColor.GREEN + "Inventory '" + ChatColor.YELLOW + invName +
                            ChatColor.GREEN + "' has been removed.");
                    // Forgetting the name here lets a later create of the same name register a
                    // fresh command.
                    dynamicCommands.remove(invName);
                    saveInventories();
                    return true;
                }

                else if (args[0].equalsIgnoreCase("list")) {
                    if (inventories.isEmpty()) {
                        player.sendMessage(ChatColor.RED + "No inventories created yet.");
                    } else {
                        player.sendMessage(ChatColor.GOLD + "Inventories:");
                        // Names come out in HashMap key order, so the listing has no fixed order.
                        inventories.keySet().forEach(name -> {
                            player.sendMessage(ChatColor.YELLOW + "- " + name);
                        });
                    }
                    return true;
                }

                else if (args.length == 1) {
                    // A single argument that is not a subcommand is read as an inventory name; an
                    // inventory named list or create therefore cannot be opened this way, only
                    // through its own command.
                    String invName = args[0].toLowerCase();
                    CustomInventory customInv = inventories.get(invName);

                    if (customInv == null) {
                        player.sendMessage(ChatColor.RED + "No inventory found with that name.");
                        return true;
                    }

                    // This path asks only for the exi.<name> permission node, whereas the dynamic
                    // command also lets operators in.
                    if (!player.hasPermission("exi." + invName)) {
                        player.sendMessage(ChatColor.RED + "You don't have permission to open this inventory.");
                        return true;
                    }

                    // A shared inventory is one object handed to everyone, so all viewers see the
                    // same items; personal ones come from the per-UUID map.
                    Inventory invToOpen;
                    if (customInv.shared) {
                        invToOpen = customInv.sharedInventory;
                    } else {
                        invToOpen = customInv.getPlayerInventory(player);
                    }

                    player.openInventory(invToOpen);
                    return true;
                }

                else {
                    player.sendMessage(ChatColor.RED + "Unknown subcommand. Use /exi help for a list of commands.");
                    return true;
                }

            }
        } else {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        // Reached only by a player when the command is not exi; returning false makes Bukkit show
        // the command's usage text.
        return false;
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "ExclusiveInventory Help" + ChatColor.GOLD + " =====");
        sender.sendMessage(ChatColor.AQUA + "/exi create <name> <rows> <shared: yes/no>" + ChatColor.WHITE + " - Create a new inventory");
        sender.sendMessage(ChatColor.AQUA + "/exi remove <name>" + ChatColor.WHITE + " - Remove an inventory");
        sender.sendMessage(ChatColor.AQUA + "/exi list" + ChatColor.WHITE + " - List of all inventories");
        sender.sendMessage(ChatColor.AQUA + "/exi <name>" + ChatColor.WHITE + " - Open inventory");
        sender.sendMessage(ChatColor.AQUA + "/exi help" + ChatColor.WHITE + " - Show this help message");
    }

    /**
     * Adds a top-level command named after the inventory whose executor opens it for a player; any
     * reflection or registration failure is printed and the name is left out of dynamicCommands,
     * so a later call tries again.
     */
    private void registerDynamicCommand(String name) {
        try {
            CommandMap commandMap = getCommandMap();

            // The command map is fetched before this check, so if it cannot be reached, every call
            // fails, even for names already registered.
            if (dynamicCommands.containsKey(name)) return;

            PluginCommand command = createPluginCommand(name);

            // The executor keeps only the name and looks the inventory up on each use, so it
            // follows later removes and re-creates instead of holding an old object.
            command.setExecutor((sender, cmd, label, args) -> {
                if (sender instanceof Player player) {
                    if (!inventories.containsKey(name)) {
                        player.sendMessage(ChatColor.RED + "No inventory found with that name.");
                        return true;
                    }

                    // Either the exi.<name> node or operator status is enough here.
                    if (!player.hasPermission("exi." + name) && !player.isOp()) {
                        player.sendMessage(ChatColor.RED + "You don't have permission to open this inventory.");
                        return true;
                    }

                    CustomInventory customInv = inventories.get(name);
                    Inventory invToOpen;
                    if (customInv.shared) {
                        invToOpen = customInv.sharedInventory;
                    } else {
                        invToOpen = customInv.getPlayerInventory(player);
                    }

                    player.openInventory(invToOpen);
                } else {
                    sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                }
                return true;
            });

            // The plugin's name is passed as the fallback prefix that the command map uses for the
            // prefixed form of the label.
            commandMap.register(getDescription().getName(), command);
            dynamicCommands.put(name, command);

            getLogger().info("Registered command /" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // PluginCommand's constructor is not public, so it is invoked reflectively
    private PluginCommand createPluginCommand(String name) throws Exception {
        // Looks up the constructor taking a label and an owning plugin; setAccessible lets the
        // call through despite its access level, and this plugin becomes the command's owner.
        Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        return constructor.newInstance(name, this);
    }

    // The server's command map is only reachable through its private field
    private CommandMap getCommandMap() throws Exception {
        // getDeclaredField only sees fields declared on the server's own runtime class, so this
        // depends on that class declaring commandMap; otherwise NoSuchFieldException reaches the
        // caller's catch.
        Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
        commandMapField.setAccessible(true);
        return (CommandMap) commandMapField.get(Bukkit.getServer());
    }

    private void saveInventories() {
        try {
            // Throwing into the method's own catch leaves the unreadable file untouched for the
            // rest of the session, including the save on disable.
            if (loadFailed) throw new IOException(dataFile + " could not be loaded, so it is not overwritten");
            // Every inventory is encoded before the file is opened, so an encoding failure is
            // caught while the old file is still intact; FileWriter truncates it only once the
            // data is ready.
            Map<String, InventoryData> toSave = new HashMap<>();
            for (Map.Entry<String, CustomInventory> entry : inventories.entrySet()) {
                toSave.put(entry.getKey(), entry.getValue().toData());
            }
            // The whole map is rewritten each time; with no inventories, Gson writes an empty JSON
            // object.
            try (FileWriter writer = new FileWriter(dataFile)) {
                gson.toJson(toSave, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInventories() {
        // A missing file means nothing to load: loadFailed stays false, so the first save creates
        // the file.
        if (!dataFile.exists()) return;
        try (FileReader reader = new FileReader(dataFile)) {
            Type type = new TypeToken<Map<String, InventoryData>>() {}.getType();
            Map<String, InventoryData> loaded = gson.fromJson(reader, type);
            // Gson returns null for an empty file, which is treated like a missing one.
            if (loaded == null) return;
            for (Map.Entry<String, InventoryData> entry : loaded.entrySet()) {
                // The JSON key becomes the lookup and command name, while the stored name field
                // becomes the inventory title.
                CustomInventory ci = CustomInventory.fromData(entry.getValue());
                inventories.put(entry.getKey(), ci);
                registerDynamicCommand(entry.getKey());
            }
        } catch (Exception e) {
            // Entries read before the failing one stay loaded and registered; the flag stops saves
            // from overwriting the file with that partial set.
            loadFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Saved form of one inventory as Gson writes it into the data file, one value per name key.
     */
    private static class InventoryData {
        String name;
        /**
         * Slot count, rows * 9, not the row count.
         */
        int size;
        boolean shared;
        // Contents as written by encodeItems: the shared inventory's, and each personal one's by UUID.
        String items;
        /**
         * Personal contents keyed by player UUID string; items stays null for inventories that are
         * not shared.
         */
        Map<String, String> playerItems;

        /**
         * Gson builds instances through this no-argument constructor and then fills the fields
         * from the JSON.
         */
        public InventoryData() {}

        public InventoryData(String name, int size, boolean shared) {
            this.name = name;
            this.size = size;
            this.shared = shared;
        }
    }

    /**
     * Runtime state of one named inventory: its fixed size and title, and either one shared
     * Inventory or a lazily filled map of personal ones.
     */
    private static class CustomInventory {
        String name;
        int size;
        boolean shared;
        /**
         * Set only when shared and null otherwise, which is why every open path checks shared
         * first.
         */
        Inventory sharedInventory;
        /**
         * Keys are UUID strings, matching the keys stored in playerItems.
         */
        Map<String, Inventory> playerInventories = new HashMap<>();

        CustomInventory(String name, int size, boolean shared) {
            this.name = name;
            this.size = size;
            this.shared = shared;
            if (shared) {
                sharedInventory = Bukkit.createInventory(null, size, name);
            }
        }

        /**
         * Personal inventories are created lazily, one per player UUID, or at load for saved ones.
         */
        Inventory getPlayerInventory(Player player) {
            if (shared) {
                return sharedInventory;
            } else {
                // computeIfAbsent creates an empty personal inventory on first open, so a player
                // who never opened it has no entry and nothing saved.
                return playerInventories.computeIfAbsent(player.getUniqueId().toString(),
                        k -> Bukkit.createInventory(null, size, name + " (your personal)"));
            }
        }

        InventoryData toData() throws IOException {
            InventoryData data = new InventoryData(name, size, shared);
            if (shared) data.items = encodeItems(sharedInventory);
            // Always non-null; for a shared inventory it stays empty, since getPlayerInventory
            // never fills the map in that case.
            data.playerItems = new HashMap<>();
            for (Map.Entry<String, Inventory> entry : playerInventories.entrySet()) {
                data.playerItems.put(entry.getKey(), encodeItems(entry.getValue()));
            }
            return data;
        }

        /**
         * Rebuilds an inventory from its saved form: the constructor recreates the shared
         * Inventory empty, and the decoded contents are then put in.
         */
        static CustomInventory fromData(InventoryData data) throws IOException, ClassNotFoundException {
            CustomInventory ci = new CustomInventory(data.name, data.size, data.shared);
            // A shared inventory saved without items stays empty.
            if (ci.shared && data.items != null) ci.sharedInventory.setContents(decodeItems(data.items));
            if (data.playerItems != null) {
                for (Map.Entry<String, String> entry : data.playerItems.entrySet()) {
                    // Same size and title as getPlayerInventory would give, so a restored personal
                    // inventory matches a newly made one.
                    Inventory inv = Bukkit.createInventory(null, ci.size, ci.name + " (your personal)");
                    inv.setContents(decodeItems(entry.getValue()));
                    ci.playerInventories.put(entry.getKey(), inv);
                }
            }
            return ci;
        }

        // The server's object streams keep each item whole; Base64 makes the bytes JSON text.
        static String encodeItems(Inventory inventory) throws IOException {
            // The whole contents array, null slots included, is written as one object, so each
            // item keeps its slot position through the round trip.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
                out.writeObject(inventory.getContents());
            }
            // Base64 turns the stream bytes into a string that fits in a JSON value.
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }

        /**
         * Reverses encodeItems; malformed Base64 throws IllegalArgumentException and a wrong
         * object type throws ClassCastException, and loadInventories catches both as a failed
         * load.
         */
        static ItemStack[] decodeItems(String items) throws IOException, ClassNotFoundException {
            try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                    new ByteArrayInputStream(Base64.getDecoder().decode(items)))) {
                // The cast relies on the stream holding the array that encodeItems wrote.
                return (ItemStack[]) in.readObject();
            }
        }
    }
}
