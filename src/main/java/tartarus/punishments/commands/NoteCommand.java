/*
 * Implements /note add and /note list for staff notes kept on a player. Both subcommands resolve
 * the name through the player finder and do their work in its callback. Add joins every argument
 * after the name into one note and stores it with the author's id and name. List fetches the
 * player's notes from the database manager and prints a header followed by one timestamped line
 * per note. Permission and argument checks run before any lookup.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.util.MessagingService;

public class NoteCommand extends TartarusCommand {
    private final DatabaseManager databaseManager;

    public NoteCommand(JavaPlugin plugin, DatabaseManager databaseManager, MessagingService messaging) {
        super(plugin, messaging);
        this.databaseManager = databaseManager;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "tartarus.punishments.notes"))
            return true;
        // The player name is read before the subcommand is known, so both add and list need at
        // least two arguments.
        if (args.length < 2) {
            sendUsage(sender, "/note <add|list> <player> [content...]");
            return true;
        }

        String sub = args[0].toLowerCase();
        String playerName = args[1];

        if (sub.equals("add")) {
            if (args.length < 3) {
                sendUsage(sender, "/note add <player> <content>");
                return true;
            }
            // Arguments from index 2 onward are rejoined with single spaces, e.g. ["add", "bob",
            // "griefed", "spawn"] gives the note "griefed spawn".
            String content = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            playerFinder.findOfflinePlayerAsync(playerName, target -> {
                if (target == null) {
                    messaging.sendMessage(sender,
                            Component.text("Player not found: " + playerName, NamedTextColor.RED));
                    return;
                }

                // Players are recorded by their own UUID; any other sender, such as the console,
                // gets a fixed name-based UUID built from the bytes of "CONSOLE", so every
                // non-player note carries the same author id.
                UUID staffId = (sender instanceof Player p) ? p.getUniqueId()
                        : UUID.nameUUIDFromBytes("CONSOLE".getBytes());
                // The sender's name is passed alongside the id, and list later prints it from the
                // note's staffName, so no second lookup is needed.
                databaseManager.addStaffNote(target.getUniqueId(), staffId, sender.getName(), content);
                messaging.sendMessage(sender, Component.text("Note added for " + target.getName(), NamedTextColor.GREEN));
            });
        } else if (sub.equals("list")) {
            playerFinder.findOfflinePlayerAsync(playerName, target -> {
                if (target == null) {
                    messaging.sendMessage(sender,
                            Component.text("Player not found: " + playerName, NamedTextColor.RED));
                    return;
                }

                // An empty result means there are no notes; the early return keeps the header from
                // being printed.
                List<DatabaseManager.StaffNote> notes = databaseManager.getStaffNotes(target.getUniqueId());
                if (notes.isEmpty()) {
                    messaging.sendMessage(sender,
                            Component.text("No staff notes found for " + target.getName(), NamedTextColor.YELLOW));
                    return;
                }

                messaging.sendMessage(sender,
                        Component.text("Staff Notes for " + target.getName() + ":", NamedTextColor.GOLD));
                for (DatabaseManager.StaffNote note : notes) {
                    // createdAt is treated as epoch milliseconds and printed with Date.toString in
                    // the server's default time zone, giving lines like "- [<date>] Mod: griefed
                    // spawn".
                    messaging.sendMessage(sender,
                            Component.text(String.format("- [%s] %s: %s",
                                    new Date(note.createdAt()).toString(),
                                    note.staffName(), note.content()),
                                    NamedTextColor.GRAY));
                }
            });
        } else {
            sendUsage(sender, "/note <add|list> <player> [content...]");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
            @NotNull String[] args) {
        if (args.length == 1)
            return List.of("add", "list");
        // Player names are suggested for the second argument whichever subcommand was typed.
        if (args.length == 2) {
            return playerFinder.searchPlayers(args[1]);
        }
        return new ArrayList<>();
    }
}
