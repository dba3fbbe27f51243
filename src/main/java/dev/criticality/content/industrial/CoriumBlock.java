package dev.criticality.content.industrial;

import dev.criticality.platform.BaseBlock;
import dev.criticality.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Corium: the molten core that runs out under a melted reactor. It is the strongest radiation source
 * of all (see {@link dev.criticality.radiation.Radiation}) and, unlike irradiated ground, it never
 * decays. Living entities in it are contaminated once a second.
 */
public class CoriumBlock extends BaseBlock {
    /** Passed to the contamination call each second, as irradiated ground does. */
    private static final int DOSE_TICKS = 200;

    public CoriumBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // entityInside runs every tick of overlap; game time modulo 20 makes it once a second.
        if (!level.isClientSide && entity instanceof LivingEntity living && level.getGameTime() % 20 == 0) {
            Platform.contaminate(living, DOSE_TICKS);
        }
    }
}
