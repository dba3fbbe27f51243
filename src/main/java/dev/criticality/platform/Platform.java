/*
 * Thin NeoForge adapters that the rest of the mod calls instead of loader APIs directly. They
 * answer environment queries (loaded mods, physical side, development run, config folder) and look
 * up fluids and fuel. Two gameplay helpers also live here: one applies a fixed bundle of status
 * effects plus a matching radiation dose, and one records a per-player once-only flag in
 * persistent entity data.
 */
package dev.criticality.platform;

import dev.criticality.radiation.Radiation;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * NeoForge-specific platform helpers used by the rest of the mod.
 */
public final class Platform {
    private Platform() {}

    public static String minecraftVersion() {
        return "1.21.1";
    }

    public static String commonTagNamespace() {
        return "c";
    }

    public static boolean interactWithFluidHandler(Player player, InteractionHand hand,
                                                   Level level, BlockPos pos, @Nullable Direction side) {
        return FluidUtil.interactWithFluidHandler(player, hand, level, pos, side);
    }

    public static Component fluidName(Fluid fluid) {
        return fluid.getFluidType().getDescription();
    }

    /**
     * Burn time is asked for the smelting recipe type, so the furnace fuel value is returned. An
     * empty stack short-circuits to zero without the lookup.
     */
    public static int burnTime(ItemStack stack) {
        // An empty stack burns for nothing.
        return stack.isEmpty() ? 0 : stack.getBurnTime(RecipeType.SMELTING);
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    public static boolean isPhysicalClient() {
        return FMLEnvironment.dist.isClient();
    }

    /**
     * Inverts the loader's production flag, so development runs answer true and deployed clients
     * and servers answer false.
     */
    public static boolean isDevelopment() {
        // Production is true in a deployed client/server and false under dev runs.
        return !FMLEnvironment.production;
    }

    public static java.nio.file.Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static void contaminate(LivingEntity target, int durationTicks) {
        target.addEffect(new MobEffectInstance(
                MobEffects.WITHER, durationTicks, 1));
        target.addEffect(new MobEffectInstance(
                MobEffects.CONFUSION, durationTicks, 0));
        target.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS, durationTicks, 1));

        //Become slightly more radioactive
        Radiation.addDose(target, durationTicks * 2.5E-5);
    }

    /**
     * Returns true exactly once per player and key: the first call sets the flag and later calls
     * see it set. A missing compound reads as a fresh empty tag and a missing key reads as false,
     * which is why the nested tag is written back into the persistent data after it is changed.
     */
    public static boolean firstTime(Player player, String key) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (persisted.getBoolean(key)) {
            return false;
        }
        persisted.putBoolean(key, true);
        data.put("PlayerPersisted", persisted);
        return true;
    }
}
