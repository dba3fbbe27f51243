package dev.criticality.core.plant;

import dev.criticality.core.MathUtil;

/**
 * A steam turbine-generator set: blade rings pass the steam, generator coils turn shaft power into
 * electricity, and a governor works the stop valve to hold the rotor at its rated 1800 rpm.
 *
 * <p>Steam does {@link #INTERNAL_EFFICIENCY} of its ideal expansion work on the blades. The rotor
 * gathers that power as kinetic energy until it nears synchronous speed; the generator is excited
 * from {@link #EXCITATION} of rated speed and takes up its load as the rotor comes up to speed, so
 * a set short of steam settles below rated speed, carrying what the steam gives. Past
 * {@link #TRIP_SPEED} the trip shuts the valve and opens the breaker until the rotor has run back
 * down to the excitation speed.
 */
public final class SteamTurbine {
    /** Rated (synchronous) speed, rad/s: 1800 rpm. */
    private static final double RATED_SPEED = 1800 * Math.PI / 30;

    /** Overspeed trip, rad/s: 1980 rpm, ten per cent over rated. */
    private static final double TRIP_SPEED = 1.1 * RATED_SPEED;

    /** Share of rated speed from which the generator is excited. */
    private static final double EXCITATION = 0.85;

    /** Steam one ring of blades passes with the valve wide open, kg/s. */
    private static final double FLOW_PER_BLADE = 0.5;

    /** Electrical rating of one generator coil, W. */
    private static final double POWER_PER_COIL = 500e3;

    /** Moments of inertia of a shaft, blade ring and coil block, kg m². */
    private static final double SHAFT_INERTIA = 20;
    private static final double BLADE_INERTIA = 60;
    private static final double COIL_INERTIA = 40;

    /** Bearing friction and windage of one rotor block at rated speed, W; it goes with speed squared. */
    private static final double LOSS_PER_BLOCK = 2e3;

    /** Share of the ideal expansion work the blading recovers. */
    private static final double INTERNAL_EFFICIENCY = 0.85;

    private static final double GENERATOR_EFFICIENCY = 0.98;

    /** Valve opening per unit of speed error (share of rated), on top of what the load needs. */
    private static final double GOVERNOR_GAIN = 20;

    /** Valve stroke rates, per second. */
    private static final double VALVE_OPENING = 0.5;
    private static final double VALVE_CLOSING = 2.0;

    private double maxFlow;
    private double capacity;
    private double inertia = SHAFT_INERTIA;
    private double ratedLoss;

    private double speed;
    private double valve;
    private boolean tripped;
    private double flow;
    private double electrical;
    private double extracted;

    /** Sizes the set from its rotor: the shaft blocks, the blade rings and the generator coils. */
    public void configure(int shaftLength, int blades, int coils) {
        maxFlow = Math.max(0, blades) * FLOW_PER_BLADE;
        capacity = Math.max(0, coils) * POWER_PER_COIL;
        // Floors of 1 keep the speed update from dividing by zero and leave an empty rotor with
        // some loss.
        inertia = Math.max(1, shaftLength * SHAFT_INERTIA + blades * BLADE_INERTIA + coils * COIL_INERTIA);
        ratedLoss = Math.max(1, shaftLength + blades + coils) * LOSS_PER_BLOCK;
    }

    /** Steam the blades pass with the valve wide open, kg/s. */
    public double maxSteamFlow() {
        return maxFlow;
    }

    /** The generator's electrical rating, W. */
    public double generatorCapacity() {
        return capacity;
    }

    /**
     * One step: up to {@code availableKg} of steam, each kilogram able to do {@code workPerKg} J
     * expanding to the back pressure, against an electrical load of {@code load} (share of the
     * generator's rating the output can go to). Returns the kilograms that passed.
     */
    public double step(double availableKg, double workPerKg, double load, double dt) {
        extracted = Math.max(0, workPerKg) * INTERNAL_EFFICIENCY;
        // Dividing by the generator efficiency turns the electrical demand into the shaft power
        // needed.
        double demand = MathUtil.clamp(load, 0, 1) * capacity / GENERATOR_EFFICIENCY;
        double full = maxFlow * extracted;

        double target = 0;
        if (!tripped && full > 0) {
            // What the load and the losses need at rated speed, trimmed by the speed error.
            target = MathUtil.clamp((demand + ratedLoss) / full
                    + GOVERNOR_GAIN * (RATED_SPEED - speed) / RATED_SPEED, 0, 1);
        }
        // The valve opens at 0.5 per second and closes at 2 per second. A trip shuts it at once.
        valve = tripped ? 0 : MathUtil.moveTowards(valve,
                target, (target > valve ? VALVE_OPENING : VALVE_CLOSING) * dt);

        // No steam passes when it does no work, and never more than is on offer. dt must be
        // positive for the flow below.
        double passed = extracted > 0 ? Math.min(valve * maxFlow * dt, Math.max(0, availableKg)) : 0;
        flow = passed / dt;

        // The generator draws nothing below 85% of rated speed and the full demand at rated speed,
        // linearly between: at 92.5% it draws half.
        double drawn = tripped ? 0 : demand * MathUtil.clamp(
                (speed / RATED_SPEED - EXCITATION) / (1 - EXCITATION), 0, 1);
        electrical = drawn * GENERATOR_EFFICIENCY;
        // Friction and windage go with speed squared: the rated loss at 1800 rpm, a quarter of it
        // at 900 rpm.
        double losses = ratedLoss * (speed / RATED_SPEED) * (speed / RATED_SPEED);

        // This is an energy balance on the rotor's kinetic energy. If the energy goes negative the
        // rotor stops at 0 rather than taking the square root of a negative.
        double energy = 0.5 * inertia * speed * speed + (flow * extracted - drawn - losses) * dt;
        speed = energy > 0 ? Math.sqrt(2 * energy / inertia) : 0;

        // The trip latches until the rotor falls below the excitation speed of 1530 rpm. Between
        // that and 1980 rpm it stays as it is.
        if (speed > TRIP_SPEED) {
            tripped = true;
        } else if (tripped && speed < EXCITATION * RATED_SPEED) {
            tripped = false;
        }
        return passed;
    }

    /** Electrical output over the last step, W. */
    public double electricalPower() {
        return electrical;
    }

    /** Work the blading took from each kilogram in the last step, J/kg. */
    public double extractedPerKilogram() {
        return extracted;
    }

    /** Rotor speed, rad/s. */
    public double speed() {
        return speed;
    }

    public void setSpeed(double radiansPerSecond) {
        speed = Math.max(0, radiansPerSecond);
    }

    public double rpm() {
        return speed * 30 / Math.PI;
    }

    /** Stop-valve opening, 0 to 1. */
    public double valve() {
        return valve;
    }

    /** Steam flow over the last step, kg/s. */
    public double steamFlow() {
        return flow;
    }

    public boolean tripped() {
        return tripped;
    }
}
