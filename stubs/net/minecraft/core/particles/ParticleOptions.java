// Stand-in for Minecraft's ParticleOptions (the host is not available here): a particle to show
// (recorded by the level; nothing is drawn).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
