package dev.criticality.content.industrial;

import dev.criticality.platform.BaseBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Corium: the molten core that runs out under a melted reactor. It is the strongest radiation source
 * of all (see {@link dev.criticality.radiation.Radiation}) and, unlike irradiated ground, it never
 * decays.
 */
public class CoriumBlock extends BaseBlock {

    /**
     * No ticking and no state; the source strength and the lack of decay are kept by Radiation.
     */
    public CoriumBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
