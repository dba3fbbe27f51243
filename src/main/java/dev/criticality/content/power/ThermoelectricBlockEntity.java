/*
 * Generates power from the temperature spread around the block: about once a second it reads all
 * six neighbours through temperature, keeps the highest and lowest values with ambient as the
 * starting point for both, and on every call passes that pair to Thermoelectric.power. The pair is
 * synced to clients for the panel but not saved, so after loading both sides sit at 293.15 until
 * the next sample.
 */
package dev.criticality.content.power;

import dev.criticality.core.Units;
import dev.criticality.core.power.Thermoelectric;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.util.Climate;
import dev.criticality.util.Format;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Generates from the difference between the hottest and the coldest adjacent block, continuously. */
public class ThermoelectricBlockEntity extends GeneratorBlockEntity {
    private double hot = 293.15;
    private double cold = 293.15;

    public ThermoelectricBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.THERMOELECTRIC_TYPE.get(), pos, state, 8_000L, 64L);
    }

    @Override
    public boolean hasScreen() {
        return false;
    }

    @Override
    protected double generate() {
        /* Sampling the world is not free, so neighbours are re-read once a second, staggered by position. */
        if (level.getGameTime() % 20 == Math.floorMod(worldPosition.asLong(), 20) || level.getGameTime() < 20) {
            double ambient = Climate.ambientTemperature(level, worldPosition);
            // Starting both sides at ambient keeps hot never below ambient and cold never above
            // it; with no special neighbour both equal ambient.
            hot = ambient;
            cold = ambient;
            for (Direction direction : Direction.values()) {
                double temperature = temperature(level.getBlockState(worldPosition.relative(direction)), ambient);
                hot = Math.max(hot, temperature);
                cold = Math.min(cold, temperature);
            }
        }
        return Thermoelectric.power(hot, cold);
    }

    /**
     * Maps a block to a temperature, returning ambient for anything unrecognised; the first
     * matching check wins. Lava, fire, magma, soul fire and lit campfires give fixed values from
     * 850 to 1400, while ice and snow give fixed values below freezing.
     */
    static double temperature(BlockState state, double ambient) {
        if (state.getFluidState().is(FluidTags.LAVA) || state.is(Blocks.LAVA_CAULDRON)) {
            return 1_400;
        }
        if (state.is(Blocks.FIRE)) {
            return 1_100;
        }
        if (state.is(Blocks.MAGMA_BLOCK)) {
            return 1_000;
        }
        if (state.is(Blocks.SOUL_FIRE)) {
            return 900;
        }
        // The instanceof test comes first because reading LIT from a state without that property
        // throws.
        if (state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT)) {
            return state.is(Blocks.SOUL_CAMPFIRE) ? 850 : 950;
        }
        // Blue and packed ice are tested before the ice tag so they keep their colder values.
        if (state.is(Blocks.BLUE_ICE)) {
            return Units.fromCelsius(-30.0);
        }
        if (state.is(Blocks.PACKED_ICE)) {
            return Units.fromCelsius(-15.0);
        }
        if (state.is(BlockTags.ICE) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) {
            return Units.fromCelsius(-5.0);
        }
        if (state.getFluidState().is(FluidTags.WATER)) {
            // Water is capped at 12 °C, so it only cools a side when the climate is warmer than
            // that.
            return Math.min(ambient, Units.fromCelsius(12.0));
        }
        return ambient;
    }

    @Override
    protected void describeMore(PowerPanel.Layout out) {
        if (power > 1) {
            out.status("generating", Inspection.Tone.GOOD);
        } else {
            out.status("no_difference", Inspection.Tone.DIM);
        }
        out.reading("hot_side", Format.celsius(hot), Inspection.Tone.NORMAL);
        out.reading("cold_side", Format.celsius(cold), Inspection.Tone.NORMAL);
    }

    @Override
    protected void writeState(FriendlyByteBuf buffer) {
        buffer.writeDouble(hot);
        buffer.writeDouble(cold);
    }

    @Override
    protected void readState(FriendlyByteBuf buffer) {
        hot = buffer.readDouble();
        cold = buffer.readDouble();
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
    }
}
