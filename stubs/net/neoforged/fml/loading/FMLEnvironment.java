// Stand-in for NeoForge's FMLEnvironment (the host is not available here): the physical side (set by
// the launcher; a dedicated server unless started with --client) and whether this is a production run.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    /** The stand-in runs from the build tree, as a development run does. */
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
