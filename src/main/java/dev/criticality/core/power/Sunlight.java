package dev.criticality.core.power;

/**
 * Sunlight at the ground. A clear sky passes the beam as 0.7 to the power of the air mass to the
 * 0.678 (Meinel), with the air mass from the sun's elevation (Kasten and Young), and adds a tenth
 * of the beam as diffuse light. Cloud cover blocks the beam outright and cuts the total on the
 * ground by 0.75 of the cover to the 3.4 (Kasten and Czeplak); what the cloud lets through that
 * is not beam arrives as diffuse light.
 */
public final class Sunlight {
    private Sunlight() {}

    /** Irradiance above the atmosphere, W/m². */
    private static final double SOLAR_CONSTANT = 1353;

    /** The sun's elevation, radians, at {@code timeOfDay} (the fraction of a day since noon). */
    public static double elevation(double timeOfDay) {
        // Noon (0) puts the sun overhead, 0.25 and 0.75 on the horizon, and 0.5 at -90 degrees.
        return Math.asin(Math.cos(2 * Math.PI * timeOfDay));
    }

    /** Beam irradiance on a surface facing the sun, W/m². */
    public static double directNormal(double elevation, double cloud) {
        return beam(elevation) * (1 - cover(cloud));
    }

    /** Irradiance on a level surface, beam and diffuse, W/m². */
    public static double horizontal(double elevation, double cloud) {
        if (elevation <= 0) return 0;
        double n = cover(cloud);
        // beam x sin is the beam on the level and beam x 0.1 the clear-sky diffuse. Full cloud
        // cover leaves a quarter of the total.
        return beam(elevation) * (Math.sin(elevation) + 0.1) * (1 - 0.75 * Math.pow(n, 3.4));
    }

    /** Irradiance on a surface that follows the sun: the beam plus the diffuse light, W/m². */
    public static double tracked(double elevation, double cloud) {
        if (elevation <= 0) return 0;
        double beam = directNormal(elevation, cloud);
        // The diffuse part is the level total less the beam's level share, floored at zero.
        return beam + Math.max(0, horizontal(elevation, cloud) - beam * Math.sin(elevation));
    }

    private static double beam(double elevation) {
        if (elevation <= 0) return 0;
        double degrees = Math.toDegrees(elevation);
        // Kasten and Young take the elevation in degrees. Overhead the air mass is about 1, so the
        // beam is about 1353 x 0.7 = 947 W/m².
        double airMass = 1 / (Math.sin(elevation) + 0.50572 * Math.pow(degrees + 6.07995, -1.6364));
        return SOLAR_CONSTANT * Math.pow(0.7, Math.pow(airMass, 0.678));
    }

    private static double cover(double cloud) {
        return Math.max(0, Math.min(1, cloud));
    }
}
