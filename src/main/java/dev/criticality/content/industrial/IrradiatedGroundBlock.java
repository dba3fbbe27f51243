/*
 * Server-side contamination block. Any living entity inside it or standing on it has
 * Platform.contaminate called on every twentieth game tick. stepOn routes through entityInside, so
 * both contact paths share one dose rule. Random ticks may turn it into vanilla dirt.
 */
package dev.criticality.content.industrial;

import dev.criticality.platform.BaseBlock;
import dev.criticality.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Contaminated ground: living entities on or inside it receive a radiation dose once a second,
 * and it randomly decays back to dirt.
 */
public class IrradiatedGroundBlock extends BaseBlock {
    /**
     * Value passed to Platform.contaminate each time a dose lands.
     */
    private static final int DOSE_TICKS = 200;
    /**
     * Decay odds: nextInt(24) == 0 succeeds on one random tick in 24 on average.
     */
    private static final int DECAY_CHANCE = 24;

    public IrradiatedGroundBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void addTooltip(final ItemStack stack, final java.util.List<net.minecraft.network.chat.Component> tooltip,
                              final net.minecraft.world.item.TooltipFlag flag) {
        tooltip.add(net.minecraft.network.chat.Component.translatable("block.criticality.irradiated_ground.tooltip"));
    }

    @Override
    public void entityInside(final BlockState state, final Level level, final BlockPos pos, final net.minecraft.world.entity.Entity entity) {
        if (!level.isClientSide && entity instanceof net.minecraft.world.entity.LivingEntity living) {
            // Gating on the shared game clock instead of a per-entity counter doses every touching
            // entity on the same ticks; at 20 ticks per second, ticks 0, 20 and 40 qualify.
            if (level.getGameTime() % 20 == 0) {
                Platform.contaminate(living, DOSE_TICKS);
            }
        }
    }

    @Override
    public void stepOn(final Level level, final BlockPos pos, final BlockState state, final net.minecraft.world.entity.Entity entity) {
        // An entity standing on the top face is not inside the block, so stepOn applies the same
        // dose check before the vanilla step handling.
        entityInside(state, level, pos, entity);
        super.stepOn(level, pos, state, entity);
    }

    @Override
    public boolean isRandomlyTicking(final BlockState state) {
        // Returns true for every state, independent of the randomTicks() property set at
        // registration.
        return true;
    }

    @Override
    public void randomTick(final BlockState state, final net.minecraft.server.level.ServerLevel level, final BlockPos pos,
                           final net.minecraft.util.RandomSource random) {
        if (random.nextInt(DECAY_CHANCE) == 0) {
            level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
        }
    }
}
