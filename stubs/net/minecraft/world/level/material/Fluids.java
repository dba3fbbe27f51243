// Stand-in for Minecraft's Fluids (the host is not available here): empty, water and lava (source and
// flowing), registered under minecraft:<name> when this class initialises.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Creates the empty, water and lava fluids and registers each one under the minecraft namespace
 * when this class loads, with source and flowing forms sharing a fluid type.
 */
public final class Fluids {
    private Fluids() {}

    private static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));
    /**
     * Only a few water properties are set here, while NeoForge's water type also sets sounds,
     * conversion to a source and a zero fall-distance modifier.
     */
    private static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")
            .canExtinguish(true).canHydrate(true).supportsBoating(true));
    private static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")
            .lightLevel(15).density(3000).viscosity(6000).temperature(1300));

    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla(WATER_TYPE, true));
    public static final FlowingFluid WATER = register("water", new Vanilla(WATER_TYPE, true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla(LAVA_TYPE, false));
    public static final FlowingFluid LAVA = register("lava", new Vanilla(LAVA_TYPE, false));

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }

    private static final class EmptyFluid extends Fluid {
        private final FluidState state = new FluidState(this, 0, false, false);

        @Override
        public FluidType getFluidType() {
            return EMPTY_TYPE;
        }

        @Override
        public FluidState defaultFluidState() {
            return state;
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    private static final class Vanilla extends FlowingFluid {
        private final FluidType type;
        private final boolean water;

        Vanilla(FluidType type, boolean water) {
            this.type = type;
            this.water = water;
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }

        @Override
        public Fluid getSource() {
            return water ? WATER : LAVA;
        }

        @Override
        public Fluid getFlowing() {
            return water ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Item getBucket() {
            return water ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            // A falling state always maps to level 8 here, whatever its amount; Minecraft adds 8
            // to the flowing level instead, so falling water of amount 7 becomes level 9 there.
            int level = state.isSource() ? 0 : (state.isFalling() ? 8 : 8 - state.getAmount());
            return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState().setValue(LiquidBlock.LEVEL, level);
        }
    }
}
