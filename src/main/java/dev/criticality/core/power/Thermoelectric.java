package dev.criticality.core.power;

/**
 * A thermoelectric generator block: heat flows through its legs in proportion to the temperature
 * difference across them, and they turn a share of it into electricity set by the Carnot limit and
 * the material's figure of merit, for a load matched to the legs.
 */
public final class Thermoelectric {
    private Thermoelectric() {}

    /** Thermal conductance of the block's legs, W/K. */
    private static final double CONDUCTANCE = 20;

    /** Figure of merit Z of the leg material, per kelvin. */
    private static final double FIGURE_OF_MERIT = 1.5e-3;

    /** Electrical output with the hot side at {@code hot} and the cold side at {@code cold} (K), W. */
    public static double power(double hot, double cold) {
        // No power flows without a positive difference. A cold side at or below 0 K returns 0.
        if (hot <= cold || cold <= 0) return 0;
        // m = sqrt(1 + Z x mean temperature). At 600 K / 300 K, ZT is 0.675 and m about 1.294, so
        // efficiency is about 0.082 and power about 492 W.
        double m = Math.sqrt(1 + FIGURE_OF_MERIT * 0.5 * (hot + cold));
        double efficiency = (hot - cold) / hot * (m - 1) / (m + cold / hot);
        return CONDUCTANCE * (hot - cold) * efficiency;
    }
}
