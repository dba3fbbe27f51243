// Stand-in for Minecraft's PlacedFeature (the host is not available here): a worldgen feature with its
// placement, registered under its data id (the stand-in generates no terrain).
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
