// Stand-in for Minecraft's WorldDataConfiguration (the host is not available here): only named by client code.
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    /**
     * Holds no data packs or feature flags, unlike the game's.
     */
    private WorldDataConfiguration() {
    }
}
