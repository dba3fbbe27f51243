// Stand-in for Minecraft's Mth (the host is not available here): small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float sin(float x) {
        // Exact here, while Minecraft's Mth.sin reads a lookup table and gives slightly different
        // values.
        return (float) Math.sin(x);
    }

    public static int floor(double x) {
        return (int) Math.floor(x);
    }

    public static int ceil(double x) {
        return (int) Math.ceil(x);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
