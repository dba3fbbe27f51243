package dev.criticality.reactor;

import dev.criticality.core.reactor.CoreGeometry;
import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureError;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The core, read off the world by column.
 *
 * <p>The interior of the shell is read as columns along the core's axis. Every block of a
 * column must be of the same kind; a rod column takes its bank from its first block. The
 * result is the core geometry plus a signature naming its size, axis and column kinds.
 */
public record ReactorLattice(CoreGeometry geometry, BlockPos base, int height, String signature,
                             Direction.Axis axis) {

    public record Result(@Nullable ReactorLattice lattice, @Nullable StructureError error) {}

    public static Result scan(Level level, Bounds bounds, ReactorType type) {
        // Try the type's axis first; a horizontal core may also be built along the other
        // horizontal axis.
        Result result = scan(level, bounds, type, type.axis);
        // Vertical cores have a single axis; a horizontal one retries the other horizontal axis
        // and keeps the first error if both fail.
        if (result.error() != null && type.axis != Direction.Axis.Y) {
            Direction.Axis other = type.axis == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
            Result across = scan(level, bounds, type, other);
            if (across.error() == null) return across;
        }
        return result;
    }

    private static Result scan(Level level, Bounds bounds, ReactorType type, Direction.Axis axis) {
        // The lattice is between the walls.
        int inX = bounds.width() - 2;
        int inY = bounds.height() - 2;
        int inZ = bounds.depth() - 2;
        // Columns run along the axis; width and rows span the cross-section.
        int width, rows, length;
        switch (axis) {
            case X -> { width = inZ; rows = inY; length = inX; }
            case Z -> { width = inX; rows = inY; length = inZ; }
            default -> { width = inX; rows = inZ; length = inY; } // AXIS_Y
        }
        // The base is the first interior corner; horizontal cores count rows down from the top.
        BlockPos base = bounds.min().offset(1, axis == Direction.Axis.Y ? 1 : inY, 1);

        var cells = new CoreGeometry.Cell[width * rows];
        int[] banks = new int[width * rows];
        // The signature holds the size, the axis for horizontal cores, and one symbol per column.
        StringBuilder signature = new StringBuilder();
        signature.append(width).append('x').append(rows).append('x').append(length)
                .append(axis == Direction.Axis.Y ? "" : axis.getSerializedName()).append(':');

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < width; col++) {
                ColumnKind kind = null;
                int bank = 0;
                for (int along = 0; along < length; along++) {
                    cursor.set(base).move(offset(axis, col, row, along));
                    BlockState state = level.getBlockState(cursor);
                    ColumnKind here = type.column(state);
                    if (here == null) {
                        return new Result(null, new StructureError(cursor.immutable(),
                                Component.translatable("structure.criticality.inside",
                                        state.getBlock().getName())));
                    }
                    if (kind == null) {
                        kind = here;
                        // A column's bank comes from its first block; later blocks need only match
                        // the kind.
                        bank = type.rodBank(state);
                    } else if (here != kind) {
                        return new Result(null, new StructureError(cursor.immutable(),
                                Component.translatable("structure.criticality.reactor.mixed_column")));
                    }
                }
                int index = col + row * width;
                cells[index] = kind.cell;
                // Non-rod columns record bank -1.
                banks[index] = kind == ColumnKind.ROD ? bank : -1;
                // A rod column's symbol is its bank digit, so two layouts that differ only in bank
                // numbering get different signatures.
                signature.append(kind == ColumnKind.ROD
                        ? (char) ('0' + bank)
                        : kind.symbol);
            }
        }

        CoreGeometry geometry = CoreGeometry.of(width, rows, cells, banks);
        return new Result(new ReactorLattice(geometry, base, length, signature.toString(), axis), null);
    }

    /**
     * Where a lattice point {@code (col, row, along)} sits relative to {@code base}, for the axis
     * the core stands on. Horizontal cores count rows downwards.
     */
    static BlockPos offset(Direction.Axis axis, int col, int row, int along) {
        return switch (axis) {
            case Y -> new BlockPos(col, along, row);
            case Z -> new BlockPos(col, -row, along);
            case X -> new BlockPos(along, -row, col);
        };
    }

    /** The world position of a column, at lattice coordinates. */
    public BlockPos column(int col, int row) {
        return base.offset(offset(axis, col, row, 0));
    }
}
