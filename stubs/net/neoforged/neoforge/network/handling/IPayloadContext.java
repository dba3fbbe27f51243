// Stand-in for NeoForge's IPayloadContext (the host is not available here): who a payload came from
// (server side: the sending player; client side: the client's player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /**
     * NeoForge's context also has enqueueWork, reply and more; this one has only player().
     */
    Player player();
}
