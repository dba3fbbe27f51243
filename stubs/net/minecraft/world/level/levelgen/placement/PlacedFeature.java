// Stand-in for Minecraft's PlacedFeature (the host is not available here): a worldgen feature with its
// placement, kept as the data it was read from (the stand-in generates no terrain).
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;

public class PlacedFeature {
    private final JsonObject definition;

    public PlacedFeature(JsonObject definition) {
        this.definition = definition;
    }

    public JsonObject definition() {
        return definition;
    }
}
