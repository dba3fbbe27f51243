package dev.criticality.inspect;

import net.minecraft.core.BlockPos;

/** A block entity that explains itself on goggled inspection. */
public interface Inspectable {

    /**
     * Append this block's stats to {@code out}. Called server-side; the result travels to the
     * client as plain value readouts. For multiblock bodies, the controller's version renders
     * with a "part of" heading.
     */
    void inspect(Inspection out, BlockPos pos);
}
