package dev.criticality.core.neutronics;

/**
 * The heat of fission-product decay in one zone, as a sum of exponential groups. Each group holds
 * heat as a share of the zone's nominal power and relaxes towards its share of the fission power.
 */
public final class DecayHeat {

    /** Decay constants, 1/s. */
    private static final double[] LAMBDA = { 1.772, 0.5774, 0.06743, 0.006214, 4.739e-4, 4.810e-6 };

    /** Each group's share of the fission power after long operation. */
    private static final double[] SHARE = { 0.00299, 0.00825, 0.01550, 0.01935, 0.01165, 0.00645 };

    private static final double TOTAL;

    static {
        double total = 0;
        // The shares sum to about 0.0642, so decay heat just after long full-power operation is
        // about 6.4 % of nominal.
        for (double share : SHARE) total += share;
        TOTAL = total;
    }

    private final double[] groups = new double[LAMBDA.length];

    public static int groupCount() {
        return LAMBDA.length;
    }

    /** The decay heat after long operation at full power, as a share of it. */
    public static double equilibriumShare() {
        return TOTAL;
    }

    public void setGroups(double[] values) {
        // A shorter array zero-fills the remaining groups. Extra values are ignored.
        for (int i = 0; i < groups.length; i++) groups[i] = i < values.length ? values[i] : 0.0;
    }

    public double[] groups() {
        // A copy is returned, so callers cannot change the zone's state.
        return groups.clone();
    }

    /** Copies the groups into {@code into} from {@code offset}. */
    public void copyInto(double[] into, int offset) {
        // The target needs groupCount() free slots from offset.
        System.arraycopy(groups, 0, into, offset, groups.length);
    }

    /** The decay heat, as a share of nominal power. */
    public double heat() {
        double sum = 0;
        for (double group : groups) sum += group;
        return sum;
    }

    /** Sets the groups to what long operation at {@code power} leaves. */
    public void equilibrium(double power) {
        for (int i = 0; i < groups.length; i++) groups[i] = SHARE[i] * power;
    }

    /** Advances by {@code dt} seconds at fission power {@code power}, running {@code timeScale} times fast. */
    public void advance(double power, double dt, double timeScale) {
        for (int i = 0; i < groups.length; i++) {
            double target = SHARE[i] * power;
            // Exact exponential relaxation for power held constant over the step, so it stays
            // stable for any dt. timeScale speeds the decay itself.
            groups[i] = target + (groups[i] - target) * Math.exp(-LAMBDA[i] * timeScale * dt);
        }
    }
}
