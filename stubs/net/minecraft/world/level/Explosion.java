// Stand-in for Minecraft's Explosion (the host is not available here): the explosion a level set off
// (what it blew up is done by then; nothing reads it back).
package net.minecraft.world.level;

/**
 * Holds nothing here, unlike vanilla, which keeps the centre, radius and blown blocks.
 */
public class Explosion {
}
