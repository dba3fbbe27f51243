package dev.criticality.content.fluid;

import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.material.Fluid;

/**
 * Handle to a registered process fluid: its source and flowing fluids plus its
 * fluid type.
 */
public final class FluidEntry {

    private final FluidSpec spec;
    private final RegEntry<? extends Fluid> source;
    private final RegEntry<? extends Fluid> flowing;
    private final RegEntry<?> type;

    public FluidEntry(FluidSpec spec, RegEntry<? extends Fluid> source,
            RegEntry<? extends Fluid> flowing, RegEntry<?> type) {
        this.spec = spec;
        this.source = source;
        this.flowing = flowing;
        this.type = type;
    }

    /** The still (source) fluid. */
    public Fluid get() {
        // Resolves the registry holder on each call, so it is only valid once registration has
        // run.
        return source.get();
    }

    /** The flowing fluid. */
    public Fluid flowing() {
        return flowing.get();
    }

    /**
     * Kept untyped because the fluid type class comes from the loader platform.
     */
    public RegEntry<?> type() {
        return type;
    }

    public FluidSpec spec() {
        return spec;
    }

    /** True if {@code fluid} is either this fluid's source or flowing variant. */
    public boolean is(Fluid fluid) {
        // Compares by identity against the registered instances; calling this before registration
        // completes resolves the holders early.
        return fluid == source.get() || fluid == flowing.get();
    }
}
