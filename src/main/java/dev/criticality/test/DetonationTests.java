/*
 * Builds a reactor blueprint in a game test and waits for its controller to form. It then builds a
 * separate ReactorCore from the scanned lattice and steps it tick by tick with trips off, while a
 * Route disturbs it before each tick. The test asserts that the highest meltdown tier reached is
 * the expected one. Each public method supplies only the blueprint, type, starting power, route,
 * expected tier and time limit in seconds, and destroyed does the rest. The controller block
 * entity is used only to confirm formation and to give the bounds for the scan.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.reactor.AdvancedGasReactor;
import dev.criticality.content.reactor.BoilingWaterReactor;
import dev.criticality.content.reactor.CanduReactor;
import dev.criticality.content.reactor.GraphitePile;
import dev.criticality.content.reactor.HighTemperatureReactor;
import dev.criticality.content.reactor.LeadFastReactor;
import dev.criticality.content.reactor.LftrReactor;
import dev.criticality.content.reactor.MagnoxReactor;
import dev.criticality.content.reactor.Microreactor;
import dev.criticality.content.reactor.MoltenSaltReactor;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.reactor.RbmkReactor;
import dev.criticality.content.reactor.SodiumFastReactor;
import dev.criticality.content.reactor.TrigaReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.reactor.Meltdown;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorLattice;
import dev.criticality.reactor.ReactorType;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Drives each design to destruction with trips disabled and checks which
 * meltdown tier it earns.
 */
public final class DetonationTests {
    /** Where the blueprint is built. */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    private DetonationTests() {}

    /** Sets every rod bank's target to fully withdrawn on the first tick. */
    private static final Route RODS_OUT = (core, inputs, tick) -> {
        // Acting only on tick 0 leaves every later tick untouched, so the banks keep the zero
        // target for the rest of the run.
        if (tick == 0) {
            for (int b = 0; b < core.bankCount(); b++) {
                core.bank(b).setTarget(0.0);
            }
        }
    };

    public static void graphitePile(GameTestHelper helper) {
        // Each design starts at power 1.0 unless stated otherwise; the last number is the limit in
        // seconds, here 30 s, or 600 ticks.
        destroyed(helper, GraphitePile.BLUEPRINT, GraphitePile.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 30);
    }

    /**
     * The TRIGA starts at very low power: its rods are set fully in on the
     * first tick and then snapped fully out a second later.
     */
    public static void triga(GameTestHelper helper) {
        // Starts at 0.0001 power; tick 20 is one second in at 20 ticks per second, and the whole
        // run is capped at 5 s, or 100 ticks.
        destroyed(helper, TrigaReactor.BLUEPRINT, TrigaReactor.TYPE, 0.0001, (core, inputs, tick) -> {
            for (int b = 0; b < core.bankCount(); b++) {
                if (tick == 0) {
                    core.bank(b).setState(1.0, 1.0, false, false);
                } else if (tick == 20) {
                    core.bank(b).setState(0.0, 0.0, false, false);
                }
            }
        }, Meltdown.Tier.NUCLEAR, 5);
    }

    public static void pwr(GameTestHelper helper) {
        // Unlike most designs here, the PWR is expected to earn only the STEAM tier within its 60
        // s.
        destroyed(helper, PressurizedWaterReactor.BLUEPRINT, PressurizedWaterReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.STEAM, 60);
    }

    public static void bwr(GameTestHelper helper) {
        destroyed(helper, BoilingWaterReactor.BLUEPRINT, BoilingWaterReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 20);
    }

    public static void candu(GameTestHelper helper) {
        destroyed(helper, CanduReactor.BLUEPRINT, CanduReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 60);
    }

    public static void rbmk(GameTestHelper helper) {
        destroyed(helper, RbmkReactor.BLUEPRINT, RbmkReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 40);
    }

    public static void magnox(GameTestHelper helper) {
        destroyed(helper, MagnoxReactor.BLUEPRINT, MagnoxReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 90);
    }

    public static void agr(GameTestHelper helper) {
        destroyed(helper, AdvancedGasReactor.BLUEPRINT, AdvancedGasReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 120);
    }

    public static void htgr(GameTestHelper helper) {
        destroyed(helper, HighTemperatureReactor.BLUEPRINT, HighTemperatureReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 120);
    }

    public static void microreactor(GameTestHelper helper) {
        destroyed(helper, Microreactor.BLUEPRINT, Microreactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 30);
    }

    public static void msr(GameTestHelper helper) {
        // The two molten salt designs get the longest limit, 300 s, and are expected to reach
        // STEAM rather than NUCLEAR.
        destroyed(helper, MoltenSaltReactor.BLUEPRINT, MoltenSaltReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.STEAM, 300);
    }

    public static void lftr(GameTestHelper helper) {
        destroyed(helper, LftrReactor.BLUEPRINT, LftrReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.STEAM, 300);
    }

    /** The sodium fast reactor loses its pumps instead of its rods. */
    public static void sfr(GameTestHelper helper) {
        // The lambda sets pumpDemand to zero on every tick and leaves the rod banks alone.
        destroyed(helper, SodiumFastReactor.BLUEPRINT, SodiumFastReactor.TYPE, 1.0,
                (core, inputs, tick) -> inputs.pumpDemand = 0.0, Meltdown.Tier.NUCLEAR, 300);
    }

    public static void lfr(GameTestHelper helper) {
        destroyed(helper, LeadFastReactor.BLUEPRINT, LeadFastReactor.TYPE, 1.0, RODS_OUT, Meltdown.Tier.NUCLEAR, 60);
    }

    /** The disturbance applied to the core before each simulated tick. */
    @FunctionalInterface
    private interface Route {
        /**
         * Called once per iteration with the tick index counted from 0, always before core.tick,
         * so a change takes effect on that same tick.
         */
        void drive(ReactorCore core, ReactorInputs inputs, int tick);
    }

    /**
     * Fails the test if the structure never forms, if it yields no lattice, if no tier is earned
     * within the limit, or if the highest tier differs from the expected one.
     */
    private static void destroyed(
            GameTestHelper helper, Blueprint blueprint, ReactorType type, double power,
            Route route, Meltdown.Tier expected, int seconds) {
        blueprint.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Kept relative to the test structure, since the helper's block entity lookup takes
        // relative positions.
        BlockPos controllerPos = CORNER.offset(blueprint.controller());

        // thenWaitUntil repeats the check each tick until it passes, so a controller that is not
        // yet there or not yet formed only delays the sequence.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper, controllerPos).core() != null,
                        "the " + type.design.id + " did not form"))
                .thenExecute(() -> {
                    ReactorLattice lattice = ReactorLattice.scan(
                            helper.getLevel(), controller(helper, controllerPos).formedBounds(), type).lattice();
                    if (lattice == null) {
                        throw new GameTestAssertException("the " + type.design.id + " has no lattice");
                    }
                    // The simulated core is built fresh at 20 °C and is not the controller's own
                    // core, so the run does not touch the world.
                    ReactorCore core = new ReactorCore(type.design, lattice.geometry(), Units.fromCelsius(20.0));
                    for (int zone = 0; zone < core.zoneCount(); zone++) {
                        // Every zone gets the same load call with the lattice height and the
                        // values 1.0 and 0.0.
                        core.loadFuel(zone, lattice.height(), 1.0, 0.0);
                    }
                    ReactorInputs inputs = new ReactorInputs();
                    inputs.inletTemperature = type.design.nominalInletTemperature;
                    core.initializeAtPower(power, inputs, 0);
                    // Disabled after initialization so the core cannot trip itself out of the
                    // disturbance.
                    inputs.tripsEnabled = false;

                    // Run until the time limit, or three seconds past the first tier earned.
                    Meltdown.Tier tier = null;
                    // A value of -1 means no tier has been earned yet.
                    int armedAt = -1;
                    int limit = seconds * 20;
                    // With a 30 s limit the loop may run 600 ticks, but if a tier first appears at
                    // tick 250 it stops after tick 309, 60 ticks or 3 s later.
                    for (int tick = 0; tick < limit && (armedAt < 0 || tick < armedAt + 60); tick++) {
                        route.drive(core, inputs, tick);
                        core.tick(inputs);
                        Meltdown.Tier earned = Meltdown.earned(type, core);
                        // Only a higher tier replaces the current one, so tier holds the worst
                        // tier seen in the run.
                        if (earned != null && (tier == null || earned.ordinal() > tier.ordinal())) {
                            tier = earned;
                            // armedAt records only the first tick any tier was earned, so an
                            // escalation does not extend the 3 s window.
                            armedAt = armedAt < 0 ? tick : armedAt;
                        }
                    }

                    // Locale.ROOT keeps the number format the same whatever the machine's locale.
                    String state = String.format(Locale.ROOT,
                            "hottest fuel left at %.0f C against %.0f C, %.0f%% lost, pressure boundary %s",
                            Units.toCelsius(core.maxFuelTemperature()), Units.toCelsius(type.design.fuelMeltingPoint),
                            core.meltedFraction() * 100.0, core.breached() ? "gone" : "held");
                    // Checked before the match, so a survival gets its own message instead of
                    // "earned null".
                    helper.assertTrue(tier != null, "the " + type.design.id + " survived " + seconds + " s: " + state);
                    helper.assertTrue(tier == expected,
                            "the " + type.design.id + " earned " + tier + ", not " + expected + ": " + state);
                    // armedAt is in ticks, so first earning at tick 250 is logged as 12.5 s.
                    Criticality.LOG.info(String.format(Locale.ROOT, "[test] %s destroyed: %s after %.1f s; %s",
                            type.design.id, tier, armedAt / 20.0, state));
                })
                .thenSucceed();
    }

    /**
     * Throws rather than returning null, so a missing or different block entity fails the check
     * and is retried inside thenWaitUntil.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper, BlockPos pos) {
        BlockEntity blockEntity = helper.getBlockEntity(pos);
        if (blockEntity instanceof ReactorControllerBlockEntity reactor) {
            return reactor;
        }
        throw new GameTestAssertException("no reactor controller at " + pos);
    }
}
