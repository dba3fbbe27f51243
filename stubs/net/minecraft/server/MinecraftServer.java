// Stand-in for Minecraft's MinecraftServer (the host is not available here): one overworld level,
// the player list and the command dispatcher; tickServer() advances one game tick (levels, then each
// player and its PlayerTickEvent.Post).
package net.minecraft.server;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private ServerLevel overworld;
    private volatile boolean running = true;

    public MinecraftServer() {
        ServerLifecycleHooks.setCurrentServer(this);
        this.overworld = new ServerLevel(this);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Replaces the overworld (the GameTest runner gives each test a fresh level). */
    public void setOverworld(ServerLevel level) {
        this.overworld = level;
    }

    public Iterable<ServerLevel> getAllLevels() {
        // Only the overworld here; Minecraft also holds the nether and the end.
        return List.of(overworld);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    /** The console: permission 4, at the origin of the overworld, printing its feedback. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, Vec3.ZERO, Vec2.ZERO, 4, "Server", null, true);
    }

    /** One game tick. */
    public void tickServer() {
        for (ServerLevel level : getAllLevels()) level.tick();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        // The wait argument is ignored; Minecraft's halt(true) also joins the server thread before
        // returning.
        running = false;
    }

    /** Called when the server has stopped. */
    public void stopped() {
        running = false;
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
