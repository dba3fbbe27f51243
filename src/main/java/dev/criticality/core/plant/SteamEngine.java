package dev.criticality.core.plant;

import dev.criticality.core.MathUtil;
import dev.criticality.core.thermo.Water;

/**
 * A non-condensing reciprocating steam engine driving a dynamo. Saturated steam is admitted at
 * its working pressure and exhausts to the atmosphere; the cylinder makes {@link #INDICATED_SHARE}
 * of the ideal expansion work. Steam pressure on the piston gives a torque (so the engine starts
 * from rest) and the steam used goes with speed. A governor works the valve to hold rated speed;
 * the dynamo is excited from {@link #EXCITATION} of rated speed and takes up the load as the
 * engine comes up to it.
 */
public final class SteamEngine {
    /** Share of rated speed from which the dynamo is excited. */
    private static final double EXCITATION = 0.85;

    /** Share of the ideal expansion work the cylinder makes. */
    private static final double INDICATED_SHARE = 0.6;

    private static final double GENERATOR_EFFICIENCY = 0.9;

    /** Torque at full admission as a share of the rated torque. */
    private static final double OVERLOAD = 1.25;

    /** Friction torque as a share of the rated torque. */
    private static final double FRICTION = 0.03;

    /** Valve opening per unit of speed error (share of rated), on top of what the load needs. */
    private static final double GOVERNOR_GAIN = 10;

    /** Valve stroke rate, per second. */
    private static final double VALVE_RATE = 1.0;

    private final double inertia;
    private final double ratedSpeed;
    private final double ratedPower;
    private final double work;
    /** Shaft torque the dynamo needs at rated output, N m. */
    private final double ratedTorque;

    private double speed;
    private double valve;
    private double electrical;

    /**
     * @param inertia moment of inertia of the flywheel and crank, kg m²
     * @param ratedSpeed rad/s
     * @param ratedPower electrical rating, W
     * @param admissionPressure working steam pressure, Pa
     */
    public SteamEngine(double inertia, double ratedSpeed, double ratedPower, double admissionPressure) {
        this.inertia = inertia;
        this.ratedSpeed = ratedSpeed;
        this.ratedPower = ratedPower;
        double t = Water.saturationTemperature(admissionPressure);
        // At or below atmospheric admission the work is 0, and step() keeps the valve shut and
        // uses no steam.
        double ideal = admissionPressure > Condenser.ATMOSPHERIC ? Water.vapourEnthalpy(t)
                - Water.isentropicEnthalpy(Water.vapourEntropy(t), Condenser.ATMOSPHERIC) : 0;
        this.work = INDICATED_SHARE * Math.max(0, ideal);
        // Example: 100 kW at 100 rad/s needs 100000 / 0.9 / 100, about 1111 N m.
        this.ratedTorque = ratedPower / GENERATOR_EFFICIENCY / ratedSpeed;
    }

    /**
     * One step with {@code steamKg} at hand; {@code loadAccepts} is whether the output has
     * somewhere to go. Returns the kilograms of steam used.
     */
    public double step(double steamKg, boolean loadAccepts, double dt) {
        // There is no load below 85 % of rated speed, then a linear rise to full at rated: at 92.5
        // % the dynamo takes half.
        double excitation = MathUtil.clamp((speed / ratedSpeed - EXCITATION) / (1 - EXCITATION), 0, 1);
        double drawn = loadAccepts ? ratedPower / GENERATOR_EFFICIENCY * excitation : 0;

        // The feed-forward covers rated load plus friction. At full load the valve opens to 1.03 /
        // 1.25, about 0.82.
        double needed = (loadAccepts ? ratedTorque : 0) + FRICTION * ratedTorque;
        double target = work > 0 ? MathUtil.clamp(needed / (OVERLOAD * ratedTorque)
                + GOVERNOR_GAIN * (ratedSpeed - speed) / ratedSpeed, 0, 1) : 0;
        // The valve moves at most 1 per second, so a full stroke takes a second.
        valve = MathUtil.moveTowards(valve, target, VALVE_RATE * dt);

        double torque = valve * OVERLOAD * ratedTorque;
        // Steam goes with shaft power. At rest the engine still has torque but uses no steam,
        // which lets it start.
        double used = work > 0 ? torque * speed / work * dt : 0;
        if (used > steamKg) {
            // Short of steam: the cylinder fills only as far as the steam there is.
            torque = steamKg > 0 && used > 0 ? torque * steamKg / used : 0;
            used = Math.max(0, steamKg);
        }
        // With no steam the torque is zero, whatever the valve.
        if (steamKg <= 0) torque = 0;

        double load = speed > 0 ? drawn / speed : 0;
        // Friction acts only while turning and speed is floored at 0, so a stopped engine never
        // runs backwards.
        double friction = speed > 0 ? FRICTION * ratedTorque : 0;
        speed = Math.max(0, speed + (torque - load - friction) / inertia * dt);
        electrical = drawn * GENERATOR_EFFICIENCY;
        return used;
    }

    /** Electrical output over the last step, W. */
    public double electricalPower() {
        return electrical;
    }

    /** Crankshaft speed, rad/s. */
    public double speed() {
        return speed;
    }

    public void setSpeed(double radiansPerSecond) {
        speed = Math.max(0, radiansPerSecond);
    }

    public double rpm() {
        // 30 / π converts rad/s to rpm: 100 rad/s is about 955 rpm.
        return speed * 30 / Math.PI;
    }

    public double ratedSpeed() {
        return ratedSpeed;
    }

    /** Admission valve opening, 0 to 1. */
    public double valve() {
        return valve;
    }
}
