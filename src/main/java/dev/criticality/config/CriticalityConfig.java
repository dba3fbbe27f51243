/*
 * Defines every setting of the mod's common config and registers it when the class is first
 * loaded. The static block pushes four sections in turn: energy, reactors, players and radiation.
 * In each it defines commented entries, with ranges where they are numbers, and pops the section
 * before the next one starts. The three reactor time scales are wrapped in DoubleSetting, so code
 * can hold a temporary override over the file value. toFe and toJoules convert between simulated
 * joules and FE at the configured rate.
 */
package dev.criticality.config;

import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.platform.ConfigBuilder;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Every runtime knob in the mod, registered as one common config.
 */
public final class CriticalityConfig {

    public static final DoubleSupplier JOULES_PER_FE;

    /**
     * Wrapped in DoubleSetting, not left as plain suppliers, so that a hold can temporarily
     * replace the file's value and closing it restores the old one.
     */
    public static final DoubleSetting POISON_TIME_SCALE;
    public static final DoubleSetting DECAY_TIME_SCALE;
    public static final DoubleSetting BURNUP_TIME_SCALE;
    public static final BooleanSupplier REACTOR_EXPLOSIONS;

    /** Whether a first-time joiner is handed the Operator's Manual. */
    public static final BooleanSupplier MANUAL_ON_FIRST_JOIN;

    /**
     * Whether a structure projector needs a {@linkplain dev.criticality.multiblock.Blueprint
     * Blueprint} of a structure before it will show it; off, every projector knows every
     * structure.
     */
    public static final BooleanSupplier PROJECTOR_NEEDS_BLUEPRINTS;

    /**
     * Whether players take up a dose near radioactive things at all.
     *
     * <p>{@link #DOSE_SCALE} multiplies every dose.
     */
    public static final BooleanSupplier RADIATION;
    public static final DoubleSupplier DOSE_SCALE;

    static {
        // Every push must be matched by a pop before the next section is pushed, so that each key
        // is defined under its own section name.
        ConfigBuilder builder = new ConfigBuilder();

        builder.push("energy");
        JOULES_PER_FE = builder.comment(
                "Joules of simulated electrical energy in one FE. The physics runs in real units;",
                "this is the exchange rate. 50 makes a 1 MW generator produce 1000 FE/t.")
            .defineInRange("joulesPerFe", 50D, 1.0D, 1.0E6D);
        builder.pop();

        builder.push("reactors");
        // Taking the defaults from a freshly built ReactorInputs keeps the config's defaults equal
        // to the simulation's own.
        ReactorInputs defaults = new ReactorInputs();
        POISON_TIME_SCALE = new DoubleSetting(builder.comment(
                "Xenon and samarium run this many times faster than in reality.",
                "At 60 the post-shutdown iodine pit lasts about ten minutes instead of ten hours.")
            .defineInRange("poisonTimeScale", defaults.poisonTimeScale, 1.0D, 3600.0D));
        DECAY_TIME_SCALE = new DoubleSetting(builder.comment(
                "Decay heat fades this many times faster than in reality.")
            .defineInRange("decayTimeScale", defaults.decayTimeScale, 1.0D, 3600.0D));
        BURNUP_TIME_SCALE = new DoubleSetting(builder.comment(
                "Fuel burns up this many times faster than the designs specify.")
            .defineInRange("burnupTimeScale", defaults.burnupTimeScale, 0.01D, 100.0D));
        REACTOR_EXPLOSIONS = builder.comment(
                "Whether destroyed reactors damage the world: the crater, the fallout,",
                "the hydrogen bursts. The alarm, the flash and the cloud play either way.")
            .define("explosions", true);
        builder.pop();

        builder.push("players");
        MANUAL_ON_FIRST_JOIN = builder.comment(
                "Whether a player joining a world for the first time is handed the",
                "Operator's Manual.")
            .define("manualOnFirstJoin", true);
        PROJECTOR_NEEDS_BLUEPRINTS = builder.comment(
                "Whether a structure projector can only show the structures whose",
                "Blueprint has been crafted and loaded into it. Off, every projector knows every structure.")
            .define("projectorNeedsBlueprints", true);
        builder.pop();

        builder.push("radiation");
        RADIATION = builder.comment(
                "Whether players take up a dose near radioactive things: corium, irradiated ground,",
                "waste, running reactors, spent fuel in their pockets. Off, a Geiger counter still reads.")
            .define("enabled", true);
        DOSE_SCALE = builder.comment("""
                Every dose is multiplied by this. 0.5 halves the danger, 2 doubles it.""")
            .defineInRange("doseScale", 1.0D, 0.0D, 100.0D);
        builder.pop();

        // Registration comes last, once every entry in every section has been defined.
        builder.register(ConfigType.COMMON);
    }

    private CriticalityConfig() {
    }

    /**
     * The body is empty on purpose: calling it makes the JVM initialize the class, which runs the
     * static block above and registers the config.
     */
    public static void bootstrap() {
    }

    /** Convert a simulated energy to FE, rounding down. */
    public static long toFe(double joules) {
        // At the default 50 J per FE, one tick of a 1 MW generator is 1,000,000 W × 0.05 s =
        // 50,000 J, which is 1000 FE. Flooring drops any fraction, so 149 J gives 2 FE.
        return (long) Math.floor(joules / JOULES_PER_FE.getAsDouble());
    }

    public static double toJoules(long fe) {
        // No rounding is needed here, so a round trip can lose energy: 149 J becomes 2 FE, which
        // comes back as 100 J.
        return fe * JOULES_PER_FE.getAsDouble();
    }
}
