/*
 * Turns physical quantities into display strings with units, using Locale.ROOT in every format
 * call so the decimal separator does not follow the player's locale. Energy, energy rate, heat and
 * watt-or-larger power go through a shared scaler that picks an SI prefix by repeated division by
 * 1000, while dose, sub-watt power and pressure choose their unit from fixed magnitude thresholds.
 */
package dev.criticality.util;

import dev.criticality.core.Units;

import java.util.Locale;

/** Display formatting. */
public final class Format {
    private Format() {}

    /**
     * Indexed by how many times the scaler divided by 1000; values past the tera range stay on "T"
     * with a larger number.
     */
    private static final String[] PREFIXES = {"", "k", "M", "G", "T"};

    public static String energy(double fe) {
        return scaled(fe, "FE");
    }

    public static String energyRate(double fePerTick) {
        return scaled(fePerTick, "FE/t");
    }

    /** A power value; sub-watt values are shown in mW or \u00b5W instead of scaling down to "0 W". */
    public static String power(double watts) {
        double magnitude = Math.abs(watts);
        // Zero is excluded here so it falls through to the scaler and reads "0 W"; for example
        // 0.0042 W becomes "4.20 mW".
        if (magnitude > 0 && magnitude < 1) {
            if (magnitude >= 1e-3) return String.format(Locale.ROOT, "%.2f mW", watts * 1e3);
            return String.format(Locale.ROOT, "%.2f \u00b5W", watts * 1e6);
        }
        return scaled(watts, "W");
    }

    public static String doseRate(double sievertsPerHour) {
        return dose(sievertsPerHour) + "/h";
    }

    /** A radiological dose at whatever scale reads best: microsieverts up to sieverts. */
    public static String dose(double sieverts) {
        double magnitude = Math.abs(sieverts);
        // For example 0.0005 Sv becomes "500.00 µSv", and 0.25 Sv becomes "250.0 mSv".
        if (magnitude < 1e-3) return String.format(Locale.ROOT, "%.2f \u00b5Sv", sieverts * 1e6);
        if (magnitude < 1) return String.format(Locale.ROOT, "%.1f mSv", sieverts * 1e3);
        return String.format(Locale.ROOT, "%.2f Sv", sieverts);
    }

    /** Irradiance in W/m\u00b2. */
    public static String irradiance(double wattsPerSquareMetre) {
        return String.format(Locale.ROOT, "%,.0f W/m\u00b2", wattsPerSquareMetre);
    }

    /** A fluid rate; rates below 10 mB/t get an extra decimal. */
    public static String flow(double mbPerTick) {
        return String.format(Locale.ROOT, mbPerTick < 10 ? "%.1f mB/t" : "%.0f mB/t", mbPerTick);
    }

    public static String heat(double joules) {
        return scaled(joules, "J");
    }

    public static String millibuckets(long mb) {
        return String.format(Locale.ROOT, "%,d mB", mb);
    }

    public static String celsius(double kelvin) {
        return String.format(Locale.ROOT, "%.0f \u00b0C", Units.toCelsius(kelvin));
    }

    public static String pressure(double pascal) {
        // For example 101325 Pa is at least 1e5, so it shows as "1.01 bar".
        if (pascal < 1e5) return String.format(Locale.ROOT, "%.0f kPa", pascal / 1e3);
        if (pascal < 1e7) return String.format(Locale.ROOT, "%.2f bar", pascal / 1e5);
        return String.format(Locale.ROOT, "%.2f MPa", pascal / 1e6);
    }

    public static String percent(double fraction) {
        return String.format(Locale.ROOT, "%.0f%%", fraction * 100);
    }

    public static String rpm(double rpm) {
        return String.format(Locale.ROOT, "%.0f rpm", rpm);
    }

    private static String scaled(double value, String unit) {
        double magnitude = Math.abs(value);
        int place = 0;
        // For example 1,234,567 FE divides twice, leaving 1.234567 at place 2, which prints as
        // "1.23 MFE".
        while (magnitude >= 1000 && place < PREFIXES.length - 1) {
            magnitude /= 1000;
            place++;
        }
        // The loop works on the absolute value, so the sign is restored here.
        double shown = Math.copySign(magnitude, value);
        String number;
        if (place == 0) {
            number = String.format(Locale.ROOT, "%.0f", shown);
        } else if (magnitude >= 100) {
            number = String.format(Locale.ROOT, "%.0f", shown);
        } else if (magnitude >= 10) {
            number = String.format(Locale.ROOT, "%.1f", shown);
        } else {
            number = String.format(Locale.ROOT, "%.2f", shown);
        }
        return number + " " + PREFIXES[place] + unit;
    }
}
