package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.reactor.SodiumFastReactor;
import dev.criticality.core.neutronics.DecayHeat;
import dev.criticality.core.neutronics.FissionPoisons;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.core.reactor.ThoriumBlanket;
import dev.criticality.core.state.MapState;
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.HeatSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The config's time scales, checked end to end: the scales held in the config are the ones a
 * formed reactor's core and blanket step with.
 */
public final class ConfigTests {

    /** Where the SFR's blueprint is built, relative to the test's origin. */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    /**
     * Ticks run after the scram so the core settles before the tick under the held scales.
     */
    private static final int SCRAM_TICKS = 10;

    /**
     * Time scales held for one tick, strong enough that the step they give differs clearly from
     * the step the defaults give.
     */
    private static final double POISON = 600.0;
    /**
     * The decay scale sits between the poison and burnup scales; each only needs to move its
     * quantity by a clearly measurable amount in one tick.
     */
    private static final double DECAY = 200.0;
    private static final double BURNUP = 10.0;

    private ConfigTests() {}

    /** The formed SFR's controller. */
    private static ReactorControllerBlockEntity controller(GameTestHelper test) {
        BlockEntity found = test.getBlockEntity(CORNER.offset(SodiumFastReactor.BLUEPRINT.controller()));
        if (found instanceof ReactorControllerBlockEntity reactor) return reactor;
        throw new GameTestAssertException("no SFR controller");
    }

    /** The reactor's core, which must exist. */
    private static ReactorCore core(ReactorControllerBlockEntity reactor) {
        var core = reactor.core();
        if (core == null) throw new GameTestAssertException("the SFR has no core");
        return core;
    }

    /**
     * Sums how far the core's values are from the step at the held scales, and how far that step
     * is from the step at the defaults.
     */
    private static final class Match {

        private final String what;
        private double off;
        private double gap;

        Match(String what) {
            this.what = what;
        }

        /** One quantity's values now, its step at the held scale, and its step at the default. */
        void add(double[] now, double[] held, double[] unheld) {
            // The three arrays must be the same length; a shorter held or unheld array throws, and
            // a longer one has its extra entries ignored.
            for (int i = 0; i < now.length; i++) {
                off += Math.abs(now[i] - held[i]);
                gap += Math.abs(held[i] - unheld[i]);
            }
        }

        /** The miss as a share of the gap between the held and default steps; NaN without a gap. */
        double share() {
            // With no gap, the held and default steps agree and the share has no meaning, so NaN
            // is returned instead of dividing by zero.
            return gap > 0 ? off / gap : Double.NaN;
        }

        void check(GameTestHelper test) {
            // A zero gap means the test could not tell the scales apart, so it fails here before
            // the closeness check can pass vacuously.
            test.assertTrue(gap > 0,
                    "one tick cannot tell the held " + what + " scale from the default");
            // Only rounding may separate the core from the step at the held scale.
            test.assertTrue(off <= 1e-6 * gap, String.format(Locale.ROOT,
                    "the %s did not run at the held scale: %.3g off it, where the defaults would be %.3g off",
                    what, off, gap));
        }
    }

    /**
     * The time scales held in the config reach the core: form an SFR, scram it, save the core and
     * blanket, hold strong time scales for one tick, and compare every loaded channel and the
     * blanket against that step rebuilt at the held scales and at the defaults.
     */
    public static void timeScalesReachTheCore(GameTestHelper test) {
        SodiumFastReactor.BLUEPRINT.build(test.getLevel(), test.absolutePos(CORNER), Direction.SOUTH);

        test.startSequence()
            .thenWaitUntil(() -> test.assertTrue(controller(test).core() != null, "the SFR did not form"))
            .thenExecute(() -> {
                ReactorControllerBlockEntity reactor = controller(test);
                test.assertTrue(reactor.prime().fuel() > 0, "the SFR took no fuel");
                HeatSink sink = reactor.sink();
                if (!(sink instanceof FastBreederSink plant)) {
                    throw new GameTestAssertException("the SFR's plant is not a breeder's");
                }
                // Scram the reactor and let it settle before the held tick.
                reactor.startAt(1.0);
                reactor.command(2, 0, 0.0);
                // The reactor is ticked directly rather than waited on, so the count of ticks
                // before the save is exact.
                for (int i = 0; i < SCRAM_TICKS; i++) reactor.tick();
                MapState coreBefore = new MapState();
                // The saves are taken right before the held tick; the rebuilt steps start from
                // exactly these inventories.
                core(reactor).save(coreBefore);
                MapState blanketBefore = new MapState();
                plant.blanket().save(blanketBefore);
                // One tick with the strong scales held.
                try (var poisonHold = CriticalityConfig.POISON_TIME_SCALE
                        .hold(POISON);
                     var decayHold = CriticalityConfig.DECAY_TIME_SCALE
                        .hold(DECAY);
                     var burnupHold = CriticalityConfig.BURNUP_TIME_SCALE
                        .hold(BURNUP)) {
                    // Exactly one tick runs under the holds; closing them in try-with-resources
                    // restores the scales even if the tick throws.
                    reactor.tick();
                }
                ReactorCore core = core(reactor);
                ReactorDesign design = core.design();
                // A fresh ReactorInputs supplies the default scales that the held step is compared
                // against.
                ReactorInputs defaults = new ReactorInputs();
                MapState coreAfter = new MapState();
                core.save(coreAfter);
                double[] poisA0 = coreBefore.getDoubles("poisons");
                double[] poisA1 = coreAfter.getDoubles("poisons");
                double[] decA0 = coreBefore.getDoubles("decay");
                double[] decA1 = coreAfter.getDoubles("decay");
                double[] burnA0 = coreBefore.getDoubles("burnup");
                double[] burnA1 = coreAfter.getDoubles("burnup");
                int groups = DecayHeat.groupCount();
                Match poisons = new Match("xenon and samarium");
                Match afterheat = new Match("decay heat");
                Match burnup = new Match("burnup");
                int channels = 0;
                for (int zone = 0; zone < core.zoneCount(); zone++) {
                    // Unloaded zones are skipped and not counted; if no zone is loaded, the
                    // assertion after the loop fails instead of passing with empty sums.
                    if (!core.isLoaded(zone)) continue;
                    channels++;
                    // The flux this channel stepped with.
                    double flux = core.fissionPower() * core.zoneShape(zone);
                    // Each zone's poisons take four consecutive entries, so zone 2 covers indices
                    // 8 to 11.
                    poisons.add(Arrays.copyOfRange(poisA1, zone * 4, zone * 4 + 4),
                        poisonStep(poisA0, zone, flux, POISON, design),
                        poisonStep(poisA0, zone, flux, defaults.poisonTimeScale, design));
                    // Decay groups are laid out zone-major, so with 6 groups zone 2 covers indices
                    // 12 to 17.
                    afterheat.add(Arrays.copyOfRange(decA1, zone * groups, zone * groups + groups),
                        decayStep(decA0, zone, flux, DECAY),
                        decayStep(decA0, zone, flux, defaults.decayTimeScale));
                    burnup.add(new double[] {burnA1[zone]},
                        new double[] {burnupStep(burnA0[zone], flux, BURNUP, design)},
                        new double[] {burnupStep(burnA0[zone],
                            flux, defaults.burnupTimeScale, design)});
                }
                test.assertTrue(channels > 0, "no channel of the SFR is loaded");
                // The blanket's step is rebuilt from its save and the core's flux now.
                ThoriumBlanket bred = plant.blanket();
                Match blanket = new Match("blanket");
                // The blanket is read live after the tick and compared with steps rebuilt from its
                // pre-tick save.
                blanket.add(new double[] {bred.thorium(), bred.protactinium(), bred.uranium()},
                    blanketStep(blanketBefore, design, core, BURNUP),
                    blanketStep(blanketBefore, design, core, defaults.burnupTimeScale));
                poisons.check(test);
                afterheat.check(test);
                burnup.check(test);
                blanket.check(test);
                Criticality.LOG.info(String.format(Locale.ROOT,
                    "[test] config held at %.0fx poisons, %.0fx decay heat and %.0fx burnup for one" +
                    " tick of the scrammed SFR: %d channels and the blanket moved as those scales"
                        + " say (off by %.1g, %.1g, %.1g and %.1g of the step to the defaults)",
                    POISON, DECAY, BURNUP, channels, poisons.share(), afterheat.share(),
                    burnup.share(), blanket.share()));
            })
            .thenSucceed();
    }

    /** One channel's fission-product stepping from its saved inventories at a fixed excitation. */
    private static double[] poisonStep(double[] poisons, int zone, double flux, double scale,
                                       ReactorDesign design) {
        FissionPoisons channel = new FissionPoisons();
        channel.setState(poisons[zone * 4], poisons[zone * 4 + 1], poisons[zone * 4 + 2],
            poisons[zone * 4 + 3]);
        // 0.05 is the step length used for one tick; it must match the core's own step or every
        // rebuild will miss.
        channel.advance(flux, 0.05, scale, design.xenonBurnout, design.samariumBurnout);
        return new double[] {channel.iodine(), channel.xenon(), channel.promethium(),
            channel.samarium()};
    }

    /** The same, for one channel's decay heat groups. */
    private static double[] decayStep(double[] decay, int zone, double power, double scale) {
        int groups = DecayHeat.groupCount();
        DecayHeat heat = new DecayHeat();
        heat.setGroups(Arrays.copyOfRange(decay, zone * groups, zone * groups + groups));
        // The channel's power is passed as the flux computed by the caller.
        heat.advance(power, 0.05, scale);
        return heat.groups();
    }

    /** One channel's burnup stepping from its saved value, capped at 1.5. */
    private static double burnupStep(double burn, double flux, double scale, ReactorDesign design) {
        // For example, with a lifetime of 1000 and a scale of 10, the step is 0.0005 per unit of
        // flux.
        double step = 0.05 * scale / design.fuelLifetime;
        // The cap at 1.5 has to match the core's own clamp, or a near-spent channel would show a
        // false miss.
        return Math.min(1.5, burn + step * flux);
    }

    /** The blanket's isotopes stepping from their saved inventories at the core's flux then. */
    private static double[] blanketStep(MapState saved, ReactorDesign design, ReactorCore core,
                                        double scale) {
        ThoriumBlanket blanket = new ThoriumBlanket();
        blanket.load(saved);
        // The zero argument and the 0.05 step are fixed inputs here, so the rebuilt step depends
        // only on the saved state, the flux, the power and the scale.
        blanket.advance(design, core.blanketFlux(), core.fissionPower(), 0, 0.05, scale);
        return new double[] {blanket.thorium(), blanket.protactinium(), blanket.uranium()};
    }

}
