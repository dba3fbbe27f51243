package dev.criticality.content.fuel;

import dev.criticality.platform.BaseBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * High-level waste set in glass: a plain block, and a radiation source wherever it stands (see
 * {@link dev.criticality.radiation.Radiation}).
 */
public class VitrifiedWasteBlock extends BaseBlock {

    /**
     * Nothing to add here: its radiation is Radiation's concern, not this block's.
     */
    public VitrifiedWasteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
