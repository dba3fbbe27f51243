package dev.criticality.core.power;

/**
 * A small gas turbine on a Brayton cycle. Fed, its spool runs up towards full speed; unfed, it
 * runs down. The compressor's pressure ratio goes with the square of the spool speed, and the net
 * efficiency is that of the cycle between the compressor and turbine efficiencies at that ratio.
 * Below the self-sustaining speed all the turbine's work goes into the spool and the generator
 * gets nothing.
 */
public final class GasTurbine {
    /** Spool time constant while fuelled, s. */
    private static final double SPOOL_TIME = 8;
    /** Run-down time constant unfuelled, s. */
    private static final double COAST_TIME = 30;
    /** Share of full speed from which the spool sustains itself and the generator takes power. */
    private static final double SELF_SUSTAINING = 0.5;

    private static final double PRESSURE_RATIO = 10;
    private static final double INLET = 288;
    private static final double TURBINE_INLET = 1350;
    private static final double COMPRESSOR_EFFICIENCY = 0.85;
    private static final double TURBINE_EFFICIENCY = 0.88;
    /** (gamma - 1) / gamma for air. */
    private static final double EXPONENT = 0.4 / 1.4;

    private double speed;

    /** One step, fuelled or not. */
    public void step(boolean fuelled, double dt) {
        // First-order lags: towards 1 over 8 s when fuelled, towards 0 over 30 s when not. A step
        // longer than SPOOL_TIME overshoots past full speed.
        speed += fuelled ? (1 - speed) * dt / SPOOL_TIME : -speed * dt / COAST_TIME;
        // Snapping to zero lets a coasting spool actually stop instead of decaying forever.
        if (speed < 1e-4) speed = 0;
    }

    /** Spool speed as a share of full speed. */
    public double speed() {
        return speed;
    }

    public void setSpeed(double share) {
        speed = Math.max(0, Math.min(1, share));
    }

    /** Net efficiency fuel to generator at the present speed; 0 while spooling up. */
    public double efficiency() {
        if (speed < SELF_SUSTAINING) return 0;
        // The pressure ratio is 1 + 9 s², so 10 at full speed, where x = 10^(0.4/1.4) is about
        // 1.931.
        double x = Math.pow(1 + (PRESSURE_RATIO - 1) * speed * speed, EXPONENT);
        double tau = TURBINE_INLET / INLET;
        double compressor = (x - 1) / COMPRESSOR_EFFICIENCY;
        // The net work, over cp times the inlet temperature, is turbine work less compressor work.
        // At full speed it is about 1.989 - 1.095 = 0.894.
        double net = TURBINE_EFFICIENCY * tau * (1 - 1 / x) - compressor;
        // The denominator is the heat added between the compressor exit and the turbine inlet,
        // about 2.593 at full speed. That gives an efficiency of about 34%.
        return Math.max(0, net / (tau - 1 - compressor));
    }
}
