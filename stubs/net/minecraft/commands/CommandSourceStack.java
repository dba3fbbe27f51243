// Stand-in for Minecraft's CommandSourceStack (the host is not available here): who runs a command,
// where, and with which permission. Feedback and failures are kept as messages (for tests) and, for
// the console, printed as their rendered text.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** One line of command output. */
    public record Message(boolean success, Component text) {
    }

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permission;
    private final String name;
    @Nullable
    private final Entity entity;
    private final boolean print;
    private final List<Message> messages;

    /**
     * A source; print says whether its output goes to standard output (the console does), every
     * message is kept in messages() either way.
     */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, int permission,
                              String name, @Nullable Entity entity, boolean print) {
        this(server, level, position, rotation, permission, name, entity, print, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, int permission,
                               String name, @Nullable Entity entity, boolean print, List<Message> messages) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.permission = permission;
        this.name = name;
        this.entity = entity;
        this.print = print;
        this.messages = messages;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, position, rotation, level, name, entity, print, messages);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(server, level, pos, rotation, permission, name, entity, print, messages);
    }

    public CommandSourceStack withRotation(Vec2 rot) {
        return new CommandSourceStack(server, level, position, rot, permission, name, entity, print, messages);
    }

    public CommandSourceStack withLevel(ServerLevel other) {
        return new CommandSourceStack(server, other, position, rotation, permission, name, entity, print, messages);
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /** Pitch (x) and yaw (y) in degrees. */
    public Vec2 getRotation() {
        return rotation;
    }

    public String getTextName() {
        return name;
    }

    public Component getDisplayName() {
        return Component.literal(name);
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(new Message(true, message.get()));
    }

    public void sendFailure(Component message) {
        send(new Message(false, message));
    }

    public void sendSystemMessage(Component message) {
        send(new Message(true, message));
    }

    private void send(Message message) {
        messages.add(message);
        if (print) System.out.println(message.text().getString());
    }

    /** Everything this source (and the sources made from it) was told, oldest first. */
    public List<Message> messages() {
        return messages;
    }
}
