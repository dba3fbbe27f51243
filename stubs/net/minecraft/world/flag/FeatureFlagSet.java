// Stand-in for Minecraft's FeatureFlagSet (the host is not available here): the stand-in has no experimental
// features, so every set is the same empty one.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
