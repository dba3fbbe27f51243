package dev.criticality.core.radiation;

/**
 * Dose arithmetic: the dose-rate from a point source falls with the square of the distance, the
 * dose taken is the rate over the time, and the body repairs a dose slowly, halving it every
 * {@link #REPAIR_HALF_TIME} seconds. Rates are in Sv/s, doses in Sv.
 */
public final class Dose {
    private Dose() {}

    /** The closest a source counts as, squared metres: half a metre, as for things carried on the body. */
    private static final double CONTACT = 0.25;

    /** Time for the body to repair half a dose, s: one game day. */
    private static final double REPAIR_HALF_TIME = 1200;

    /** Dose-rate at squared distance {@code distanceSquared} (m²) from a source of {@code strength} (Sv/s at 1 m). */
    public static double rate(double strength, double distanceSquared) {
        // Distances under half a metre count as half a metre, so the rate is at most 4x the
        // strength and stays finite at zero distance.
        return strength / Math.max(distanceSquared, CONTACT);
    }

    /** Dose taken at {@code rate} over {@code seconds}. */
    public static double taken(double rate, double seconds) {
        // A negative rate counts as no dose.
        return Math.max(0, rate) * seconds;
    }

    /** What is left of {@code dose} after {@code seconds} of repair. */
    public static double repaired(double dose, double seconds) {
        // After 1200 s half a dose remains; after 2400 s, a quarter.
        return dose * Math.pow(0.5, seconds / REPAIR_HALF_TIME);
    }

    /** How sick a whole-body dose makes you, after the stages of acute radiation syndrome. */
    public enum Stage {
        NONE(0),
        MILD(0.25),
        SICK(1),
        SEVERE(2),
        CRITICAL(4),
        LETHAL(6);

        /** Lowest dose of the stage, Sv. */
        private final double threshold;

        Stage(double threshold) {
            this.threshold = threshold;
        }

        public static Stage of(double dose) {
            Stage[] stages = values();
            // The scan runs from the highest stage down and stops before NONE. Stages must stay in
            // rising threshold order, and anything under 0.25 Sv, NaN included, is NONE.
            for (int i = stages.length - 1; i > 0; i--) {
                if (dose >= stages[i].threshold) return stages[i];
            }
            return NONE;
        }
    }
}
