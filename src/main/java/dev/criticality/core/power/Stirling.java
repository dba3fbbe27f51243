package dev.criticality.core.power;

/** Stirling engines, which reach a fixed share of the Carnot efficiency between their ends. */
public final class Stirling {
    private Stirling() {}

    /** The share of the Carnot limit a real engine reaches. */
    public static final double CARNOT_SHARE = 0.55;

    /** Efficiency with the hot end at {@code hot} and the cold end at {@code cold} (K); none when hot is not hotter. */
    public static double efficiency(double hot, double cold) {
        // Taking the larger of the two makes a hot end no hotter than the cold end give zero. For
        // example, 600 K against 300 K gives 0.275.
        return Math.max(0.0, CARNOT_SHARE * (1.0 - cold / Math.max(hot, cold)));
    }
}
