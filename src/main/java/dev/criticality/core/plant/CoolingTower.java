package dev.criticality.core.plant;

import dev.criticality.core.Units;
import dev.criticality.core.thermo.Water;

/**
 * A crossflow cooling tower. The draught of its stack draws air through the fill, where the warm
 * loop water gives up heat to it: wet, by evaporating into the air, as long as there is makeup
 * water to replace what evaporates; dry, by warming the air alone, when there is none.
 *
 * <p>Each kilogram of air can take the difference between the enthalpy of air saturated at the
 * warm water's temperature and that of the ambient air; the water it takes up is the difference
 * in their humidities. Ambient air is taken at 50 % relative humidity.
 */
public final class CoolingTower {
    /** Air drawn through one block of fill at the reference draught, kg/s (about 2.5 m/s across a 1 m² face). */
    private static final double AIR_PER_FILL = 3.0;

    /** Stack height at which the draught is the reference one, m. */
    private static final double REFERENCE_HEIGHT = 10;

    /** Temperature the warm loop water comes back at. */
    private static final double WARM_WATER = Units.fromCelsius(40);

    private static final double HUMIDITY = 0.5;
    private static final double ATMOSPHERE = 101_325;
    private static final double AIR_HEAT_CAPACITY = 1006;
    private static final double VAPOUR_HEAT_CAPACITY = 1860;
    /** Heat of evaporation at 0 °C, J/kg, the zero of moist-air enthalpy. */
    private static final double LATENT_AT_ZERO = 2.501e6;

    private double rejected;
    private double evaporated;

    /** Natural draught relative to the reference height: the stack drives air as the root of its height. */
    public static double draught(int height) {
        // Example: a 40-block stack gives a draught of 2, and twice the air of the reference
        // height.
        return Math.sqrt(Math.max(0, height) / REFERENCE_HEIGHT);
    }

    /** Heat the tower rejects running wet, W. */
    public static double wetCapacity(int fill, int height, double ambient) {
        // The makeup limit is left out, so this is the upper bound that step() reaches with enough
        // makeup.
        return air(fill, height) * Math.max(0, enthalpy(WARM_WATER, 1.0) - enthalpy(ambient, HUMIDITY));
    }

    /** One step with {@code heat} J of warm water offered and {@code makeupKg} of makeup water at hand. */
    public void step(double heat, int fill, int height, double ambient, double makeupKg, double dt) {
        double air = air(fill, height) * dt;
        double wetHeat = enthalpy(WARM_WATER, 1.0) - enthalpy(ambient, HUMIDITY);
        double wetWater = humidity(WARM_WATER, 1.0) - humidity(ambient, HUMIDITY);
        double dryHeat = AIR_HEAT_CAPACITY * Math.max(0, WARM_WATER - ambient);
        heat = Math.max(0, heat);
        // The tower runs wet only if there is makeup to evaporate and a kilogram of air takes more
        // heat wet than dry.
        if (makeupKg > 0 && wetWater > 0 && wetHeat > dryHeat) {
            // As much air as the makeup can wet runs wet; the rest of the air only warms.
            double wetAir = Math.min(air, makeupKg / wetWater);
            // The rejected heat never exceeds the heat offered.
            rejected = Math.min(heat, wetAir * wetHeat + (air - wetAir) * dryHeat);
            // Wet air's heat is counted first, so evaporation follows only the wet share of the
            // heat actually rejected.
            evaporated = Math.min(rejected, wetAir * wetHeat) / wetHeat * wetWater;
        } else {
            // With ambient at or above the warm water, dryHeat is 0 and nothing is rejected.
            rejected = Math.min(heat, air * dryHeat);
            evaporated = 0;
        }
    }

    /** Heat rejected in the last step, J. */
    public double rejected() {
        return rejected;
    }

    /** Water evaporated in the last step, kg. */
    public double evaporated() {
        return evaporated;
    }

    private static double air(int fill, int height) {
        return Math.max(0, fill) * AIR_PER_FILL * draught(height);
    }

    /** Water carried per kilogram of dry air at a temperature (K) and relative humidity. */
    private static double humidity(double temperature, double relative) {
        double vapour = relative * Water.saturationPressure(temperature);
        // 0.622 is the ratio of the molar masses of water and dry air.
        return 0.622 * vapour / (ATMOSPHERE - vapour);
    }

    /** Enthalpy of moist air per kilogram of dry air, J/kg, from 0 °C. */
    private static double enthalpy(double temperature, double relative) {
        double celsius = Units.toCelsius(temperature);
        return AIR_HEAT_CAPACITY * celsius
                + humidity(temperature, relative) * (LATENT_AT_ZERO + VAPOUR_HEAT_CAPACITY * celsius);
    }
}
