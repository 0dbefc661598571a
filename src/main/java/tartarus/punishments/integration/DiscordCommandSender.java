/*
 * Adapts a Janus command instruction to the Bukkit CommandSender interface, so existing server
 * commands can run for a remote caller and have their output sent back as replies. Text messages
 * go to instruction.reply, and Adventure components are first serialized to legacy section-sign
 * text. Every permission query answers true and isOp reports true. Permission attachments throw
 * UnsupportedOperationException, and setOp and recalculatePermissions do nothing. Command code
 * that only checks permissions therefore runs, but code that tries to change them fails.
 */
package tartarus.punishments.integration;

import com.janusMCD.janusmcd.api.JanusInstruction;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiscordCommandSender implements CommandSender {
    private final JanusInstruction instruction;

    public DiscordCommandSender(JanusInstruction instruction, Plugin plugin) {
        this.instruction = instruction;
    }

    @Override
    public void sendMessage(@NotNull String message) {
        instruction.reply(message);
    }

    @Override
    public void sendMessage(@NotNull String... messages) {
        // Joins all messages into one reply, each followed by a newline, so multi-line output
        // arrives as a single reply rather than one per line; an empty array sends nothing.
        StringBuilder sb = new StringBuilder();
        for (String msg : messages) {
            sb.append(msg).append("\n");
        }
        if (sb.length() > 0)
            instruction.reply(sb.toString());
    }

    @Override
    public void sendMessage(@Nullable UUID sender, @NotNull String message) {
        // The sender UUID is ignored; the text is replied the same way as a plain message.
        sendMessage(message);
    }

    @Override
    public void sendMessage(@Nullable UUID sender, @NotNull String... messages) {
        sendMessage(messages);
    }

    public void sendMessage(@NotNull Component message) {
        // Colour and formatting in the component become legacy section-sign codes inside the reply
        // text.
        instruction.reply(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    @NotNull
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    @NotNull
    public String getName() {
        // Command code sees the remote caller's name from the instruction, not the name of a
        // player on the server.
        return instruction.getSenderName();
    }

    @NotNull
    public Component name() {
        return Component.text(getName());
    }

    @Override
    @NotNull
    public CommandSender.Spigot spigot() {
        // A new default Spigot object is returned on each call, with no link to the instruction,
        // so messages sent through it do not reach the reply.
        return new CommandSender.Spigot();
    }

    @Override
    public boolean isPermissionSet(@NotNull String name) {
        return true;
    }

    @Override
    public boolean isPermissionSet(@NotNull Permission perm) {
        return true;
    }

    @Override
    public boolean hasPermission(@NotNull String name) {
        return true;
    }

    @Override
    public boolean hasPermission(@NotNull Permission perm) {
        return true;
    }

    @Override
    @NotNull
    public PermissionAttachment addAttachment(@NotNull Plugin plugin, @NotNull String name, boolean value) {
        // Code that tries to grant this sender permissions gets an exception instead of a silent
        // no-op.
        throw new UnsupportedOperationException("Attachments not supported for Discord sender");
    }

    @Override
    @NotNull
    public PermissionAttachment addAttachment(@NotNull Plugin plugin) {
        throw new UnsupportedOperationException("Attachments not supported for Discord sender");
    }

    @Nullable
    public PermissionAttachment addAttachment(@NotNull Plugin plugin, @NotNull String name, boolean value, int ticks) {
        throw new UnsupportedOperationException("Attachments not supported for Discord sender");
    }

    @Nullable
    public PermissionAttachment addAttachment(@NotNull Plugin plugin, int ticks) {
        throw new UnsupportedOperationException("Attachments not supported for Discord sender");
    }

    @Override
    public void removeAttachment(@NotNull PermissionAttachment attachment) {
        throw new UnsupportedOperationException("Attachments not supported for Discord sender");
    }

    @Override
    public void recalculatePermissions() {
    }

    @Override
    @NotNull
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Collections.emptySet();
    }

    @Override
    public boolean isOp() {
        return true;
    } // Access is gated by the Discord-side permission required by each Janus command.

    @Override
    public void setOp(boolean value) {
    }
}
