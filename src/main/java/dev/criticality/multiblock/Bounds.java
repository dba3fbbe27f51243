package dev.criticality.multiblock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A box of blocks between two inclusive corners; {@code min} is not above {@code max} on any axis.
 * The <b>shell</b> is the outer layer of the box, its <b>edges</b> the shell blocks that lie on two or
 * three of its faces at once.
 */
public record Bounds(BlockPos min, BlockPos max) {

    /** Blocks along x. */
    public int width() {
        // Corners are inclusive, so min equal to max is one block wide.
        return max.getX() - min.getX() + 1;
    }

    /** Blocks along y. */
    public int height() {
        return max.getY() - min.getY() + 1;
    }

    /** Blocks along z. */
    public int depth() {
        return max.getZ() - min.getZ() + 1;
    }

    /** Blocks in the whole box. */
    public int volume() {
        // Int product, such as 3 × 4 × 5 = 60.
        return width() * height() * depth();
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /** Whether {@code pos} is in the outer layer of the box, edges included. */
    public boolean isShell(BlockPos pos) {
        return faces(pos) > 0;
    }

    /** Whether {@code pos} lies on two or more faces of the box: an edge or a corner. */
    public boolean isEdge(BlockPos pos) {
        return faces(pos) > 1;
    }

    /**
     * The way out of the box through the one face {@code pos} lies on, or {@code null} for a block
     * inside, outside, or on an edge.
     */
    public @Nullable Direction outward(BlockPos pos) {
        // Edges and corners lie on several faces, so they have no single way out.
        if (faces(pos) != 1) return null;
        if (pos.getX() == min.getX()) return Direction.WEST;
        if (pos.getX() == max.getX()) return Direction.EAST;
        if (pos.getY() == min.getY()) return Direction.DOWN;
        if (pos.getY() == max.getY()) return Direction.UP;
        // With x and y ruled out, the single face is a z face.
        return pos.getZ() == min.getZ() ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * How many of the box's faces {@code pos} lies on, 0 to 3; 0 also outside the box. A box one
     * block thick on an axis has both its faces there, so a block on it counts twice.
     */
    private int faces(BlockPos pos) {
        // In a 3×3×3 box at the origin, (1,1,1) lies on 0 faces, (0,1,1) on 1, (0,0,1) on 2 and
        // (0,0,0) on 3. In a box one block wide, every block counts 2 on x, so all are edges.
        if (!contains(pos)) return 0;
        return (pos.getX() == min.getX() ? 1 : 0) + (pos.getX() == max.getX() ? 1 : 0)
                + (pos.getY() == min.getY() ? 1 : 0) + (pos.getY() == max.getY() ? 1 : 0)
                + (pos.getZ() == min.getZ() ? 1 : 0) + (pos.getZ() == max.getZ() ? 1 : 0);
    }

    /** Writes both corners under {@code key}, as six integers. */
    public void save(CompoundTag tag, String key) {
        // Order is min x, y, z, then max x, y, z; load reads the same order.
        tag.putIntArray(key, new int[] {min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ()});
    }

    /** The bounds saved under {@code key}, or {@code null} when there are none. */
    public static @Nullable Bounds load(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_INT_ARRAY)) return null;
        int[] c = tag.getIntArray(key);
        // An array of any other length reads as no bounds.
        if (c.length != 6) return null;
        return new Bounds(new BlockPos(c[0], c[1], c[2]), new BlockPos(c[3], c[4], c[5]));
    }
}
