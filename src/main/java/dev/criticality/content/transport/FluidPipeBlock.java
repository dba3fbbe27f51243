/*
 * Defines a fluid pipe block with a fixed per-tick rate in millibuckets that creates
 * FluidPipeBlockEntity instances and lists its rate and usage in the tooltip. It joins pipes of
 * the same block, and on the server joins non-transport block entities that expose a fluid handler
 * on the face pointing back at it.
 */
package dev.criticality.content.transport;

import dev.criticality.platform.Caps;
import dev.criticality.util.Format;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid pipe with a fixed transfer rate. */
public class FluidPipeBlock extends TransportBlock {
    private final int rate;

    public FluidPipeBlock(BlockBehaviour.Properties properties, int rate) {
        super(properties);
        this.rate = rate;
    }

    public int rate() { return rate; }

    /** Same rule as the cable, checking for a fluid handler instead of an energy one. */
    @Override
    protected boolean connectsTo(Level level, BlockPos pos, Direction direction) {
        BlockPos neighbour = pos.relative(direction);
        BlockState state = level.getBlockState(neighbour);
        // Only this exact block instance counts, so a different pipe block is rejected by the
        // transport checks below.
        if (state.getBlock() == this) return true;
        if (level.isClientSide()) {
            // The client has no capability lookup here, so any non-transport block entity is shown
            // as connected.
            return state.hasBlockEntity() && !(state.getBlock() instanceof TransportBlock);
        }
        BlockEntity blockEntity = level.getBlockEntity(neighbour);
        return blockEntity != null && !(blockEntity instanceof TransportBlockEntity)
                && Caps.fluids(level, neighbour, direction.getOpposite()) != null;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidPipeBlockEntity(pos, state);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        // The first tooltip line shows the rate formatted as millibuckets, and the second is a
        // fixed usage hint.
        tooltip.add(Component.translatable("block.criticality.steel_pipe.rate",
                Format.millibuckets(rate)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component
                .translatable("block.criticality.steel_pipe.usage").withStyle(ChatFormatting.DARK_GRAY));
    }
}
