// Stand-in for Minecraft's CommandSourceStack (the host is not available here): who runs a command,
// where, and with which permission. Feedback and failures are kept as messages (for tests) and, for
// the console, printed as their rendered text.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** One line of command output. */
    public record Message(Component text) {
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

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft also sends the message to operators when it
        // is true.
        send(new Message(message.get()));
    }

    public void sendFailure(Component message) {
        send(new Message(message));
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
