// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.Event;

/** Fired off the main thread before a player may join. */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result {
        ALLOWED, KICK_BANNED
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public void disallow(Result result, Component message) {
        disallow(result, LegacyComponentSerializer.legacySection().serialize(message));
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
