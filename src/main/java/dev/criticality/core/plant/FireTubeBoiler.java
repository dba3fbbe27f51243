package dev.criticality.core.plant;

import dev.criticality.core.thermo.Water;

/**
 * A fire-tube boiler taken as one body: its shell and the water in it share a temperature. The
 * fire warms them to the boiling point at the working pressure, then boils the water off; with
 * no water, or no room for the steam, the heat goes on raising the temperature until the safety
 * valve lifts.
 */
public final class FireTubeBoiler {
    /** Specific heat of the water, J/(kg K). */
    private static final double WATER_HEAT_CAPACITY = 4.19e3;

    /** Temperature of the fire's gases, K; the shell takes less of its heat as it nears them. */
    private static final double FLAME = 1300;

    private final double shellCapacity;
    private final double lossConductance;
    private final double boilingPoint;
    private final double latent;
    private double temperature;

    /**
     * @param shellCapacity heat capacity of the empty shell, J/K
     * @param lossConductance standing loss to the surroundings, W/K
     * @param pressure working pressure, Pa
     * @param temperature starting temperature, K
     */
    public FireTubeBoiler(double shellCapacity, double lossConductance, double pressure, double temperature) {
        this.shellCapacity = shellCapacity;
        this.lossConductance = lossConductance;
        this.boilingPoint = Water.saturationTemperature(pressure);
        // The latent heat is fixed once, since the working pressure never changes.
        this.latent = Water.latentHeat(boilingPoint);
        this.temperature = temperature;
    }

    /**
     * One step with {@code heat} W of fire under {@code waterKg} of water and room for
     * {@code roomKg} of steam; returns the kilograms boiled.
     */
    public double step(double heat, double waterKg, double roomKg, double ambient, double dt) {
        double water = Math.max(0, waterKg);
        // The water adds to the heat capacity, so an empty boiler heats faster.
        double capacity = shellCapacity + water * WATER_HEAT_CAPACITY;
        // Below the boiling point the full fire is taken. Above it the share falls linearly to 0
        // at FLAME: with the boiling point at 400 K and the shell at 850 K, half.
        double taken = heat * Math.min(1, Math.max(0, (FLAME - temperature) / (FLAME - boilingPoint)));
        // Energy goes negative when losses exceed the fire. That skips warming and boiling and
        // cools the shell in the last line.
        double energy = (taken - lossConductance * (temperature - ambient)) * dt;

        double boiled = 0;
        if (energy > 0 && temperature < boilingPoint) {
            // Warming stops at the boiling point. Heat beyond that goes to boiling.
            double warm = Math.min(energy, capacity * (boilingPoint - temperature));
            temperature += warm / capacity;
            energy -= warm;
        }
        if (energy > 0 && temperature >= boilingPoint) {
            // Boiling is limited by the water present and by steam room, and happens at constant
            // temperature.
            boiled = Math.min(energy / latent, Math.min(water, Math.max(0, roomKg)));
            energy -= boiled * latent;
        }
        // The remainder, such as heat with no water or no room, or a net loss, changes the
        // temperature, even above the boiling point.
        temperature += energy / capacity;
        return boiled;
    }

    /**
     * The safety valve: above the boiling point by more than {@code margin} K, steam is let go
     * from the water left until the temperature is back at the set point. Returns the kilograms.
     */
    public double vent(double waterKgLeft, double margin) {
        double water = Math.max(0, waterKgLeft);
        double excess = temperature - (boilingPoint + margin);
        if (excess <= 0 || water <= 0) return 0;
        double capacity = shellCapacity + water * WATER_HEAT_CAPACITY;
        // With enough water the temperature drops exactly to boilingPoint + margin. Otherwise the
        // water runs out first.
        double vented = Math.min(water, capacity * excess / latent);
        temperature -= vented * latent / capacity;
        return vented;
    }

    public double temperature() {
        return temperature;
    }

    public void setTemperature(double kelvin) {
        temperature = kelvin;
    }

    /** Boiling point at the working pressure, K. */
    public double boilingPoint() {
        return boilingPoint;
    }
}
