// Stand-in for NeoForge's ModLoadingContext (the host is not available here): the mod being
// constructed right now.
package net.neoforged.fml;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        if (active == null) throw new IllegalStateException("No mod is being loaded");
        return active;
    }

    /** Set by the launcher around the mod's construction. */
    public void setActiveContainer(ModContainer container) {
        this.active = container;
    }
}
