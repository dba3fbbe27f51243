// Stand-in for Minecraft's SectionPos (the host is not available here): block to 16-block section
// coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
