package dev.criticality.core.reactor;

import dev.criticality.core.state.State;

/**
 * A fertile blanket round the core, in core loads of material. Neutrons leaking into it turn the
 * fertile thorium (or uranium-238) into protactinium (or neptunium), which decays into bred fissile
 * uranium (or plutonium); a neutron caught by the protactinium first loses it. Separators may move
 * protactinium out of the flux into a decay tank. Everything runs on the burnup time scale.
 */
public final class ThoriumBlanket {

    private double capacity;
    private double thorium;
    private double protactinium;
    private double decaying;
    private double uranium;
    private double breedingRate;
    private double lossRate;

    /** How much fertile material the blanket can hold. Less room drops the thorium beyond it. */
    public void setCapacity(double coreLoads) {
        // Negative capacity counts as none.
        capacity = Math.max(0.0, coreLoads);
        thorium = Math.min(thorium, capacity);
    }

    public double capacity() {
        return capacity;
    }

    public double thorium() {
        return thorium;
    }

    /** Protactinium in the blanket, in the flux. */
    public double protactinium() {
        return protactinium;
    }

    /** Protactinium held in the separators' decay tank, out of the flux. */
    public double decaying() {
        return decaying;
    }

    /** Bred fissile material. */
    public double uranium() {
        return uranium;
    }

    /** Adds fertile material up to the room left; returns what was taken. */
    public double addThorium(double amount, boolean simulate) {
        // Never negative, even for a negative amount or an over-full blanket. A simulated call
        // reports without changing anything.
        double taken = Math.max(0.0, Math.min(amount, capacity - thorium));
        if (!simulate) thorium += taken;
        return taken;
    }

    /** Takes bred fissile material out; returns what was taken. */
    public double takeUranium(double amount, boolean simulate) {
        double taken = Math.max(0.0, Math.min(amount, uranium));
        if (!simulate) uranium -= taken;
        return taken;
    }

    /** What the blanket's contents add to the core's reactivity. */
    public double reactivity(ReactorDesign design) {
        return design.blanketFissileWorth * uranium + design.blanketProtactiniumWorth * protactinium;
    }

    /** Fertile captures in the last step, core loads per second. */
    public double breedingRate() {
        return breedingRate;
    }

    /** Protactinium lost to neutron capture in the last step, core loads per second. */
    public double lossRate() {
        return lossRate;
    }

    /**
     * Advances the blanket by {@code dt} seconds.
     *
     * @param flux the share of the core's neutrons reaching the blanket, at the core's power
     * @param fissionPower the core's fission power
     * @param separation the rate (1/s) at which separators draw protactinium out of the flux
     * @param burnupScale the burnup time scale
     */
    public void advance(ReactorDesign design, double flux, double fissionPower, double separation, double dt,
            double burnupScale) {
        double phi = Math.max(0.0, flux);
        double t = dt * burnupScale;
        // Fertile material the flux reaches, saturating with loading: capacity × (1 − e^(−depth ×
        // thorium/capacity)). With depth 2 and a half-full blanket that is 1 − e^−1 ≈ 0.63 of
        // capacity. Zero capacity reaches nothing.
        double fertile = capacity > 0 ? capacity * -Math.expm1(-design.blanketDepth * thorium / capacity) : 0.0;
        // Capped at thorium/t so one step never captures more thorium than is there; with t of
        // zero the cap is zero.
        double capture = Math.min(design.blanketBreeding * phi * fertile, t > 0 ? thorium / t : 0.0);
        double decay = design.blanketDecayTime > 0 ? 1.0 / design.blanketDecayTime : 0.0;
        double absorb = design.blanketCapture * phi;
        double drawn = Math.max(0.0, separation);
        // Total rate at which protactinium leaves the flux: decay, neutron capture and separation.
        double k = decay + absorb + drawn;

        double meanPa;
        double start = protactinium;
        // Exact solution of dPa/dt = capture − k·Pa over the step, so long steps stay stable.
        if (k > 0 && t > 0) {
            double settled = capture / k;
            double kt = k * t;
            protactinium = settled + (start - settled) * Math.exp(-kt);
            // Time average of Pa over the step, (1 − e^(−kt))/kt weighted. Decay, loss and
            // separation all use it, so they share one solution.
            meanPa = settled + (start - settled) * -Math.expm1(-kt) / kt;
        } else {
            // With no way out, protactinium only builds up linearly, and its mean is the midpoint.
            protactinium = start + capture * t;
            meanPa = 0.5 * (start + protactinium);
        }
        // Clamp keeps rounding from leaving a negative inventory.
        thorium = Math.max(0.0, thorium - capture * t);

        double tankIn = drawn * meanPa;
        double tankBefore = decaying;
        if (decay > 0 && t > 0) {
            // Same exact solution for the tank: fed at tankIn, emptied by decay alone.
            decaying = tankIn / decay + (decaying - tankIn / decay) * Math.exp(-decay * t);
        } else {
            decaying += tankIn * t;
        }
        // Tank decay found by balance, before + fed − after, so no tank material is lost or
        // counted twice.
        double tankDecayed = Math.max(0.0, tankBefore + tankIn * t - decaying);
        // Bred material comes from decay in the flux and in the tank; protactinium lost to capture
        // never reaches it.
        uranium += decay * meanPa * t + tankDecayed;

        // Rates divide the burnup scale back out, to core loads per real second.
        breedingRate = capture * burnupScale;
        lossRate = absorb * meanPa * burnupScale;
    }

    public void save(State state) {
        state.putDouble("capacity", capacity);
        state.putDouble("thorium", thorium);
        state.putDouble("protactinium", protactinium);
        state.putDouble("decaying", decaying);
        state.putDouble("uranium", uranium);
    }

    /** Restores what was saved; absent keys keep their present values. */
    public void load(State state) {
        // The rates are not saved; they keep their values until the next advance.
        if (state.contains("capacity")) capacity = state.getDouble("capacity");
        if (state.contains("thorium")) thorium = state.getDouble("thorium");
        if (state.contains("protactinium")) protactinium = state.getDouble("protactinium");
        if (state.contains("decaying")) decaying = state.getDouble("decaying");
        if (state.contains("uranium")) uranium = state.getDouble("uranium");
    }
}
