/*
 * Game tests that build the CANDU blueprint into the test structure and drive it through the
 * sequence API. The helpers find the controller from CORNER, unwrap its core and steam-generator
 * sink, and fetch the access port's item handler. Each helper throws a GameTestAssertException
 * when its piece is missing, which fails the current step. runPlant must be called on every tick
 * the reactor runs: it refills heavy water and feedwater, powers the pumps and empties the steam
 * tank. Fuel enters only through the access port: loadFuel fills slots up to a limit, and
 * offerOneBundle simulates an insert before committing one bundle.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.CanduReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.multiblock.Blueprint;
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

/** Game tests for the CANDU reactor: forming, and refuelling at power. */
public final class CanduTests {
    private CanduTests() {}

    /**
     * Blueprint corner for the at-power test and the base of every port offset below; those
     * offsets only line up with the south-facing build placed here.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    private static final BlockPos ACCESS_PORT = CORNER.offset(10, 4, 3);
    private static final BlockPos ENERGY_PORT = CORNER.offset(6, 4, 3);
    private static final BlockPos HEAVY_WATER_PORT = CORNER.offset(2, 4, 9);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(2, 6, 7);
    /**
     * Channel count the formed core must report; the refuelling test loads two fewer, so that two
     * channels stay empty for bundles offered at power.
     */
    private static final int CHANNELS = 48;

    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        // Adds the controller offset straight to CORNER, so this finds the controller only for the
        // build at CORNER; the sideways test converts its own position with Blueprint.toWorld.
        BlockEntity be = helper.getBlockEntity(CORNER.offset(CanduReactor.BLUEPRINT.controller()));
        if (be instanceof ReactorControllerBlockEntity reactor) return reactor;
        throw new GameTestAssertException("no CANDU controller");
    }

    private static ReactorCore core(GameTestHelper helper) {
        ReactorCore core = controller(helper).core();
        if (core == null) throw new GameTestAssertException("the CANDU has no core yet");
        return core;
    }

    private static SteamGeneratorSink plant(GameTestHelper helper) {
        // The cast assumes the CANDU's sink is a SteamGeneratorSink; any other sink fails with a
        // ClassCastException, not an assertion.
        return (SteamGeneratorSink) controller(helper).sink();
    }

    private static ItemHandler accessPort(GameTestHelper helper) {
        // The port is queried from its north face; null means no item capability is exposed there.
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.NORTH);
        if (port == null) throw new GameTestAssertException("the access port offers no fuel slots");
        return port;
    }

    public static void canduBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, CanduReactor.BLUEPRINT);
    }

    /** Built facing east, the reactor still forms with all its channels and rod banks. */
    public static void canduFormsBuiltSideways(GameTestHelper helper) {
        // Builds from its own origin and converts the controller's blueprint position with the
        // same facing, because the fixed CORNER offset used by controller() does not hold for a
        // rotated build.
        BlockPos origin = new BlockPos(1, 1, 17);
        CanduReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(origin), Direction.EAST);
        BlockPos controller = Blueprint.toWorld(CanduReactor.BLUEPRINT.controller(), origin, Direction.EAST);
        helper.startSequence()
                .thenWaitUntil(() -> {
                    BlockEntity be = helper.getBlockEntity(controller);
                    helper.assertTrue(be instanceof ReactorControllerBlockEntity reactor && reactor.core() != null,
                            "the sideways CANDU did not form");
                })
                .thenExecute(() -> {
                    ReactorCore core = ((ReactorControllerBlockEntity) helper.getBlockEntity(controller)).core();
                    // Rotation must not change how the core is read: still 48 channels and 3 rod
                    // banks.
                    helper.assertTrue(core.zoneCount() == CHANNELS, "built sideways it reads "
                            + core.zoneCount() + " channels, not " + CHANNELS);
                    helper.assertTrue(core.bankCount() == 3, "built sideways it reads "
                            + core.bankCount() + " rod banks, not 3");
                })
                .thenSucceed();
    }

    // --- the vessel, the loop, and the fuelling at power ---

    /** Brings the CANDU to full power, checks the heat transport system and the calandria, then
     * refuels it at power. */
    public static void canduRefuelsAtPower(GameTestHelper helper) {
        CanduReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Collects every alarm raised in any phase, so a transient alarm that later clears still
        // fails the final check.
        Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
        // A one-element array, because the lambdas cannot reassign a local variable.
        double[] atPower = new double[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null,
                        "the CANDU did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(core(helper).zoneCount() == CHANNELS, "the calandria face has "
                            + core(helper).zoneCount() + " channels, not " + CHANNELS);
                    // Loads 46 bundles and leaves two channels free for the refuelling at power;
                    // loadFuel returns the count actually accepted.
                    helper.assertTrue(loadFuel(helper, CHANNELS - 2) == CHANNELS - 2,
                            "the fuel did not all go in");
                    // Fills the loops before startAt, so the reactor never runs on empty loops.
                    runPlant(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(100, () -> {
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    helper.assertTrue(!core.tripped(), "tripped at full power on " + core.tripCause());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    atPower[0] = core.fissionPower();
                    // Passes within 10% of full power: 0.92 passes, 0.89 fails.
                    helper.assertTrue(Math.abs(atPower[0] - 1.0) < 0.1, "full power drifted to "
                            + atPower[0]);
                    helper.assertTrue(plant(helper).primary().fillRatio() > 0.99,
                            "the heat transport system is only " + plant(helper).primary().fillRatio() + " full");
                    // Dividing by 0.05 treats one tick as 0.05 s and turns a per-tick amount into
                    // watts, so 2.5e6 per tick reads as 5.0e7 W, the lowest value that passes.
                    double heat = core.heatDelivered() / 0.05;
                    helper.assertTrue(heat > 5.0e7, "only " + heat + " W reaching the steam generators");
                    double moderator = core.zoneModeratorTemperature(0);
                    // The bounds are converted with Units.fromCelsius, so the comparison happens
                    // in the core's own temperature units.
                    helper.assertTrue(moderator < Units.fromCelsius(160.0) && moderator > Units.fromCelsius(30.0),
                            "the calandria is at " + Units.toCelsius(moderator) + " C");

                    // Now move the fuel, while everything above is running.
                    helper.assertTrue(controller(helper).shutDownForFuelling(),
                            "the CANDU will not move fuel at power");
                    // The first bundle must be accepted at power, and a second one at once must be
                    // refused while the first is still moving.
                    helper.assertTrue(offerOneBundle(helper), "the fuelling machine refused a bundle at power");
                    helper.assertTrue(!offerOneBundle(helper),
                            "the machine took a second bundle before it had finished the first");
                })
                .thenExecuteFor(120, () -> {
                    runPlant(helper);
                    seen.addAll(core(helper).alarms());
                    helper.assertTrue(!core(helper).tripped(),
                            "tripped refuelling on " + core(helper).tripCause());
                })
                .thenExecute(() -> helper.assertTrue(offerOneBundle(helper),
                        "the machine never came free for the second bundle"))
                .thenExecuteFor(200, () -> {
                    runPlant(helper);
                    seen.addAll(core(helper).alarms());
                    helper.assertTrue(!core(helper).tripped(),
                            "tripped refuelling on " + core(helper).tripCause());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    for (int zone = 0; zone < core.zoneCount(); zone++) {
                        helper.assertTrue(core.isLoaded(zone), "channel " + zone + " is still empty");
                    }
                    // Output tank 1 is read as the tritium tank; a null tank counts as zero and so
                    // fails the check below.
                    int tritium = plant(helper).outputTank(1) == null ? 0
                            : plant(helper).outputTank(1).amount();
                    helper.assertTrue(tritium > 0, "the calandria bred no tritium");
                    // Any of these alarms seen at any time fails the test, even if it later
                    // cleared.
                    helper.assertTrue(!seen.contains(Alarm.CLADDING_DAMAGE)
                                    && !seen.contains(Alarm.FUEL_MELT)
                                    && !seen.contains(Alarm.PRESSURE_BOUNDARY_BREACH),
                            "the plant was damaged: " + seen);
                    // Logs a summary; MW is the per-tick heat divided by 0.05 s and then by 1e6.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] CANDU at %.2f of full power, %.1f MW to the generators, calandria %.0f C,"
                                    + " %d mB of tritium, all %d channels fuelled",
                            core.fissionPower(),
                            core.heatDelivered() / 0.05 / 1e6,
                            Units.toCelsius(core.zoneModeratorTemperature(0)),
                            tritium, core.zoneCount()));
                })
                .thenSucceed();
    }

    // --- supply lines ---

    private static int loadFuel(GameTestHelper helper, int limit) {
        ItemHandler port = accessPort(helper);
        int loaded = 0;
        // Stops at the limit or when the slots run out, giving each slot a fresh single bundle; a
        // slot counts only if insert returns an empty stack, so the result can fall below the
        // limit.
        for (int slot = 0; slot < port.slots() && loaded < limit; slot++) {
            ItemStack bundle = new ItemStack(CanduReactor.FUEL_BUNDLE.get());
            if (port.insert(slot, bundle, false).isEmpty()) loaded++;
        }
        return loaded;
    }

    private static boolean offerOneBundle(GameTestHelper helper) {
        ItemHandler port = accessPort(helper);
        for (int slot = 0; slot < port.slots(); slot++) {
            ItemStack bundle = new ItemStack(CanduReactor.FUEL_BUNDLE.get());
            // Simulates first (true) and commits (false) only on the first slot that would take
            // the bundle; no later slot is tried after that, and false comes back if no slot
            // accepts.
            if (port.insert(slot, bundle, true).isEmpty()) return port.insert(slot, bundle, false).isEmpty();
        }
        return false;
    }

    /** Tops up heavy water, feedwater and pump power, and empties the steam tank. */
    private static void runPlant(GameTestHelper helper) {
        SteamGeneratorSink plant = plant(helper);
        // Both inlets are reached from their west faces.
        FluidHandler heavy = Caps.fluids(helper.getLevel(), helper.absolutePos(HEAVY_WATER_PORT), Direction.WEST);
        FluidHandler feed = Caps.fluids(helper.getLevel(), helper.absolutePos(FEEDWATER_PORT), Direction.WEST);
        if (heavy == null || feed == null) throw new GameTestAssertException("the inlet ports offer no tanks");
        // Offering exactly each tank's free space tops the loop and the feedwater up to the brim
        // every tick.
        heavy.fill(ModFluids.HEAVY_WATER.get(), plant.primary().space(), false);
        feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.feedwater().space(), false);
        // Steam is cleared straight from the tank, so it never builds up between ticks.
        plant.steam().set(Fluids.EMPTY, 0);
        EnergyHandler power = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.NORTH);
        if (power == null) throw new GameTestAssertException("the energy port takes no power");
        // Offers an amount equal to the pump buffer's full capacity each tick.
        power.insert(plant.pumpPower().capacity(), false);
    }
}
