package dev.criticality.core;

/** Small numeric helpers for the core, which uses no game classes. */
public final class MathUtil {
    private MathUtil() {}

    public static double clamp(double value, double min, double max) {
        // The min test comes first, so with min > max a value below min gives min and any other
        // value gives max.
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** {@code a} at {@code t = 0}, {@code b} at {@code t = 1}. */
    public static double lerp(double t, double a, double b) {
        // A t outside 0..1 extrapolates: t = 2, a = 0, b = 10 gives 20.
        return a + t * (b - a);
    }

    /** Steps {@code current} towards {@code target} by at most {@code maxStep}. */
    public static double moveTowards(double current, double target, double maxStep) {
        if (current < target) return Math.min(current + maxStep, target);
        // Never overshoots the target. When current equals target, target is returned.
        return Math.max(current - maxStep, target);
    }
}
