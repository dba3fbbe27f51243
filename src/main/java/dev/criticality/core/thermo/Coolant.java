package dev.criticality.core.thermo;

import java.util.EnumMap;
import java.util.Map;

/**
 * A reactor coolant: what it freezes and boils at, and whether it can boil in the core. Water and
 * heavy water flash to steam; liquid metals boil far above their working temperatures; the single
 * phase fluids of {@link #of} never boil in the core.
 */
public final class Coolant {

    private static final double ATMOSPHERE = 101_325.0;
    private static final double GAS_CONSTANT = 8.314;

    /**
     * Arguments: name, freezing point K, water, gas, boiling offset K, normal boiling point K,
     * molar latent heat J/mol, molar mass kg/mol, heat capacity J/kg K, liquid density kg/m3.
     * Water reads the steam table instead, so those last values are zero.
     */
    public static final Coolant WATER = new Coolant("water", 273.15, true, false, 0.0, 0.0, 0.0, 0.018, 0.0, 0.0);
    /** Heavy water boils 1.4 K above light water. */
    public static final Coolant HEAVY_WATER = new Coolant("heavy_water", 276.97, true, false, 1.4, 0.0, 0.0, 0.020,
            0.0, 0.0);
    public static final Coolant SODIUM = new Coolant("sodium", 370.9, false, false, 0.0, 1156.0, 97_400.0, 0.023,
            1270.0, 780.0);
    public static final Coolant LEAD = new Coolant("lead", 600.65, false, false, 0.0, 2022.0, 179_500.0, 0.2072,
            147.0, 10_400.0);

    /**
     * Saturated water by temperature: T (K), latent heat (J/kg), liquid and vapour density (kg/m3),
     * liquid heat capacity (J/kg K).
     */
    private static final double[][] STEAM_TABLE = {
        { 373.15, 2.257e6, 958.4, 0.598, 4217 },
        { 423.15, 2.114e6, 917.0, 2.55, 4310 },
        { 473.15, 1.941e6, 864.7, 7.86, 4500 },
        { 523.15, 1.716e6, 799.2, 19.97, 4860 },
        { 559.15, 1.505e6, 739.7, 36.5, 5400 },
        { 573.15, 1.405e6, 712.1, 46.2, 5750 },
        { 598.15, 1.180e6, 654.0, 67.9, 6800 },
        { 617.95, 0.960e6, 594.0, 101.9, 8700 },
        { 633.15, 0.720e6, 528.0, 144.0, 14_000 },
        { 647.10, 0.0, 322.0, 322.0, 30_000 },
    };

    /**
     * EnumMap is not thread-safe; only the synchronized of() touches it.
     */
    private static final Map<SinglePhaseFluid, Coolant> SINGLE = new EnumMap<>(SinglePhaseFluid.class);

    private final String name;
    private final double freezingPoint;
    private final boolean water;
    private final boolean gas;
    private final boolean singlePhase;
    private final double waterOffset;
    private final double normalBoilingPoint;
    private final double latentHeat;
    private final double molarMass;
    private final double specificHeat;
    private final double liquidDensity;

    private Coolant(String name, double freezingPoint, boolean water, boolean gas, double waterOffset,
            double normalBoilingPoint, double latentHeat, double molarMass, double specificHeat, double liquidDensity) {
        this.name = name;
        this.freezingPoint = freezingPoint;
        this.water = water;
        this.gas = gas;
        this.singlePhase = false;
        this.waterOffset = waterOffset;
        this.normalBoilingPoint = normalBoilingPoint;
        this.latentHeat = latentHeat;
        this.molarMass = molarMass;
        this.specificHeat = specificHeat;
        this.liquidDensity = liquidDensity;
    }

    private Coolant(SinglePhaseFluid fluid) {
        // The enum constant in lower case, such as "carbon_dioxide".
        this.name = fluid.name().toLowerCase(java.util.Locale.ROOT);
        this.freezingPoint = fluid.freezingPoint;
        this.water = false;
        this.gas = fluid.gas;
        this.singlePhase = true;
        this.waterOffset = 0.0;
        this.normalBoilingPoint = fluid.normalBoilingPoint;
        this.latentHeat = fluid.latentHeat;
        this.molarMass = fluid.molarMass;
        this.specificHeat = fluid.specificHeat;
        this.liquidDensity = fluid.liquidDensity;
    }

    /** The coolant made of one single-phase fluid; the same instance for the same fluid. */
    public static synchronized Coolant of(SinglePhaseFluid fluid) {
        return SINGLE.computeIfAbsent(fluid, Coolant::new);
    }

    /** Whether the coolant is water, which flashes to steam when its boundary fails or the melt reaches it. */
    public boolean canBoil() {
        // The same test as isWater: sodium and lead report false here though they can void.
        return water;
    }

    /** Whether it is water or heavy water, on the steam tables. */
    public boolean isWater() {
        return water;
    }

    /** Whether it is a gas, whose pressure follows its temperature. */
    public boolean isGas() {
        return gas;
    }

    /** Whether it can form voids in the core: liquids that are not held single-phase. */
    public boolean canVoid() {
        // True for water, heavy water, sodium and lead. Fluids made through of() are never true.
        return !gas && !singlePhase;
    }

    public double freezingPoint() {
        return freezingPoint;
    }

    /** Boiling temperature (K) at a pressure (Pa); infinite for a gas. */
    public double boilingPoint(double pressure) {
        // Heavy water follows the light-water curve, shifted up by its offset.
        if (water) return Water.saturationTemperature(pressure) + waterOffset;
        if (gas || latentHeat <= 0) return Double.POSITIVE_INFINITY;
        // Clausius-Clapeyron from the normal boiling point
        double p = Math.max(pressure, 1.0);
        // At one atmosphere the log is zero and this gives the normal boiling point back, 1156 K
        // for sodium.
        return 1.0 / (1.0 / normalBoilingPoint - GAS_CONSTANT * Math.log(p / ATMOSPHERE) / latentHeat);
    }

    /** Vapour pressure (Pa) at a temperature (K); 0 for a gas. */
    public double vapourPressure(double temperature) {
        // Inverse of boilingPoint: the offset is taken off before reading the light-water curve.
        if (water) return Water.saturationPressure(temperature - waterOffset);
        if (gas || latentHeat <= 0 || temperature <= 0) return 0.0;
        return ATMOSPHERE * Math.exp(-latentHeat / GAS_CONSTANT * (1.0 / temperature - 1.0 / normalBoilingPoint));
    }

    /** Heat capacity of the liquid (or gas) at a temperature, J/kg K. */
    public double specificHeat(double temperature) {
        // Column 4 of the steam table, at the given temperature.
        return water ? steam(temperature, 4) : specificHeat;
    }

    /** Heat of vaporisation at a pressure, J/kg; 0 for a gas. */
    public double latentHeat(double pressure) {
        // The table is in light-water temperatures, so the offset comes off first.
        if (water) return steam(boilingPoint(pressure) - waterOffset, 1);
        // Molar heat over molar mass gives J/kg: sodium 97 400 / 0.023 ≈ 4.2e6.
        return gas || molarMass <= 0 ? 0.0 : latentHeat / molarMass;
    }

    /** Density of the saturated vapour over that of the liquid, at a pressure. */
    public double vapourDensityRatio(double pressure) {
        if (water) {
            double t = boilingPoint(pressure) - waterOffset;
            // Vapour over liquid density: at 373.15 K, 0.598 / 958.4 ≈ 6.2e-4.
            return steam(t, 3) / steam(t, 2);
        }
        if (gas || liquidDensity <= 0) return 1.0;
        // Ideal-gas vapour density pM/(RT) over the liquid's. Sodium at one atmosphere: 101 325 ×
        // 0.023 / (8.314 × 1156) ≈ 0.242 kg/m3, over 780 gives ≈ 3.1e-4.
        return Math.max(pressure, 1.0) * molarMass / (GAS_CONSTANT * boilingPoint(pressure)) / liquidDensity;
    }

    /** A column of the steam table, interpolated at a saturation temperature. */
    private static double steam(double temperature, int column) {
        double[][] t = STEAM_TABLE;
        // Outside the table the end rows hold. Above 647.10 K latent heat reads 0 and the density
        // ratio 1.
        if (temperature <= t[0][0]) return t[0][column];
        for (int i = 1; i < t.length; i++) {
            if (temperature <= t[i][0]) {
                // Linear between rows: 398.15 K lies halfway between the first two rows, giving a
                // latent heat of 2.1855e6.
                double f = (temperature - t[i - 1][0]) / (t[i][0] - t[i - 1][0]);
                return t[i - 1][column] + f * (t[i][column] - t[i - 1][column]);
            }
        }
        return t[t.length - 1][column];
    }

    @Override
    public String toString() {
        return name;
    }
}
