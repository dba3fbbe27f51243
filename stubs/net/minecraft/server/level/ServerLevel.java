// Stand-in for Minecraft's ServerLevel (the host is not available here): the server's overworld (see Level
// for storage and ticking), its players and particle sending.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluids;

public class ServerLevel extends Level {
    static {
        // Registers the vanilla blocks, fluids and items before anything looks them up by id.
        Fluids.EMPTY.getClass();
        Blocks.AIR.getClass();
        net.minecraft.world.item.Items.touch();
    }

    private final MinecraftServer server;
    /** Told of each block change sent to clients; set by the stand-in client while one has joined. */
    @Nullable
    public Consumer<BlockPos> clientUpdates;

    public ServerLevel(MinecraftServer server) {
        super(false, DimensionType.OVERWORLD, 0L);
        this.server = server;
    }

    /** Client sync of a block change: handed to the joined stand-in client, if any. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientUpdates != null) clientUpdates.accept(pos.immutable());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) players;
    }

    /** Particles go to players within 32 blocks; returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        }
        return sent;
    }

    /** Whether the player is close enough to see them (32 blocks, 512 when forced); nothing is drawn. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x,
            double y, double z, int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512 : 32;
        // Measured from the player's exact position here; Minecraft measures from the centre of
        // the player's block.
        return player.level() == this && player.distanceToSqr(x, y, z) < range * range;
    }
}
