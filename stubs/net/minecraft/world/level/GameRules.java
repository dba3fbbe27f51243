// Stand-in for Minecraft's GameRules (the host is not available here): only constructed by client code;
// the stand-in level runs with the default rules (daylight cycle on, random tick speed 3).
package net.minecraft.world.level;

public class GameRules {
}
