package dev.criticality.platform.client;

import dev.criticality.client.guide.RecipeView;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/** Loader-specific client helpers, one call each. */
public final class ClientPlatform {

    private ClientPlatform() {
    }

    /** Resolves a fluid's still texture through the client fluid-type extension. */
    public static ResourceLocation fluidStillTexture(Fluid fluid) {
        // IClientFluidTypeExtensions.of is only meaningful on the client, so callers must stay in
        // client-only code.
        return IClientFluidTypeExtensions.of(fluid).getStillTexture();
    }

    /** The tint colour the fluid is rendered with. */
    public static int fluidTint(Fluid fluid) {
        return IClientFluidTypeExtensions.of(fluid).getTintColor();
    }

    /** Whether the fluid is lighter than air, i.e. a gas. */
    public static boolean fluidIsGas(Fluid fluid) {
        return fluid.getFluidType().isLighterThanAir();
    }

    /**
     * Creates and opens a fresh flat world, skipping the world-creation screen: creative, peaceful,
     * not hardcore, commands allowed, seed 0, no structures and no bonus chest.
     */
    public static void createFlatWorld(String worldName) {
        // Positional arguments are name, game type, hardcore (false), difficulty, allow commands
        // (true); a fresh GameRules gives default rules.
        var settings = new LevelSettings(worldName, GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                new GameRules(), WorldDataConfiguration.DEFAULT);
        // The lambda resolves the flat preset from the registry access the flow supplies;
        // getHolderOrThrow throws if WorldPresets.FLAT is absent rather than falling back to
        // another preset.
        Minecraft.getInstance().createWorldOpenFlows().createFreshLevel(
                worldName, settings, new WorldOptions(0L, false, false),
                registryAccess -> registryAccess.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT).value()
                        .createWorldDimensions(),
                new TitleScreen());
    }

    /**
     * Looks up the recipe registered under {@code id} in the client recipe manager and adapts it
     * through {@link RecipeView#of} for the guide. Returns {@code null} when there is no client level
     * yet or no recipe is registered under {@code id}.
     */
    @Nullable
    public static RecipeView recipe(ResourceLocation id) {
        // Minecraft.level is null on the title screen and while no world is joined, which is why
        // the null check comes first.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // Both the recipe and its result item go to RecipeView.of; the result is read against the
        // level's registry access.
        return level.getRecipeManager().byKey(id)
                .map(holder -> RecipeView.of(holder.value(), holder.value().getResultItem(level.registryAccess())))
                .orElse(null);
    }
}
