package dev.criticality.core.plant;

import dev.criticality.core.thermo.Water;

/**
 * A turbine's surface condenser. Exhaust steam condenses on tubes carrying cooling water at the
 * ambient temperature; the shell settles at the pressure whose boiling point drives the exhaust's
 * heat through the tubes. The air ejectors draw the shell down from atmospheric; steam the tubes,
 * the cooling water or the hotwell cannot take builds up, and past atmospheric it is vented.
 */
public final class Condenser {
    /** Atmospheric pressure, Pa, which the shell relief holds the pressure to. */
    static final double ATMOSPHERIC = 101_325;

    /** Heat a kilogram of open cooling water carries off, J/kg: about the latent heat of boiling water. */
    private static final double OPEN_WATER_HEAT = 2.4e6;

    /** Conductance of one block of condenser tubes, W/K. */
    private static final double CONDUCTANCE_PER_TUBE = 30e3;

    /** Shell steam space per block of tubes, m³. */
    private static final double VOLUME_PER_TUBE = 1.0;

    /** Time constant of the air ejectors, s. */
    private static final double EJECTOR_TIME = 5.0;

    /** Gas constant of steam, J/(kg K). */
    private static final double STEAM_GAS_CONSTANT = 461.526;

    /** Partial pressure of air and other gases the ejectors have still to remove, Pa. */
    private double air = ATMOSPHERIC;
    /** Steam standing in the shell, kg. */
    private double held;
    private double pressure = ATMOSPHERIC;

    private double coolingHeat;
    private double coolingUsed;
    private double condensed;
    private double vented;

    /** Shell pressure, Pa: the turbine's back pressure. */
    public double pressure() {
        return pressure;
    }

    /** Restores a saved shell pressure, taken as gas for the ejectors to draw off. */
    public void setPressure(double pascals) {
        air = Math.max(0, pascals);
        held = 0;
        pressure = air;
    }

    /**
     * One step: {@code kgIn} of exhaust at {@code exhaustEnthalpy} J/kg arrives at a condenser of
     * {@code tubes} tube blocks, whose cooling water can take {@code coolingCapacity} J this step
     * and whose hotwell has room for {@code condensateRoomKg}.
     */
    public void step(double kgIn, double exhaustEnthalpy, int tubes, double coolingCapacity,
            double condensateRoomKg, double ambient, double dt) {
        // At least one block of volume is kept, so zero tubes cannot divide by zero. Their zero
        // conductance stops condensing instead.
        double volume = VOLUME_PER_TUBE * Math.max(1, tubes);
        double conductance = CONDUCTANCE_PER_TUBE * Math.max(0, tubes) * dt;
        double floor = Water.saturationPressure(ambient);
        double steam = held + Math.max(0, kgIn);
        // Condensing heat uses the liquid enthalpy at last step's pressure. It is floored at 1
        // kJ/kg so the limits below never divide by zero or a negative.
        double perKg = Math.max(1e3, exhaustEnthalpy - Water.liquidEnthalpy(Water.saturationTemperature(pressure)));
        // Condensing is capped both by the heat the cooling water can take and by hotwell room.
        double limit = Math.min(Math.max(0, coolingCapacity) / perKg, Math.max(0, condensateRoomKg));

        // Implicit in the steam left behind: what stays sets the pressure, whose boiling point
        // drives the heat into the tubes. More steam left means more condensed, so bisect.
        double lo = 0;
        double hi = steam;
        // 40 halvings narrow the interval by 2^40, about 10^12 of the steam.
        for (int i = 0; i < 40 && conductance > 0 && limit > 0; i++) {
            double mid = 0.5 * (lo + hi);
            double taken = Math.min(limit, conductance
                    * Math.max(0, Water.saturationTemperature(shell(mid, volume, floor)) - ambient) / perKg);
            if (mid + taken < steam) lo = mid; else hi = mid;
        }
        // The upper bound is kept, so the steam held never falls short of the balance. With no
        // tubes or no capacity, everything stays in the shell.
        held = conductance > 0 && limit > 0 ? hi : steam;
        condensed = steam - held;
        coolingHeat = condensed * perKg;
        coolingUsed = coolingHeat / OPEN_WATER_HEAT;

        // Air falls by e per time constant: after 5 s, 101325 Pa becomes about 37275 Pa.
        air *= Math.exp(-dt / EJECTOR_TIME);
        pressure = shell(held, volume, floor);
        vented = 0;
        if (pressure > ATMOSPHERIC) {
            // The relief lets steam go until the shell is back at atmospheric.
            double room = Math.max(0, ATMOSPHERIC - air) * volume
                    / (STEAM_GAS_CONSTANT * Water.saturationTemperature(ATMOSPHERIC));
            vented = Math.max(0, held - room);
            held -= vented;
            pressure = ATMOSPHERIC;
        }
    }

    /** Shell pressure with {@code steam} kg standing in it: the steam's own plus the air's, or the cooling water's vapour pressure. */
    private double shell(double steam, double volume, double floor) {
        double p = air;
        // The steam's partial pressure, at the boiling point of the total (two passes settle it).
        for (int i = 0; i < 2; i++) {
            // The temperature is taken no lower than at the floor, the cooling water's vapour
            // pressure.
            p = air + steam * STEAM_GAS_CONSTANT * Water.saturationTemperature(Math.max(p, floor)) / volume;
        }
        return Math.max(floor, p);
    }

    /** Heat given to the cooling water in the last step, J. */
    public double coolingHeat() {
        return coolingHeat;
    }

    /** Open cooling water used up in the last step, kg. */
    public double coolingUsed() {
        return coolingUsed;
    }

    /** Condensate made in the last step, kg. */
    public double condensed() {
        return condensed;
    }

    /** Steam vented in the last step, kg. */
    public double vented() {
        return vented;
    }
}
