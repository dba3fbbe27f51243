// Stand-in for Minecraft's DimensionType (the host is not available here): the properties of a dimension
// the mod asks about; the stand-in level is an overworld.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, -64, 384);

    private final boolean hasSkyLight;
    private final boolean hasFixedTime;
    private final boolean ultraWarm;
    private final int minY;
    private final int height;

    public DimensionType(boolean hasSkyLight, boolean hasFixedTime, boolean ultraWarm, int minY, int height) {
        this.hasSkyLight = hasSkyLight;
        this.hasFixedTime = hasFixedTime;
        this.ultraWarm = ultraWarm;
        this.minY = minY;
        this.height = height;
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }

    public boolean hasFixedTime() {
        return hasFixedTime;
    }

    public boolean ultraWarm() {
        return ultraWarm;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }
}
