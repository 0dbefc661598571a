// Part of the stand-in server (stubs/), in place of a Paper server, which no registry here serves.
package standin;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** A sender whose messages are printed. An operator holds every permission, anyone else none. */
abstract class StandInSender implements CommandSender {
    protected final StandInServer server;

    StandInSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(UUID sender, String message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(UUID sender, String... messages) {
        sendMessage(messages);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }

    /**
     * Permissions come from op status alone: an operator has every permission granted and set,
     * anyone else none, unlike Bukkit, where permission defaults and attachments also count.
     */
    @Override
    public boolean isPermissionSet(String name) {
        return isOp();
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return isOp();
    }

    @Override
    public boolean hasPermission(String name) {
        return isOp();
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return isOp();
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        throw new UnsupportedOperationException("The stand-in server has no permission attachments");
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        throw new UnsupportedOperationException("The stand-in server has no permission attachments");
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        throw new UnsupportedOperationException("The stand-in server has no permission attachments");
    }

    @Override
    public void recalculatePermissions() {
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }
}
