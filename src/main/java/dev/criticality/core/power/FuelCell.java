package dev.criticality.core.power;

/**
 * A hydrogen fuel cell stack's efficiency from its polarisation curve: the cell voltage falls from
 * the open-circuit value with the activation (Tafel) loss and the resistive drop as the current
 * rises, and the efficiency is that voltage over the voltage the fuel's heating value is worth.
 */
public final class FuelCell {
    private FuelCell() {}

    private static final double OPEN_CIRCUIT = 1.0;
    /** Tafel slope, V per e-fold of current. */
    private static final double TAFEL = 0.05;
    /** Exchange current as a share of full load. */
    private static final double EXCHANGE = 0.01;
    /** Resistive drop at full load, V. */
    private static final double RESISTIVE = 0.15;
    /** Cell voltage equal to the hydrogen's lower heating value, V. */
    private static final double HEATING_VALUE = 1.25;

    /** Efficiency at {@code load}, the share of rated current. */
    public static double efficiency(double load) {
        double i = Math.max(0, load);
        // At full load the activation loss is 0.05 x ln(101), about 0.231 V, and the resistive
        // drop is 0.15 V. That leaves about 0.619 V, an efficiency of about 0.50. At no load it is
        // 1.0 / 1.25 = 0.8.
        double volts = OPEN_CIRCUIT - TAFEL * Math.log(1 + i / EXCHANGE) - RESISTIVE * i;
        // The floor keeps a heavily overloaded stack above zero efficiency.
        return Math.max(0.05, volts / HEATING_VALUE);
    }
}
