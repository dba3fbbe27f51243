// Stand-in for Minecraft's ClientPacketListener (no network here): the client's connection state.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    /** The features the server has on; the stand-in has none beyond the base game. */
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }
}
