// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

/** Fired off the main thread; the message goes to the recipients left when it is not cancelled. */
public class AsyncPlayerChatEvent extends PlayerEvent {
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player player, Set<Player> recipients) {
        super(player);
        this.recipients = recipients;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }
}
