/*
 * Drives the high-temperature reactor through game tests. Each test builds its blueprint at
 * CORNER, waits until the controller reports a core, pours a pebble charge through the feed port
 * and waits for the bed to fill all 21 columns. During the powered stages runPlant is called on
 * every tick to refill helium, feedwater and pump power and to empty the steam tank. The refuel
 * test then spends one column and checks the swap against hopper counts. The loss-of-flow test
 * sends three commands and tracks extremes over 2400 ticks. The lookup helpers throw
 * GameTestAssertException, so a missing block or port fails a step or, inside a wait, is retried.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.HighTemperatureReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * Game tests for the HTGR: forming, refuelling from the hopper at power, and
 * being left alone with its circulators stopped.
 */
public final class HtgrTests {
    /**
     * Test-local corner the blueprint is built from. Every port position below is an offset from
     * it, so moving it moves the whole layout together; for example, FEED_PORT sits at (8, 21,
     * 10).
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    /**
     * The feed port's item handler is expected to expose two slots: slot 0, which pourPebbles
     * fills, and slot 1, which the refuel test later reads through DISCHARGE_PORT.
     */
    private static final BlockPos FEED_PORT = CORNER.offset(7, 20, 9);
    private static final BlockPos DISCHARGE_PORT = CORNER.offset(4, 2, 5);
    private static final BlockPos ENERGY_PORT = CORNER.offset(9, 2, 5);
    private static final BlockPos HELIUM_PORT = CORNER.offset(3, 2, 7);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(3, 2, 11);

    /**
     * Column count of the bed. The tests assert that zoneCount and loadedElements equal it, so a
     * charge of 32 leaves 32 - 21 = 11 pebbles in the hopper.
     */
    private static final int COLUMNS = 21;
    /** Enough pebbles to fill the bed and leave the rest in the hopper. */
    private static final int CHARGE = 32;
    private static final int HEIGHT = 18;

    private HtgrTests() {
    }

    /**
     * Finds the controller by adding the blueprint's controller offset to CORNER and making it
     * absolute. Anything other than a reactor controller there, including no block entity at all,
     * fails with an assertion, which a waiting step retries.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        BlockEntity entity = helper.getBlockEntity(CORNER.offset(HighTemperatureReactor.BLUEPRINT.controller()));
        if (entity instanceof ReactorControllerBlockEntity reactor) {
            return reactor;
        }
        throw new GameTestAssertException("no HTGR controller");
    }

    /**
     * The controller's core stays null until the structure has formed. Steps after the formation
     * wait rely on this never throwing.
     */
    private static ReactorCore core(GameTestHelper helper) {
        ReactorCore core = controller(helper).core();
        if (core == null) {
            throw new GameTestAssertException("the HTGR has no core yet");
        }
        return core;
    }

    /**
     * Casts the controller's sink without a check, so these tests assume the HTGR feeds a steam
     * generator plant.
     */
    private static SteamGeneratorSink plant(GameTestHelper helper) {
        return (SteamGeneratorSink) controller(helper).sink();
    }

    /**
     * Queries the item capability from the top face of the port. A null handler is reported as an
     * assertion failure instead of being passed on.
     */
    private static ItemHandler items(GameTestHelper helper, BlockPos pos) {
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(pos), Direction.UP);
        if (port == null) {
            throw new GameTestAssertException("the access port at " + pos + " offers no slots");
        }
        return port;
    }

    /**
     * Same pattern as items, but for fluids, queried from the west face.
     */
    private static FluidHandler port(GameTestHelper helper, BlockPos pos) {
        FluidHandler handler = Caps.fluids(helper.getLevel(), helper.absolutePos(pos), Direction.WEST);
        if (handler == null) {
            throw new GameTestAssertException("the port at " + pos + " offers no tanks");
        }
        return handler;
    }

    /**
     * Tops the helium loop and the feedwater up by exactly the space each has left, sets the steam
     * tank to empty with zero amount, and pushes in the full capacity of the pump power buffer.
     * This gives the reactor fresh coolant and an empty steam side on every tick it is called.
     */
    private static void runPlant(GameTestHelper helper) {
        SteamGeneratorSink plant = plant(helper);
        port(helper, HELIUM_PORT).fill(ModFluids.HELIUM.get(), plant.primary().space(), false);
        port(helper, FEEDWATER_PORT).fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        plant.steam().set(Fluids.EMPTY, 0);

        // Energy is offered through the north face of the energy port. A missing handler fails the
        // test instead of silently skipping the pump supply.
        EnergyHandler power = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.NORTH);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        power.insert(plant.pumpPower().capacity(), false);
    }

    /** Pours a charge of pebbles into the hopper through the feed port. */
    private static void pourPebbles(GameTestHelper helper) {
        ItemHandler feed = items(helper, FEED_PORT);
        helper.assertTrue(feed.slots() == 2, "a pebble bed's port should open onto its hopper and its discharge, not "
                + feed.slots() + " slots");
        // Inserts all 32 pebbles into slot 0 in one call. The remainder must be empty, so the
        // hopper has to accept the whole charge at once.
        ItemStack left = feed.insert(0, new ItemStack(HighTemperatureReactor.FUEL_PEBBLES.get(), CHARGE), false);
        helper.assertTrue(left.isEmpty(), "the hopper would not take a full load: " + left.getCount() + " left");
    }

    /** The HTGR blueprint forms. */
    public static void htgrBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, HighTemperatureReactor.BLUEPRINT);
    }

    /**
     * Pebbles go into the hopper and fill the bed; at power, a spent charge is
     * swapped for a fresh one from the hopper and comes out of the discharge
     * port as a pebble item with its burnup on it.
     *
     * <p>Also checks that the run stayed untripped, that the helium leaves the
     * bed above 600 C and that more than 50 MW reaches the steam generators.
     */
    public static void htgrRefuelsItself(GameTestHelper helper) {
        // Builds the structure facing south at CORNER, the same placement the port offsets above
        // are laid out against.
        HighTemperatureReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

        // One-element arrays let the sequence lambdas write results that later stages read, since
        // captured locals must be effectively final. spentColumn holds -1 until a column is
        // chosen.
        int[] spentColumn = {-1};
        // Holds fission power, outlet temperature and delivered heat. It is overwritten on each
        // tick, so it ends with the readings from the last of the 120 ticks.
        double[] atPower = new double[3];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the HTGR did not form"))
                .thenExecute(() -> {
                    // Both counts are checked once, right after formation: 21 columns and two rod
                    // banks.
                    helper.assertTrue(core(helper).zoneCount() == COLUMNS,
                            "the bed has " + core(helper).zoneCount() + " columns, not " + COLUMNS);
                    helper.assertTrue(core(helper).bankCount() == 2,
                            "the HTGR has " + core(helper).bankCount() + " rod banks, not 2");
                    pourPebbles(helper);
                })
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).loadedElements() == COLUMNS,
                        "the bed has only filled " + controller(helper).loadedElements() + " columns"))
                .thenExecute(() -> {
                    // With 32 poured and 21 loaded, the hopper must hold exactly 11 pebbles before
                    // startup.
                    helper.assertTrue(controller(helper).pebblesInHopper() == CHARGE - COLUMNS,
                            "the hopper should hold what the bed did not need, not " + controller(helper).pebblesInHopper());
                    runPlant(helper);
                    // runPlant is called just before this, so coolant and pump power are present
                    // on the first powered tick.
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(40, () -> runPlant(helper))
                .thenExecute(() -> {
                    // Mark the column the handling unit draws next as spent.
                    int column = controller(helper).nextPebbleColumn();
                    // A negative column means the handling unit has no next draw, which fails the
                    // test here.
                    helper.assertTrue(column >= 0, "the handling unit has nothing to draw");
                    spentColumn[0] = column;
                    // Reloads that column in place so it reads as spent. The checks below expect
                    // the pebble leaving the discharge to carry a burnup of at least 1.0.
                    core(helper).refuel(column, 18.0, 1.0, 1.0);
                })
                .thenExecuteFor(120, () -> {
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    // The trip check runs on every one of the 120 ticks, so a trip at any moment
                    // fails at once and names its cause.
                    helper.assertTrue(!core.tripped(), "tripped at full power on " + core.tripCause());
                    atPower[0] = core.fissionPower();
                    atPower[1] = core.outletTemperature();
                    // Divides the delivered heat by 0.05, one tick in seconds at 20 ticks per
                    // second; the final check treats the result as watts, so its 5.0e7 threshold
                    // is 50 MW.
                    atPower[2] = core.heatDelivered() / 0.05;
                })
                .thenExecute(() -> {
                    ReactorControllerBlockEntity reactor = controller(helper);
                    ReactorCore core = core(helper);
                    // After the swap, exactly one charge is set aside and the hopper is down from
                    // 11 to 10. All 21 columns stay loaded, and the marked column now reads a
                    // burnup below 0.5.
                    helper.assertTrue(reactor.pebblesSetAside() == 1,
                            "the spent charge should have been set aside, but " + reactor.pebblesSetAside() + " were");
                    helper.assertTrue(reactor.pebblesInHopper() == CHARGE - COLUMNS - 1,
                            "a fresh charge should have come out of the hopper to replace it");
                    helper.assertTrue(core.isLoaded(spentColumn[0]) && core.zoneBurnup(spentColumn[0]) < 0.5,
                            "the column should hold a fresh charge, at burnup " + core.zoneBurnup(spentColumn[0]));
                    helper.assertTrue(reactor.loadedElements() == COLUMNS, "the bed should still be full");

                    // Takes one item from slot 1, the discharge side of the port.
                    ItemStack spent = items(helper, DISCHARGE_PORT).extract(1, 1, false);
                    helper.assertTrue(spent.is(HighTemperatureReactor.FUEL_PEBBLES.get()),
                            "the discharge port handed out " + spent.getItem() + ", not pebbles");
                    helper.assertTrue(FuelElementItem.burnup(spent) >= 1.0,
                            "what came out was not spent: burnup " + FuelElementItem.burnup(spent));
                    SteamGeneratorSink plant = plant(helper);
                    // runPlant empties the steam tank on every tick, so an empty tank passes;
                    // otherwise its fluid must be superheated steam.
                    helper.assertTrue(plant.steam().amount() == 0
                                    || ModFluids.SUPERHEATED_STEAM.is(plant.steam().fluid()),
                            "the steam generators are making " + plant.steam().fluid() + ", not superheated steam");
                    // The threshold goes through Units.fromCelsius, so the comparison is made in
                    // the same unit outletTemperature reports.
                    helper.assertTrue(atPower[1] > Units.fromCelsius(600.0),
                            "the helium only leaves the bed at " + Units.toCelsius(atPower[1]) + " C");
                    helper.assertTrue(atPower[2] > 5.0e7,
                            "only " + atPower[2] + " W reaching the steam generators");
                    // Locale.ROOT keeps the decimal separator independent of the server's locale.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] HTGR at %.2f of full power, %.0f MW with helium at %.0f C, "
                                    + "swapped a spent charge for a fresh one at power; %d charges in the hopper, %d drawn so far",
                            atPower[0], atPower[2] / 1.0e6, Units.toCelsius(atPower[1]),
                            reactor.pebblesInHopper(), reactor.pebblesCycled()));
                })
                .thenSucceed();
    }

    /**
     * The circulators are stopped at power and the reactor is left alone. The
     * fission power has to fall away on its own without a trip, the fuel has
     * to stay below its coating limit without damage alarms, and the cavity
     * cooling has to carry some heat.
     */
    public static void htgrWalksAwayFromALossOfFlow(GameTestHelper helper) {
        HighTemperatureReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

        // seen gathers every alarm raised on any tick. extremes tracks the lowest fission power,
        // highest fuel temperature and highest passive heat, starting at 1.0, 0 and 0 so that the
        // first reading after a full-power start replaces them.
        Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
        double[] extremes = {1.0, 0.0, 0.0};
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the HTGR did not form"))
                .thenExecute(() -> pourPebbles(helper))
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).loadedElements() == COLUMNS,
                        "the bed has only filled " + controller(helper).loadedElements() + " columns"))
                .thenExecute(() -> {
                    runPlant(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(100, () -> runPlant(helper))
                .thenExecute(() -> {
                    ReactorControllerBlockEntity reactor = controller(helper);
                    // Sends three commands to the controller in one step, after 100 ticks at
                    // power. The 2400-tick watch that follows measures everything from this moment
                    // on.
                    reactor.command(6, 0, 0.0);
                    reactor.command(4, 0, 0.0);
                    reactor.command(8, 0, 0.0);
                })
                .thenExecuteFor(2400, () -> {
                    // runPlant keeps running each tick, so these three commands are the only thing
                    // this test changes between the run-up and the watch.
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    extremes[0] = Math.min(extremes[0], core.fissionPower());
                    extremes[1] = Math.max(extremes[1], core.maxFuelTemperature());
                    extremes[2] = Math.max(extremes[2], core.passiveHeat());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Logs before asserting, so the figures are recorded even when a check below
                    // fails.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] HTGR left alone with its circulators stopped: "
                                    + "fission power down to %.3f, fuel peaked at %.0f C against the coatings' %.0f C, "
                                    + "cavity cooling carrying up to %.2f MW; alarms %s",
                            extremes[0], Units.toCelsius(extremes[1]),
                            Units.toCelsius(HighTemperatureReactor.DESIGN.claddingLimit),
                            extremes[2] / 1.0e6, seen));
                    // These checks use the extremes over all 2400 ticks, not the final tick. Power
                    // must have dipped below 0.05 and the hottest fuel reading must stay under the
                    // design cladding limit. Neither damage alarm may ever have been raised, and
                    // passive heat must have been positive at least once.
                    helper.assertTrue(!core.tripped(), "something tripped it: " + core.tripCause());
                    helper.assertTrue(extremes[0] < 0.05,
                            "the fission power should fall away on its own, but only fell to " + extremes[0]);
                    helper.assertTrue(extremes[1] < HighTemperatureReactor.DESIGN.claddingLimit,
                            "the fuel reached " + Units.toCelsius(extremes[1]) + " C");
                    helper.assertTrue(!seen.contains(Alarm.CLADDING_DAMAGE) && !seen.contains(Alarm.FUEL_MELT),
                            "the fuel was damaged: " + seen);
                    helper.assertTrue(extremes[2] > 0.0, "the cavity cooling carried nothing");
                })
                .thenSucceed();
    }
}
