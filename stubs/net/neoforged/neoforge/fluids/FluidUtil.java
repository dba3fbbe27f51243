// Stand-in for NeoForge's FluidUtil (the host is not available here): emptying a held bucket into, or
// filling an empty one from, the fluid handler of a block.
package net.neoforged.neoforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

/**
 * Works only with held BucketItem stacks, unlike NeoForge, which goes through the held item's
 * fluid-handler capability and so also serves modded tanks.
 */
public final class FluidUtil {
    private FluidUtil() {}

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos,
            @Nullable Direction side) {
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof BucketItem bucket)) return false;
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        if (handler == null) return false;
        Fluid content = bucket.getFluid();
        if (content != Fluids.EMPTY) {
            FluidStack offer = new FluidStack(content, FluidType.BUCKET_VOLUME);
            if (handler.fill(offer, FluidAction.SIMULATE) != FluidType.BUCKET_VOLUME) return false;
            handler.fill(offer, FluidAction.EXECUTE);
            giveBack(player, hand, held, new ItemStack(Items.BUCKET));
            return true;
        }
        FluidStack preview = handler.drain(FluidType.BUCKET_VOLUME, FluidAction.SIMULATE);
        if (preview.getAmount() != FluidType.BUCKET_VOLUME) return false;
        Item filled = preview.getFluid().getBucket();
        if (filled == Items.AIR) return false;
        handler.drain(FluidType.BUCKET_VOLUME, FluidAction.EXECUTE);
        giveBack(player, hand, held, new ItemStack(filled));
        return true;
    }

    /** The used bucket becomes the result (creative players keep theirs and get nothing). */
    private static void giveBack(Player player, InteractionHand hand, ItemStack held, ItemStack result) {
        if (player.getAbilities().instabuild) return;
        if (held.getCount() == 1) {
            player.setItemInHand(hand, result);
        } else {
            held.shrink(1);
            player.getInventory().placeItemBackInInventory(result);
        }
    }
}
