package dev.criticality.multiblock;

import dev.criticality.platform.BaseBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A part of a multiblock: casing, interior parts, ports. Placing or removing one tells
 * {@link StructureRegistry}, so the controller of a formed structure it belongs to re-scans soon.
 */
public class StructureBlock extends BaseBlock {
    @Nullable
    private final String tooltip;
    /** Full cube unless {@link #shape} sets another. */
    private VoxelShape shape = Shapes.block();

    public StructureBlock(BlockBehaviour.Properties properties) {
        // No tooltip line.
        this(properties, null);
    }

    public StructureBlock(BlockBehaviour.Properties properties, @Nullable String tooltip) {
        super(properties);
        this.tooltip = tooltip;
    }

    /** Gives the block an outline and collision shape of its own; returns this block. */
    public StructureBlock shape(VoxelShape shape) {
        this.shape = shape;
        return this;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape for every state and context, used for both outline and collision.
        return shape;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a new block counts; a change of this block's own state (spent, formed, spinning)
        // is the controller's doing and needs no re-scan.
        if (!oldState.is(this)) StructureRegistry.changed(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Mirrors onPlace: a change of this block's own state is not reported, only its
        // replacement by another block.
        if (!newState.is(this)) StructureRegistry.changed(level, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        // A null key adds no line.
        if (this.tooltip != null) {
            // The string is a translation key, shown in gray.
            tooltip.add(Component.translatable(this.tooltip).withStyle(ChatFormatting.GRAY));
        }
    }
}
