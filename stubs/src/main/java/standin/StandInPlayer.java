// Part of the stand-in server (stubs/), in place of a Paper server, which no registry here serves.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player, online or not. The UUID is made from the name, as an offline-mode server makes it.
 */
class StandInPlayer extends StandInSender implements Player {
    private final String name;
    private final UUID id;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private volatile boolean online;
    private volatile boolean leaving;
    private volatile boolean playedBefore;
    private volatile Location location;
    private volatile InetSocketAddress address;

    StandInPlayer(StandInServer server, String name) {
        this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    StandInPlayer(StandInServer server, String name, UUID id) {
        super(server);
        this.name = name;
        this.id = id;
    }

    void connect(InetSocketAddress address) {
        this.address = address;
        this.location = server.spawn();
        this.playedBefore = true;
        this.online = true;
    }

    /** False when the player is offline or already leaving, so a kick during the quit is not a second quit. */
    boolean startLeaving() {
        if (!online || leaving) {
            return false;
        }
        leaving = true;
        return true;
    }

    void disconnect() {
        online = false;
        leaving = false;
    }

    void setPlayedBefore() {
        playedBefore = true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(name, value);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] ", message);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    void moveTo(Location location) {
        this.location = location;
    }

    @Override
    public boolean teleport(Location location) {
        // No teleport event is fired and true is always returned, whereas Bukkit fires
        // PlayerTeleportEvent and returns false when a handler cancels it.
        this.location = location;
        server.print("", name + " was teleported to " + location);
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        // This inventory holds no items and clear only prints a line, unlike a real player
        // inventory; updateInventory below likewise sends nothing to any client.
        return () -> server.print("", name + "'s inventory was cleared");
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    @Override
    public void kick(Component message) {
        kickPlayer(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public void kickPlayer(String message) {
        if (online && !leaving) {
            server.print("", name + " was kicked:\n" + message);
            server.quit(this);
        }
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.getGlobalRegionScheduler().run(plugin, scheduled -> {
            if (online) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        });
    }
}
