package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plug-in through the stand-in server, as the start command does. */
class ExclusiveInventoryTest {
    /**
     * Messages the plug-in prints, used by several tests; each expected line is the sender prefix
     * in brackets followed by one of these.
     */
    private static final String NEED_ADMIN = "You need to be OP or have permission exi.admin to use this command.";
    private static final String NONE = "No inventory found with that name.";
    private static final String NO_PERMISSION = "You don't have permission to open this inventory.";
    private static final String PLAYERS_ONLY = "Only players can use this command.";

    /**
     * JUnit gives each test method a fresh folder, so every test starts with no saved inventories,
     * but the runs inside one test share it.
     */
    @TempDir
    File folder;

    /** One server run, from enable to disable, over the given input lines; returns what it printed. */
    private List<String> run(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new StandInServer(new PrintStream(bytes, true, StandardCharsets.UTF_8))
                .run(folder, new BufferedReader(new StringReader(String.join("\n", lines))));
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /**
     * Reads the file the plug-in keeps under plugins/ExclusiveInventory in the data folder, and
     * throws if it is missing or is not a JSON object.
     */
    private JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(
                folder.toPath().resolve("plugins/ExclusiveInventory/inventories.json"))).getAsJsonObject();
    }

    @Test
    void createRegistersTheCommandAndSavesTheSizeInSlots() throws Exception {
        // Three rows give 27 slots (3 × 9), and the saved entry stores that slot count rather than
        // the row count.
        assertEquals(List.of(
                "[alice] Inventory 'vault' created with 3 rows, shared = true.",
                "[alice] opens inventory #1 'vault' (27 slots)"),
                run("console op alice", "alice /exi create vault 3 yes", "alice /vault"));
        JsonObject vault = saved().getAsJsonObject("vault");
        assertEquals(27, vault.get("size").getAsInt());
        assertEquals(true, vault.get("shared").getAsBoolean());
    }

    @Test
    void removeDropsTheEntryAndLetsTheNameBeCreatedAgain() throws Exception {
        assertEquals(List.of(
                "[alice] Inventory 'vault' created with 1 rows, shared = false.",
                "[alice] Inventory 'vault' has been removed.",
                "[alice] No inventories created yet.",
                "[alice] " + NONE),
                run("console op alice", "alice /exi create vault 1 no", "alice /exi remove vault",
                        "alice /exi list", "alice /vault"));
        // After the removal the saved file holds an empty object.
        assertEquals(0, saved().size());
        // The second run reuses the folder; the empty file lets 'vault' be created again, and the
        // number is #1 because numbering restarts with each run.
        assertEquals(List.of(
                "[alice] Inventory 'vault' created with 1 rows, shared = false.",
                "[alice] Inventory 'vault' has been removed.",
                "[alice] Inventory 'vault' created with 2 rows, shared = true.",
                "[alice] opens inventory #1 'vault' (18 slots)"),
                run("console op alice", "alice /exi create vault 1 no", "alice /exi remove vault",
                        "alice /exi create vault 2 yes", "alice /vault"));
    }

    @Test
    void listShowsEachInventoryOrTheEmptyMessage() throws Exception {
        // The output index is 0 for the empty list, 1 and 2 for the two creates, and 3 to 5 for
        // the header and the two entries.
        List<String> out = run("console op alice", "alice /exi list", "alice /exi create a 1 no",
                "alice /exi create b 1 no", "alice /exi list");
        assertEquals("[alice] No inventories created yet.", out.get(0));
        assertEquals(List.of("[alice] Inventories:", "[alice] - a", "[alice] - b"), out.subList(3, 6));
    }

    @Test
    void sharedInventoryIsOneForAllAndPersonalOneIsPerPlayer() throws Exception {
        // The four setup lines print nothing and the two creates take indices 0 and 1, so the
        // opens start at index 2.
        List<String> out = run("console op alice", "console perm alice exi.vault", "console perm alice exi.priv",
                "console perm bob exi.vault", "console perm bob exi.priv",
                "alice /exi create vault 1 yes", "alice /exi create priv 2 no",
                "alice /exi vault", "bob /exi vault", "alice /exi priv", "bob /exi priv", "alice /exi priv");
        // Both players get #1 for the shared vault, while priv gives alice #2 and bob #3, and
        // alice's second open returns #2 again, so each player keeps one personal inventory.
        assertEquals(List.of(
                "[alice] opens inventory #1 'vault' (9 slots)",
                "[bob] opens inventory #1 'vault' (9 slots)",
                "[alice] opens inventory #2 'priv (your personal)' (18 slots)",
                "[bob] opens inventory #3 'priv (your personal)' (18 slots)",
                "[alice] opens inventory #2 'priv (your personal)' (18 slots)"), out.subList(2, 7));
    }

    @Test
    void nameCommandOpensForPermissionHoldersAndOps() throws Exception {
        List<String> out = run("console op alice", "console perm bob exi.vault", "alice /exi create vault 1 yes",
                "bob /vault", "alice /vault", "carol /vault", "bob /exclusiveinventory:vault");
        assertEquals(List.of(
                "[bob] opens inventory #1 'vault' (9 slots)",
                "[alice] opens inventory #1 'vault' (9 slots)",
                "[carol] " + NO_PERMISSION,
                "[bob] opens inventory #1 'vault' (9 slots)"), out.subList(1, 5));
    }

    @Test
    void helpIsForOpsOnly() throws Exception {
        // The help lines come first and take indices 0 to 5 for "/exi help" and 6 to 11 for the
        // bare "/exi".
        List<String> out = run("console op alice", "console perm dave exi.admin", "alice /exi help", "alice /exi",
                "bob /exi help", "bob /exi", "dave /exi help", "console exi help", "console exi");
        assertEquals("[alice] ===== ExclusiveInventory Help =====", out.get(0));
        // A bare /exi from an op prints the same six help lines, and dave holds exi.admin without
        // being op and is still refused, so help needs op.
        assertEquals(out.subList(0, 6), out.subList(6, 12));
        assertEquals(List.of(
                "[bob] You don't have permission for this command.",
                "[bob] Use /exi help to see available commands.",
                "[dave] You don't have permission for this command.",
                "[console] You don't have permission for this command.",
                "[console] " + PLAYERS_ONLY), out.subList(12, out.size()));
    }

    @Test
    void inventoriesTheirItemsAndCommandsComeBackAfterRestart() throws Exception {
        // "console put" fills the first free slot of whatever the player has open, so the diamonds
        // go into vault and the torch into priv.
        run("console op alice", "alice /exi create vault 3 yes", "alice /exi create priv 2 no", "alice /vault",
                "console put alice 5 diamond", "alice /priv", "console put alice 1 torch");
        List<String> out = run("console op alice", "console perm bob exi.priv", "alice /vault", "alice /priv",
                "bob /priv");
        // After the restart the inventory numbers follow the order of loading, not of creation,
        // while the items come back; bob gets a new, empty personal inventory, #3.
        assertEquals(List.of(
                "[alice] opens inventory #2 'vault' (27 slots): [5 diamond]",
                "[alice] opens inventory #1 'priv (your personal)' (18 slots): [1 torch]",
                "[bob] opens inventory #3 'priv (your personal)' (18 slots)"), out);
        // A file that cannot be read is kept as it is, not overwritten by what little was loaded.
        Path file = folder.toPath().resolve("plugins/ExclusiveInventory/inventories.json");
        // Writes truncated JSON, so the load in the next run fails.
        Files.writeString(file, "{\"vault\": {");
        run("console op alice", "alice /exi create other 1 no");
        assertEquals("{\"vault\": {", Files.readString(file));
    }

    @Test
    void createChecksAdminAndEachArgumentBeforeTheDuplicate() throws Exception {
        // carol is not op but holds exi.admin, and her "TRUE" counts as yes.
        List<String> out = run("console op alice", "console perm carol exi.admin",
                "bob /exi create x 1 yes", "carol /exi create x 1 TRUE",
                "alice /exi create y 1", "alice /exi create y one yes", "alice /exi create y 0 yes",
                "alice /exi create y 7 yes", "alice /exi create y 1 maybe",
                "alice /exi create X 9 no", "alice /exi create X 1 false", "alice /exi create y 6 No");
        // The checks come in order: admin, argument count, number, range 1 to 6, yes or no, then
        // the duplicate. "X 9 no" fails on its range, and "X 1 false" then collides with carol's
        // 'x', so names compare ignoring case.
        assertEquals(List.of(
                "[bob] " + NEED_ADMIN,
                "[carol] Inventory 'x' created with 1 rows, shared = true.",
                "[alice] Usage: /exi create <name> <rows> <shared: yes/no>",
                "[alice] Rows must be a number!",
                "[alice] Rows must be between 1 and 6!",
                "[alice] Rows must be between 1 and 6!",
                "[alice] Shared must be yes or no!",
                "[alice] Rows must be between 1 and 6!",
                "[alice] Inventory with that name already exists!",
                "[alice] Inventory 'y' created with 6 rows, shared = false."), out);
    }

    @Test
    void openingChecksTheNameThePermissionAndTheSender() throws Exception {
        // Output index 0 is the create.
        List<String> out = run("console op alice", "alice /exi create vault 1 yes", "alice /exi ghost",
                "alice /exi vault", "alice /VAULT", "console exi list", "console vault");
        // alice is op but lacks exi.vault, so "/exi vault" is refused while "/VAULT" opens; the
        // console is refused for both a subcommand and a name command.
        assertEquals(List.of(
                "[alice] " + NONE,
                "[alice] " + NO_PERMISSION,
                "[alice] opens inventory #1 'vault' (9 slots)",
                "[console] " + PLAYERS_ONLY,
                "[console] " + PLAYERS_ONLY), out.subList(1, 6));
    }

    @Test
    void removeAndUnknownSubcommandErrors() throws Exception {
        // remove checks admin first, then for a missing name, then whether the name exists; "open"
        // is not a subcommand.
        assertEquals(List.of(
                "[bob] " + NEED_ADMIN,
                "[alice] Usage: /exi remove <name>",
                "[alice] " + NONE,
                "[alice] Unknown subcommand. Use /exi help for a list of commands."),
                run("console op alice", "bob /exi remove x", "alice /exi remove", "alice /exi remove ghost",
                        "alice /exi open vault"));
    }
}
