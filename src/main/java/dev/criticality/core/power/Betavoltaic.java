package dev.criticality.core.power;

/** Radioactive decay for the cells and sources that run on it, with time in game ticks. */
public final class Betavoltaic {
    private Betavoltaic() {}

    /** Half-life of tritium, in game days. */
    private static final double TRITIUM_HALF_LIFE = 12.3;

    /** Ticks in a game day. */
    private static final double TICKS_PER_DAY = 24_000;

    /** Tritium left of {@code amount} after {@code ticks}. */
    public static double decay(double amount, double ticks) {
        return decay(amount, ticks, TRITIUM_HALF_LIFE);
    }

    /** What is left of {@code amount} after {@code ticks}, halving every {@code halfLifeDays} game days. */
    public static double decay(double amount, double ticks, double halfLifeDays) {
        // The amount halves every halfLifeDays x 24,000 ticks: for tritium, 295,200 ticks.
        return amount * Math.pow(0.5, ticks / (halfLifeDays * TICKS_PER_DAY));
    }
}
