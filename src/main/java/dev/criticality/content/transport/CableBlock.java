/*
 * Defines a cable block with a fixed energy transfer rate that decides which sides it joins,
 * creates its block entity and shows its rate in the item tooltip. The server and client use
 * different connection checks: the server asks the neighbour for an energy capability, while the
 * client only looks at the neighbour's block state.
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

/** An energy cable with a fixed transfer rate. */
public class CableBlock extends TransportBlock {
    /**
     * Per-tick rate that each EnergyNetwork built by this cable's block entity receives through
     * rate().
     */
    private final long rate;

    public CableBlock(BlockBehaviour.Properties properties, long rate) {
        super(properties);
        this.rate = rate;
    }

    public long rate() { return rate; }

    /**
     * Connects to the same cable block, or to a non-transport block entity that exposes energy on
     * the facing side. The client cannot query capabilities, so it accepts any non-transport block
     * entity.
     */
    @Override
    protected boolean connectsTo(Level level, BlockPos pos, Direction direction) {
        BlockPos neighbour = pos.relative(direction);
        BlockState state = level.getBlockState(neighbour);
        // This is an identity test against this block instance, so another cable block fails it
        // and is then rejected below as a transport block or transport block entity.
        if (state.getBlock() == this) return true;
        if (level.isClientSide()) {
            return state.hasBlockEntity() && !(state.getBlock() instanceof TransportBlock);
        }
        // The capability is asked for on the neighbour's face that points back at this cable. For
        // example, a cable connecting east queries the neighbour's west face.
        BlockEntity blockEntity = level.getBlockEntity(neighbour);
        return blockEntity != null && !(blockEntity instanceof TransportBlockEntity)
                && Caps.energy(level, neighbour, direction.getOpposite()) != null;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        // The rate is passed as a formatted argument to the translated line.
        tooltip.add(Component.translatable("block.criticality.cable.rate",
                Format.energyRate(rate)).withStyle(ChatFormatting.GRAY));
    }
}
