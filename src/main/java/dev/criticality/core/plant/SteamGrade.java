package dev.criticality.core.plant;

import dev.criticality.core.Units;
import dev.criticality.core.thermo.Water;

/**
 * The three grades of steam the plant carries, each a state at the turbine stop valve: dry
 * saturated steam from a low-pressure boiler, dry saturated steam at water-reactor secondary
 * pressure, and superheated steam from a once-through generator.
 */
public enum SteamGrade {
    /** The combustion boiler's steam: saturated at 140 kPa. */
    LOW_PRESSURE(140e3, Double.NaN),
    /** Saturated at 7 MPa, as a PWR's steam generators or a boiling-water vessel make it. */
    HIGH_PRESSURE(7.0e6, Double.NaN),
    /** 16 MPa and 540 °C. */
    SUPERHEATED(16.0e6, Units.fromCelsius(540));

    /** Stop-valve pressure, Pa. */
    final double pressure;
    /** Stop-valve temperature, K (the saturation temperature for the saturated grades). */
    final double temperature;
    private final double enthalpy;
    private final double entropy;

    SteamGrade(double pressure, double temperature) {
        this.pressure = pressure;
        // NaN marks a saturated grade: its temperature is the saturation temperature at the
        // grade's pressure.
        this.temperature = Double.isNaN(temperature) ? Water.saturationTemperature(pressure) : temperature;
        // Enthalpy and entropy are fixed once per grade. work() expands from this entropy at
        // constant entropy.
        this.enthalpy = Water.steamEnthalpy(pressure, this.temperature);
        this.entropy = Water.steamEntropy(pressure, this.temperature);
    }

    /** Specific enthalpy at the stop valve, J/kg. */
    public double enthalpy() {
        return enthalpy;
    }

    /**
     * The work a kilogram does expanding without loss from the stop valve down to the back
     * pressure (Pa), J/kg; none at or above the grade's own pressure.
     */
    public double work(double backPressure) {
        // Steam cannot expand into a back pressure at or above its own. The max below keeps the
        // work from going negative.
        if (backPressure >= pressure) return 0;
        return Math.max(0, enthalpy - Water.isentropicEnthalpy(entropy, backPressure));
    }
}
