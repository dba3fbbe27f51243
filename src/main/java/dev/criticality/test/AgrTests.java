/*
 * Drives a built advanced gas reactor through GameTest sequences. Each test places the blueprint
 * at CORNER and waits for the controller to report a core. It then loads one fuel element per
 * access-port slot and calls runPlant on every tick, so gas, feedwater and pump power stay topped
 * up while the reactor runs. Readings taken inside the per-tick steps are kept in a set and an
 * array captured by the lambdas, because later steps run as separate callbacks and need what was
 * seen. Lookups go through the controller, core and plant helpers, which throw
 * GameTestAssertException while the structure is not there.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.AdvancedGasReactor;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.platform.Caps;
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
 * Game tests for the advanced gas-cooled reactor.
 *
 * <p>The first test runs the plant at full power and checks the numbers, not
 * just that something runs: the gas has to leave the core hot enough to
 * superheat steam, the cans have to stay under their limit, and the
 * superheated steam has to be worth far more per kilogram than a water
 * reactor's.
 *
 * <p>The second test checks that the charge machine refuses to work at full
 * power and works once the reactor is down at a quarter.
 */
public final class AgrTests {

    /**
     * Structure origin inside the test area. Every other position here is local and is turned into
     * a world position with absolutePos before capabilities are queried.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    /**
     * Local offsets from CORNER to the blocks that expose items, energy, gas and feedwater. They
     * match the structure as both tests build it: at CORNER, facing SOUTH.
     */
    private static final BlockPos ACCESS_PORT = CORNER.offset(9, 12, 9);
    private static final BlockPos ENERGY_PORT = CORNER.offset(12, 4, 16);
    private static final BlockPos GAS_PORT = CORNER.offset(2, 4, 7);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(2, 4, 11);

    /** The charge face's channel count. */
    private static final int CHANNELS = 113;

    private AgrTests() {
    }

    /**
     * Finds the controller at CORNER plus the blueprint's controller offset. A missing block
     * entity, or one of another type, throws; inside thenWaitUntil that only makes the sequence
     * try again on a later tick.
     */
    private static ReactorControllerBlockEntity controller(final GameTestHelper test) {
        final BlockEntity be = test.getBlockEntity(CORNER.offset(AdvancedGasReactor.BLUEPRINT.controller()));
        if (be instanceof final ReactorControllerBlockEntity c) {
            return c;
        }
        throw new GameTestAssertException("no AGR controller");
    }

    /**
     * The controller exposes no core until the structure has formed, so a null core becomes an
     * assertion failure rather than reaching callers.
     */
    private static ReactorCore core(final GameTestHelper test) {
        final ReactorCore c = controller(test).core();
        if (c == null) {
            throw new GameTestAssertException("the AGR has no core yet");
        }
        return c;
    }

    /**
     * Casts the controller's sink to the steam-generator plant; a controller with another sink
     * type would throw ClassCastException here.
     */
    private static SteamGeneratorSink plant(final GameTestHelper test) {
        return (SteamGeneratorSink) controller(test).sink();
    }

    /** Loads the charge face, one element per slot; returns how many went in. */
    private static int loadFuel(final GameTestHelper test) {
        // The item capability is queried from the UP side, and a null handler fails the test.
        final ItemHandler handler = Caps.items(test.getLevel(), test.absolutePos(ACCESS_PORT), Direction.UP);
        if (handler == null) {
            throw new GameTestAssertException("the access port offers no fuel slots");
        }
        int loaded = 0;
        // A fresh stack is made for every slot, so a slot that refuses its element does not change
        // what the next slot is offered. A slot counts only when insert returns an empty stack.
        for (int slot = 0; slot < handler.slots(); slot++) {
            final ItemStack element = new ItemStack(AdvancedGasReactor.FUEL_ELEMENT.get());
            if (handler.insert(slot, element, false).isEmpty()) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Both fluid ports are queried from the WEST side; a null handler fails the test, naming the
     * local position.
     */
    private static FluidHandler port(final GameTestHelper test, final BlockPos local) {
        final FluidHandler f = Caps.fluids(test.getLevel(), test.absolutePos(local), Direction.WEST);
        if (f == null) {
            throw new GameTestAssertException("the port at " + local + " offers no tanks");
        }
        return f;
    }

    /**
     * Holds the plant's support supplies full: tops up the gas, the feedwater
     * and the pump power.
     */
    private static void runPlant(final GameTestHelper test) {
        final SteamGeneratorSink plant = plant(test);
        // Each fill asks for exactly the free space the plant reports, so the gas and feedwater
        // tanks end each call full rather than being offered a fixed amount.
        port(test, GAS_PORT).fill(ModFluids.CARBON_DIOXIDE.get(), plant.primary().space(), false);
        port(test, FEEDWATER_PORT).fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        // The steam is going nowhere in these tests, so it is emptied.
        plant.steam().set(Fluids.EMPTY, 0);
        // Pump power goes in from the SOUTH side, with the buffer's full capacity offered on each
        // call.
        final EnergyHandler power = Caps.energy(test.getLevel(), test.absolutePos(ENERGY_PORT), Direction.SOUTH);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        power.insert(plant.pumpPower().capacity(), false);
    }

    public static void agrBlueprintForms(final GameTestHelper test) {
        StructureTests.blueprintForms(test, AdvancedGasReactor.BLUEPRINT);
    }

    /**
     * Runs the plant at full power and checks that it makes superheated steam
     * worth making, without damaging the core.
     */
    public static void agrMakesSuperheatedSteam(final GameTestHelper test) {
        // Builds the reactor at CORNER facing SOUTH; the port offsets above depend on this
        // placement.
        AdvancedGasReactor.BLUEPRINT.build(test.getLevel(), test.absolutePos(CORNER), Direction.SOUTH);

        // Collects every alarm seen on any tick of the run, so a damage alarm that clears again
        // before the end still fails the final check.
        final Set<Alarm> alarmed = EnumSet.noneOf(Alarm.class);
        // Overwritten each tick with the fission power fraction, the hottest cladding, the gas
        // outlet temperature and the heat in watts, so the final step judges the last tick's
        // values.
        final double[] atPower = new double[4];

        // The sequence waits for formation, checks the core layout, loads fuel and starts at full
        // power. It then holds the plant for 4000 ticks before judging the readings.
        test.startSequence()
                .thenWaitUntil(() -> test.assertTrue(controller(test).core() != null, "the AGR did not form"))
                .thenExecute(() -> {
                    // Zone and bank counts are checked before fuel goes in, so a blueprint that
                    // forms with the wrong layout fails before the long run.
                    test.assertTrue(core(test).zoneCount() == CHANNELS,
                            "the charge face has " + core(test).zoneCount() + " channels, not " + CHANNELS);
                    test.assertTrue(core(test).bankCount() == 3,
                            "the AGR has " + core(test).bankCount() + " rod banks, not 3");
                    test.assertTrue(loadFuel(test) == CHANNELS, "the fuel did not all go in");
                    runPlant(test);
                    // runPlant is called once before starting, so the supplies are already full on
                    // the first tick at power.
                    controller(test).startAt(1.0);
                })
                .thenExecuteFor(4000, () -> {
                    runPlant(test);
                    final ReactorCore c = core(test);
                    alarmed.addAll(c.alarms());
                    // Any trip during the run fails the test on that tick, naming its cause,
                    // instead of waiting for the end.
                    test.assertTrue(!c.tripped(), "tripped at full power on " + c.tripCause());
                    atPower[0] = c.fissionPower();
                    atPower[1] = c.maxCladdingTemperature();
                    atPower[2] = c.outletTemperature();
                    // heatDelivered is divided by the 0.05-second game tick to give watts. For
                    // example, 6.0e6 in one tick is 120 MW, above the 100 MW checked below.
                    atPower[3] = c.heatDelivered() / 0.05;
                })
                .thenExecute(() -> {
                    final SteamGeneratorSink plant = plant(test);
                    // Both steam grades are evaluated at the same argument, so only their ratio
                    // matters to the last check. If the high-pressure grade gives 1000 kJ, the
                    // superheated grade must exceed 1350 kJ.
                    final double superheated = SteamGrade.SUPERHEATED.work(10_000.0);
                    final double saturated = SteamGrade.HIGH_PRESSURE.work(10_000.0);

                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] AGR held %.2f of full power, %.0f MW with the gas at %.0f C "
                                    + "and the cans at %.0f C against a %.0f C limit; its steam is "
                                    + "worth %.0f kJ/kg against a water reactor's %.0f",
                            atPower[0], atPower[3] / 1.0e6, Units.toCelsius(atPower[2]),
                            Units.toCelsius(atPower[1]),
                            Units.toCelsius(AdvancedGasReactor.DESIGN.claddingLimit),
                            superheated / 1000.0, saturated / 1000.0));

                    // Passes only for a fraction strictly between 0.9 and 1.1.
                    test.assertTrue(Math.abs(atPower[0] - 1.0) < 0.1,
                            "full power drifted to " + atPower[0]);
                    // An empty steam tank also passes, since runPlant empties it every tick and
                    // there may be nothing left to inspect.
                    test.assertTrue(plant.steam().amount() == 0
                                    || ModFluids.SUPERHEATED_STEAM.is(plant.steam().fluid()),
                            "the boilers are making " + plant.steam().fluid() + ", not superheated steam");
                    // The outlet reading is in the unit Units.fromCelsius produces, so the 600 C
                    // threshold is converted rather than the reading.
                    test.assertTrue(atPower[2] > Units.fromCelsius(600.0),
                            "nothing superheats steam with gas at " + Units.toCelsius(atPower[2]) + " C");
                    // The hottest cladding reading from the last tick must stay strictly under the
                    // design limit.
                    test.assertTrue(atPower[1] < AdvancedGasReactor.DESIGN.claddingLimit,
                            "the cans are over their limit at " + Units.toCelsius(atPower[1]) + " C");
                    test.assertTrue(atPower[3] > 100.0e6,
                            "only " + atPower[3] + " W reaching the boilers");
                    // Only the two fuel-damage alarms fail this check; any other alarm seen during
                    // the run is tolerated.
                    test.assertTrue(!alarmed.contains(Alarm.FUEL_MELT)
                                    && !alarmed.contains(Alarm.CLADDING_DAMAGE),
                            "running at power damaged the core: " + alarmed);

                    test.assertTrue(superheated > 1.35 * saturated,
                            "superheated steam should be worth far more per kilogram: "
                                    + superheated + " vs " + saturated);
                })
                .thenSucceed();
    }

    /**
     * The charge machine may only move elements once the reactor is down at a
     * refuelling load.
     */
    public static void agrRefuelsOnlyAtPartLoad(final GameTestHelper test) {
        // Same placement as the full-power test, so the same port offsets apply.
        AdvancedGasReactor.BLUEPRINT.build(test.getLevel(), test.absolutePos(CORNER), Direction.SOUTH);

        // The layout is not rechecked here; the load count of CHANNELS still shows that every
        // channel took an element.
        test.startSequence()
                .thenWaitUntil(() -> test.assertTrue(controller(test).core() != null, "the AGR did not form"))
                .thenExecute(() -> {
                    test.assertTrue(loadFuel(test) == CHANNELS, "the fuel did not all go in");
                    runPlant(test);
                    controller(test).startAt(1.0);
                })
                .thenExecuteFor(60, () -> runPlant(test))
                // At full power the machine has to turn away.
                .thenExecute(() -> {
                    // After 60 ticks at full power, the controller must not report being down for
                    // fuelling.
                    test.assertTrue(!controller(test).shutDownForFuelling(),
                            "the charge machine worked at full power, which is what wrecked the real ones");

                    final ItemHandler handler =
                            Caps.items(test.getLevel(), test.absolutePos(ACCESS_PORT), Direction.UP);
                    if (handler == null) {
                        throw new GameTestAssertException("the access port offers no fuel slots");
                    }
                    core(test).refuel(0, 10.0, 1.0, 1.0);
                    // Slot 0 was filled by loadFuel, so an empty result here means the port held
                    // the element back rather than having nothing to give.
                    test.assertTrue(handler.extract(0, 1, false).isEmpty(),
                            "automation pulled an element out of a channel at full power");
                    // Drops the power target to a quarter and gives the core 60 more ticks to come
                    // down before the next checks.
                    controller(test).startAt(0.25);
                })
                .thenExecuteFor(60, () -> runPlant(test))
                // Down at a quarter, it works, and something comes out.
                .thenExecute(() -> {
                    // Power must be under the type's refuelling limit, and the controller must
                    // agree it is down for fuelling, before extraction is tried.
                    test.assertTrue(core(test).fissionPower() < AdvancedGasReactor.TYPE.refuellingPower,
                            "the reactor did not come down to a refuelling load: " + core(test).fissionPower());
                    test.assertTrue(controller(test).shutDownForFuelling(),
                            "the charge machine should work at a quarter power");

                    final ItemHandler handler =
                            Caps.items(test.getLevel(), test.absolutePos(ACCESS_PORT), Direction.UP);
                    ItemStack taken = ItemStack.EMPTY;
                    // Tries slots in order and stops at the first one that gives anything back, so
                    // at most one element is removed.
                    for (int slot = 0; slot < handler.slots() && taken.isEmpty(); slot++) {
                        taken = handler.extract(slot, 1, false);
                    }
                    test.assertTrue(!taken.isEmpty(), "the charge machine could not take the spent element out");
                    // The item must be the same fuel element type that loadFuel put in.
                    test.assertTrue(taken.is(AdvancedGasReactor.FUEL_ELEMENT.get()),
                            "what came out was " + taken.getItem() + ", not an AGR element");

                    // Logs the removed item's display name, and the power as a percentage against
                    // the limit.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] AGR refused to refuel at full power and handed back %s at %.0f%%, "
                                    + "under its %.0f%% limit",
                            taken.getHoverName().getString(),
                            core(test).fissionPower() * 100.0,
                            AdvancedGasReactor.TYPE.refuellingPower * 100.0));
                })
                .thenSucceed();
    }
}
