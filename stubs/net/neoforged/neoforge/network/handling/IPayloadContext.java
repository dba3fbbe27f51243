// Stand-in for NeoForge's IPayloadContext (the host is not available here): who a payload came from
// (server side: the sending player; client side: the client's player).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the work on the game thread; here everything already runs on it. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
