// Stand-in for Minecraft's MapColor (the host is not available here): a block's colour on maps, named only (nothing draws maps).
package net.minecraft.world.level.material;

/**
 * Each colour is a bare marker object without the id and RGB value that Minecraft's map colours
 * carry, and only part of the real constant set is defined.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor FIRE = new MapColor();
    public static final MapColor ICE = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor SNOW = new MapColor();
    public static final MapColor DIRT = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor WATER = new MapColor();
    public static final MapColor WOOD = new MapColor();
    public static final MapColor QUARTZ = new MapColor();
    public static final MapColor COLOR_ORANGE = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_YELLOW = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor COLOR_BROWN = new MapColor();
    public static final MapColor COLOR_GREEN = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor PODZOL = new MapColor();
    public static final MapColor NETHER = new MapColor();
    public static final MapColor TERRACOTTA_WHITE = new MapColor();
    public static final MapColor TERRACOTTA_BROWN = new MapColor();
    public static final MapColor DEEPSLATE = new MapColor();
    public static final MapColor RAW_IRON = new MapColor();

    private MapColor() {
    }
}
