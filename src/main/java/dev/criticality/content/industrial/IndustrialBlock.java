/*
 * A plain block with one fixed VoxelShape as its outline and an optional grey translated tooltip
 * line. The two-argument constructor defaults the shape to a full cube. The three-argument form
 * lets callers such as the catwalk entry give a partial box instead.
 */
package dev.criticality.content.industrial;

import dev.criticality.platform.BaseBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IndustrialBlock extends BaseBlock {
    private final VoxelShape shape;
    /**
     * Translation key for the tooltip line; null means the block adds no line at all.
     */
    @Nullable private final String tooltip;

    public IndustrialBlock(final BlockBehaviour.Properties properties, @Nullable final String tooltip) {
        this(properties, Shapes.block(), tooltip);
    }

    public IndustrialBlock(final BlockBehaviour.Properties properties, final VoxelShape shape, @Nullable final String tooltip) {
        super(properties);
        this.shape = shape;
        this.tooltip = tooltip;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                               final CollisionContext context) {
        // The state, level and position are ignored, so every state of this block shares one
        // outline.
        return this.shape;
    }

    @Override
    protected void addTooltip(final ItemStack stack, final java.util.List<net.minecraft.network.chat.Component> lines,
                              final net.minecraft.world.item.TooltipFlag flag) {
        if (this.tooltip != null) {
            lines.add(net.minecraft.network.chat.Component.translatable(this.tooltip).withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
