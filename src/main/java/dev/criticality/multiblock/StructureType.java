package dev.criticality.multiblock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pluggable rules of a structure: size limits, casing, face blocks, controller, ports and interior roles.
 *
 * <p>A type classifies interior blocks by <b>role</b>; the scanner groups interior positions by their non-empty role.
 */
public abstract class StructureType {
    /** The role of an interior block that is admitted without a role of its own. */
    public static final String EMPTY = "";

    /** Inclusive size limits of the whole structure, hull included. */
    public final int minWidth;
    public final int minHeight;
    public final int maxWidth;
    public final int maxHeight;

    protected StructureType(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** The structure's own casing. */
    public abstract boolean isCasing(BlockState edge);

    /** Optional wall members with their own geometry that still read as this machine's face. */
    public boolean isFaceBlock(BlockState state) {
        return false;
    }

    /** Whether a shell block is a controller; a structure needs exactly one. */
    public abstract boolean isController(BlockState wall);

    /** Whether a shell block is a port. By default any {@link StructurePortBlock}. */
    public boolean isPort(BlockState wall) {
        return wall.getBlock() instanceof StructurePortBlock;
    }

    /**
     * Classifies one interior block: {@code null} forbids the block, an empty string admits it freely, and any other value is its
     * role's identity.
     */
    @Nullable
    public abstract String interiorRole(BlockState state);

    /** Extra machine-specific checks on a formed layout. Return null when the layout is legal. */
    @Nullable
    public StructureError validate(Level level, StructureLayout layout) {
        return null;
    }

    /** The casing's name, used in the {@code structure.criticality.edge} rejection. */
    public abstract Component casingName();

    /** A rejection at {@code pos} with a {@code structure.criticality.} translation key. */
    protected static StructureError error(BlockPos pos, String key, Object... arguments) {
        // Every rejection key is prefixed here, so the scanner's keys such as open, edge and wall
        // map to structure.criticality.open and so on.
        return new StructureError(pos, Component.translatable("structure.criticality." + key, arguments));
    }
}
