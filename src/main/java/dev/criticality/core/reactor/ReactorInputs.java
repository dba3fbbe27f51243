package dev.criticality.core.reactor;

/**
 * What the world hands the core for one tick: the loop it is attached to, the operator's demands
 * and the time scales. A fresh instance is a usable loop on its own: an unlimited heat sink at the
 * inlet temperature, with the pumps running.
 */
public final class ReactorInputs {

    /** Temperature of the surroundings, K. */
    public double ambientTemperature = 293.15;

    /** Temperature of the coolant the loop returns to the core, K. */
    public double inletTemperature = 293.15;

    /** The most heat the loop can take this tick, J. */
    public double heatSinkCapacity = Double.POSITIVE_INFINITY;

    /** Pump speed asked for, as a fraction of full flow. */
    public double pumpDemand = 1.0;

    /** Whether the protective trips act. A manual scram always does. */
    public boolean tripsEnabled = true;

    /** A manual scram this tick. */
    public boolean scram;

    /** Boron the chemical control is bringing the coolant to, ppm. */
    public double boronTarget;

    /** How many times faster than real xenon and samarium run. */
    public double poisonTimeScale = 60.0;

    /** How many times faster than real decay heat fades. */
    public double decayTimeScale = 10.0;

    /** How many times faster than the design's fuel life the fuel burns. */
    public double burnupTimeScale = 1.0;

    /** Reactivity the loop's blanket adds. */
    public double blanketReactivity;

    /** Heat put into the coolant from outside (heaters less losses), W; may be negative. */
    public double coolantHeating;
}
