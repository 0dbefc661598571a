// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.command;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    void sendMessage(UUID sender, String message);

    void sendMessage(UUID sender, String... messages);

    Server getServer();

    String getName();

    Spigot spigot();

    class Spigot {
        public Spigot() {
        }
    }
}
