package dev.criticality.core;

/** Unit conversions; the core works in kelvin, the display in degrees Celsius. */
public final class Units {
    private Units() {}

    /** 0 °C in kelvin. */
    private static final double ZERO_CELSIUS = 273.15;

    public static double fromCelsius(double celsius) {
        // Converts absolute temperatures only. Temperature differences are the same in both
        // scales: 25 °C gives 298.15 K.
        return celsius + ZERO_CELSIUS;
    }

    public static double toCelsius(double kelvin) {
        return kelvin - ZERO_CELSIUS;
    }
}
