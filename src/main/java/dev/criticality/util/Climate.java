package dev.criticality.util;

import dev.criticality.core.Units;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Ambient temperature. It is derived deterministically from the vanilla biome temperature and
 * the dimension type; no weather or time-of-day term is included.
 */
public final class Climate {
    private Climate() {}

    /** Ambient temperature at {@code pos}, in kelvin. */
    public static double ambientTemperature(Level level, BlockPos pos) {
        // Ultra-warm dimensions ignore the biome and always read a fixed 60 degC.
        if (level.dimensionType().ultraWarm()) return Units.fromCelsius(60.0);
        // For example a base temperature of 2.0 gives 20 + 1.2 * 25 = 50 degC.
        float biome = level.getBiome(pos).value().getBaseTemperature();
        // 0.8 is a temperate 20 degC; each biome-temperature step is 25 degC.
        return Units.fromCelsius(20.0 + (biome - 0.8) * 25.0);
    }
}
