package dev.criticality.reactor;

import dev.criticality.multiblock.StructureBlock;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A fuel channel of a horizontal core (the CANDU's pressure tubes): a structure block that its
 * reactor type reads as a fuel column, loaded and unloaded by the reactor's fuelling machine.
 */
public class ChannelBlock extends StructureBlock {

    /**
     * No behaviour of its own beyond the structure block. The tooltip, which may be null, passes
     * straight on.
     */
    public ChannelBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        super(properties, tooltip);
    }
}
