package dev.criticality.core.neutronics;

/**
 * Xenon-135 and samarium-149 in one zone, with their parents iodine-135 and promethium-149. Each is
 * held as a share of its own full-power equilibrium, so 1.0 is the poisoning of steady full power.
 * The burnout parameters compare the absorption rate at full flux with the decay of xenon and of
 * promethium.
 */
public final class FissionPoisons {

    /** Decay constants of I-135, Xe-135 and Pm-149, 1/s. */
    private static final double IODINE_DECAY = 2.93e-5, XENON_DECAY = 2.09e-5, PROMETHIUM_DECAY = 3.63e-6;

    /** Share of xenon made directly by fission rather than through iodine. */
    private static final double DIRECT_XENON = 0.0357;

    private double iodine, xenon, promethium, samarium;

    public void setState(double iodine, double xenon, double promethium, double samarium) {
        this.iodine = iodine;
        this.xenon = xenon;
        this.promethium = promethium;
        this.samarium = samarium;
    }

    public double iodine() {
        return iodine;
    }

    public double xenon() {
        return xenon;
    }

    public double promethium() {
        return promethium;
    }

    public double samarium() {
        return samarium;
    }

    /** Sets the chains to their equilibrium at a flux, as a share of full-power flux. */
    public void equilibrium(double flux, double xenonBurnout) {
        double f = Math.max(0.0, flux);
        iodine = f;
        // At full flux this gives 1 for any burnout. With B = 2 and half flux, 3 × 0.5 / 2 = 0.75.
        xenon = (1.0 + xenonBurnout) * f / (1.0 + xenonBurnout * f);
        promethium = f;
        // With no flux, samarium has no loss term and no steady value, so it is left as it stands.
        if (f > 0) samarium = 1.0;
    }

    /** Advances by {@code dt} seconds at a flux (share of full-power flux), running {@code timeScale} times fast. */
    public void advance(double flux, double dt, double timeScale, double xenonBurnout, double samariumBurnout) {
        double f = Math.max(0.0, flux);
        double t = dt * timeScale;
        double iodineBefore = iodine;
        iodine = f + (iodine - f) * Math.exp(-IODINE_DECAY * t);
        // The trapezoid average of iodine is taken as a constant source. This lets the xenon
        // update below use the exact exponential solution.
        double iodineMean = 0.5 * (iodineBefore + iodine);
        // dX/dt = λX ((1 + B)(direct f + (1 - direct) I) - X (1 + B f))
        double loss = XENON_DECAY * (1.0 + xenonBurnout * f);
        double made = XENON_DECAY * (1.0 + xenonBurnout) * (DIRECT_XENON * f + (1.0 - DIRECT_XENON) * iodineMean);
        // This relaxes towards made / loss at rate loss. It is exact for constant flux and source
        // over the step.
        xenon = made / loss + (xenon - made / loss) * Math.exp(-loss * t);

        double promethiumBefore = promethium;
        promethium = f + (promethium - f) * Math.exp(-PROMETHIUM_DECAY * t);
        double promethiumMean = 0.5 * (promethiumBefore + promethium);
        // dS/dt = λP b (P - f S)
        double rate = PROMETHIUM_DECAY * samariumBurnout;
        if (f > 0) {
            // With flux, samarium relaxes towards P / f at rate λP b f. -expm1 gives 1 - e^-x
            // without losing precision at small x.
            samarium += (promethiumMean / f - samarium) * -Math.expm1(-rate * f * t);
        } else {
            // With no flux there is no burnout, so samarium only builds from promethium decay.
            samarium += rate * promethiumMean * t;
        }
    }
}
