/*
 * A stair block that passes its base state and properties straight to the vanilla StairBlock and
 * adds no behaviour of its own.
 */
package dev.criticality.content.industrial;

import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ConcreteStairBlock extends StairBlock {
    public ConcreteStairBlock(final BlockState base, final BlockBehaviour.Properties properties) {
        super(base, properties);
    }
}
