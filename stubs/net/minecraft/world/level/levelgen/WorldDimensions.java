// Stand-in for Minecraft's WorldDimensions (the host is not available here): only named by client code.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {
}
