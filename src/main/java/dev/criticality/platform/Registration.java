/*
 * Collects every registration the mod makes into one DeferredRegister per registry key, returns
 * RegEntry views over the resulting holders, and attaches all of those registers to the mod event
 * bus in one step. Every call to register or fluid must happen before handOver; afterwards
 * register throws, because a register created later would never be attached to the bus. fluid
 * builds on register to create a fluid type plus a source fluid and a flowing fluid that refer to
 * each other.
 */
package dev.criticality.platform;

import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.FluidSpec;
import dev.criticality.registry.RegEntry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The NeoForge registration core: a {@link DeferredRegister} per {@link ResourceKey}. */
public final class Registration {
    /**
     * Insertion-ordered, so handOver attaches registers in the order their registry was first
     * used. Each key maps to a register for that same key.
     */
    private static final Map<ResourceKey<?>, DeferredRegister<?>> REGISTERS = new LinkedHashMap<>();
    /**
     * Set by handOver and never cleared, so registration is closed for the rest of the run.
     */
    private static boolean handedOver;

    private Registration() {}

    @SuppressWarnings("unchecked")
    public static <R, T extends R> RegEntry<T> register(ResourceKey<? extends Registry<R>> registry,
                                                        String name, Supplier<T> factory) {
        if (handedOver) {
            throw new IllegalStateException(
                    "'" + name + "' was registered after the registers went to the event bus");
        }
        // The unchecked cast holds because the register for a key is only ever created on this
        // line, from that same key.
        DeferredRegister<R> register = (DeferredRegister<R>)
                REGISTERS.computeIfAbsent(registry, k -> DeferredRegister.create(registry, "criticality"));
        return new Entry<>(register.register(name, factory));
    }

    public static FluidEntry fluid(FluidSpec spec) {
        // Only the description, density, viscosity, temperature and light level come from the
        // spec. Source conversion, swimming, drowning, entity pushing, boating, hydration and
        // extinguishing are all switched off.
        RegEntry<FluidType> type = register(NeoForgeRegistries.Keys.FLUID_TYPES, spec.name(), () ->
                new FluidType(FluidType.Properties.create()
                        .descriptionId(spec.descriptionId())
                        .density(spec.density())
                        .viscosity(spec.viscosity())
                        .temperature(spec.temperature())
                        .lightLevel(spec.luminosity())
                        .canConvertToSource(false)
                        .canSwim(false).canDrown(false).canPushEntity(false).supportsBoating(false)
                        .canHydrate(false).canExtinguish(false)));

        // The holders sit in AtomicReferences to give the lambdas below slots they can capture
        // before the fluids are registered.
        AtomicReference<RegEntry<? extends Fluid>> source = new AtomicReference<>();
        AtomicReference<RegEntry<? extends Fluid>> flowing = new AtomicReference<>();
        // The two fluids' properties reference each other; memoize defers building
        // them until first use, after both entries have been set.
        Supplier<BaseFlowingFluid.Properties> properties = memoize(() ->
                new BaseFlowingFluid.Properties(type,
                        () -> source.get().get(),
                        () -> flowing.get().get()));

        // Both fluids build from the one shared Properties object. The source takes the spec name
        // and the flowing variant prefixes it with flowing_.
        source.set(register(Registries.FLUID, spec.name(), () -> new BaseFlowingFluid.Source(properties.get())));
        flowing.set(register(Registries.FLUID, "flowing_" + spec.name(), () -> new BaseFlowingFluid.Flowing(properties.get())));
        return new FluidEntry(spec, source.get(), flowing.get(), type);
    }

    /**
     * Caches the first non-null result. A null result is not cached, so the delegate runs again on
     * the next call.
     */
    private static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return new Supplier<T>() {
            private T value;

            @Override
            public T get() {
                if (value == null) {
                    value = delegate.get();
                }
                return value;
            }
        };
    }

    /**
     * Calling this with the mod bus is what makes each collected register create its entries
     * during the registry event.
     */
    public static void handOver(IEventBus modBus) {
        handedOver = true;
        for (DeferredRegister<?> register : REGISTERS.values()) {
            register.register(modBus);
        }
    }

    /**
     * Exposes only the value and id of a holder. get resolves through the holder, so it is usable
     * only after the registry event has filled it.
     */
    private record Entry<R, T extends R>(DeferredHolder<R, T> holder) implements RegEntry<T> {
        @Override
        public T get() {
            return holder.get();
        }

        @Override
        public ResourceLocation id() {
            return holder.getId();
        }
    }
}
