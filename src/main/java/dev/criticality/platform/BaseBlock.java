/*
 * Gives blocks two simpler hooks to override instead of the platform methods: onUse, which returns
 * an InteractionResult, and addTooltip, which takes no tooltip context. useItemOn calls onUse and
 * maps its result onto ItemInteractionResult, and appendHoverText forwards to addTooltip. A block
 * that overrides neither hook does nothing special on use and adds no tooltip lines.
 */
package dev.criticality.platform;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The common superclass for all Criticality blocks, providing the interaction
 * and tooltip hooks used throughout the mod.
 */
public abstract class BaseBlock extends Block
{
    protected BaseBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    /**
     * Called when a player uses the block.
     *
     * @return the interaction result
     */
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit)
    {
        // The default PASS becomes SKIP_DEFAULT_BLOCK_INTERACTION in useItemOn, which skips the
        // block's own default interaction.
        return InteractionResult.PASS;
    }

    /**
     * Appends tooltip lines shown when hovering over the block item.
     */
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag)
    {
    }

    @Override
    @SuppressWarnings("deprecation")
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit)
    {
        // The switch has one arm for each InteractionResult constant and no default. SUCCESS and
        // SUCCESS_NO_ITEM_USED both map to ItemInteractionResult.SUCCESS, so the difference
        // between them is lost.
        return switch (this.onUse(state, level, pos, player, hand, hit))
        {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL -> ItemInteractionResult.FAIL;
            // PASS does not become a pass-through to the default block interaction; it skips it.
            case PASS -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag)
    {
        // The tooltip context is dropped here, because addTooltip does not receive it.
        this.addTooltip(stack, tooltip, flag);
    }
}
