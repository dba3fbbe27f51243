// Stand-in for Minecraft's WorldPreset (the host is not available here): only named by client code.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final String name;

    public WorldPreset(String name) {
        this.name = name;
    }

    /**
     * Built from the name only in this stub; Minecraft's preset builds it from its dimension map.
     */
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(name);
    }
}
