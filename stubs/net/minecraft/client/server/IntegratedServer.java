// Stand-in for Minecraft's IntegratedServer (no client here): the server a singleplayer client runs beside it, in the
// same process and on the same thread.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    /** Runs {@code task} as server work; one thread serves both sides here, so it runs now. */
    public void execute(Runnable task) {
        task.run();
    }
}
