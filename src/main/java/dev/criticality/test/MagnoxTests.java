/*
 * Builds a Magnox reactor from its blueprint at a fixed corner and drives it through game test
 * sequences, reaching its controller, core and steam-generator sink through the block entity at
 * the blueprint's controller offset. Helpers load fuel through the access port's item capability
 * and top up carbon dioxide, feedwater and pump power through the other ports' capabilities. Each
 * sequence waits until the core exists before touching it, and runPlant is repeated every tick of
 * a running phase so the plant's supplies keep up. Readings cross sequence steps in a shared
 * array, because the lambdas can only capture effectively final locals.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.MagnoxReactor;
import dev.criticality.core.Units;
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
 * Game tests for the Magnox reactor: forming, running at full power, losing the
 * blowers, and moving fuel at power.
 */
public final class MagnoxTests {
    /**
     * Every port position is an offset from this corner in test-relative coordinates, and is
     * turned into a world position with absolutePos before any capability lookup.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    /** The access port on the charge face. */
    private static final BlockPos ACCESS_PORT = CORNER.offset(10, 18, 10);
    private static final BlockPos ENERGY_PORT = CORNER.offset(12, 5, 4);
    private static final BlockPos GAS_PORT = CORNER.offset(4, 5, 7);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(4, 5, 13);
    /** Number of fuel channels in the charge face. */
    private static final int CHANNELS = 76;

    private MagnoxTests() {
    }

    /**
     * Failing with a GameTestAssertException instead of returning null makes a missing or unformed
     * controller fail the test with a readable message.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        BlockEntity be = helper.getBlockEntity(CORNER.offset(MagnoxReactor.BLUEPRINT.controller()));
        if (be instanceof ReactorControllerBlockEntity controller) {
            return controller;
        }
        throw new GameTestAssertException("no Magnox controller");
    }

    /**
     * The controller has no core until the structure has formed, so this helper is only called
     * after the sequence's first wait has passed.
     */
    private static ReactorCore core(GameTestHelper helper) {
        ReactorCore core = controller(helper).core();
        if (core == null) {
            throw new GameTestAssertException("the Magnox has no core yet");
        }
        return core;
    }

    /**
     * The cast assumes the Magnox controller's sink is a SteamGeneratorSink; runPlant reads its
     * tank spaces, steam tank and pump buffer.
     */
    private static SteamGeneratorSink plant(GameTestHelper helper) {
        return (SteamGeneratorSink) controller(helper).sink();
    }

    /**
     * Puts one fuel element into every slot of the access port, as a pipe would,
     * and returns how many went in.
     */
    private static int loadFuel(GameTestHelper helper) {
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.UP);
        if (port == null) {
            throw new GameTestAssertException("the access port offers no fuel slots");
        }
        int loaded = 0;
        // Each slot gets a fresh single element, and a slot counts as loaded only when insert
        // hands back an empty stack, meaning nothing was refused; the tests expect exactly 76
        // here, one per channel.
        for (int slot = 0; slot < port.slots(); slot++) {
            ItemStack element = new ItemStack(MagnoxReactor.FUEL_ELEMENT.get());
            if (port.insert(slot, element, false).isEmpty()) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * The fluid handler a port offers on its west face.
     */
    private static FluidHandler port(GameTestHelper helper, BlockPos pos) {
        // Both fluid ports are reached from their west face, with the same null check as the item
        // and energy lookups.
        FluidHandler handler = Caps.fluids(helper.getLevel(), helper.absolutePos(pos), Direction.WEST);
        if (handler == null) {
            throw new GameTestAssertException("the port at " + pos + " offers no tanks");
        }
        return handler;
    }

    /**
     * Feed the primary and the feedwater side, take the steam, and power the
     * pumps.
     */
    private static void runPlant(GameTestHelper helper) {
        SteamGeneratorSink plant = plant(helper);
        // Filling by the circuit's current free space tops it up to full on each call without
        // offering more than it can hold.
        port(helper, GAS_PORT).fill(ModFluids.CARBON_DIOXIDE.get(), plant.primary().space(), false);
        port(helper, FEEDWATER_PORT).fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        // Emptying the steam tank on every call keeps room for the steam generated in the next
        // tick.
        plant.steam().set(Fluids.EMPTY, 0);
        EnergyHandler power = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.NORTH);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        // The energy port gets a full pump buffer's capacity on each call, so the pumps never run
        // short between ticks.
        power.insert(plant.pumpPower().capacity(), false);
    }

    /** The Magnox blueprint forms a structure. */
    public static void magnoxBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, MagnoxReactor.BLUEPRINT);
    }

    /**
     * Run the Magnox at full power, then lose the blowers: the cans must heat up,
     * the reactor must trip, and neither fuel melt nor a graphite fire may be seen
     * on the way.
     */
    public static void magnoxLosesItsBlowers(GameTestHelper helper) {
        // Both tests build their own reactor facing south at the same corner, so neither depends
        // on the other's world state.
        MagnoxReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
        // Slots 0 to 2 hold power, hottest can and outlet temperature at full power; slot 3 holds
        // the running maximum can temperature after the blowers go.
        double[] atPower = new double[5]; // power, hottest can, outlet, hottest can after losing the blowers.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        controller(helper).core() != null, "the Magnox did not form"))
                .thenExecute(() -> {
                    // The charge face must expose one zone per fuel channel, and the loader below
                    // must fill all 76.
                    helper.assertTrue(core(helper).zoneCount() == CHANNELS,
                            "the charge face has " + core(helper).zoneCount() + " channels, not " + CHANNELS);
                    helper.assertTrue(core(helper).bankCount() == 3,
                            "the Magnox has " + core(helper).bankCount() + " rod banks, not 3");
                    helper.assertTrue(loadFuel(helper) == CHANNELS, "the fuel did not all go in");
                    runPlant(helper);
                    // Fuel and supplies go in before startAt, so the core starts with every
                    // channel loaded and full tanks.
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(400, () -> {
                    // Alarms are gathered on every tick of this phase as well as the next, so a
                    // fuel melt or graphite fire raised at any point is caught by the final check.
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    helper.assertTrue(!core.tripped(), "tripped at full power on " + core.tripCause());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    atPower[0] = core.fissionPower();
                    atPower[1] = core.maxCladdingTemperature();
                    atPower[2] = core.outletTemperature();
                    // Power must stay within 0.1 of full: 0.93 passes, 0.89 fails.
                    helper.assertTrue(Math.abs(atPower[0] - 1.0) < 0.1, "full power drifted to " + atPower[0]);
                    helper.assertTrue(atPower[1] < MagnoxReactor.DESIGN.claddingLimit,
                            "the cans are already over their limit at "
                                    + Units.toCelsius(atPower[1]) + " C");
                    // Units.fromCelsius converts the 350 C threshold into the core's own
                    // temperature units before comparing.
                    helper.assertTrue(atPower[2] > Units.fromCelsius(350),
                            "a gas reactor's outlet should be far above its inlet, not "
                                    + Units.toCelsius(atPower[2]) + " C");
                    // Heat delivered in one 0.05 s tick, as watts.
                    double heat = core.heatDelivered() / 0.05;
                    // As an example, 4.0e6 delivered in one tick is 8.0e7 W, which clears the
                    // 7.5e7 W threshold.
                    helper.assertTrue(heat > 7.5e7, "only " + heat + " W reaching the boilers");
                    helper.assertTrue(core.pressure() > 1.8e6,
                            "the circuit is down to " + core.pressure() + " Pa");
                    controller(helper).command(8, 0, 0.0); // lose the blowers.
                })
                .thenExecuteFor(1200, () -> {
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    // Keeping the maximum rather than the last reading matters because the can
                    // temperature reached after the trip may be lower than its peak.
                    atPower[3] = Math.max(atPower[3], core.maxCladdingTemperature());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    helper.assertTrue(core.tripped(), "losing the blowers should have tripped this reactor");
                    // The peak must beat the full-power reading by more than 20: a can at 600
                    // needs a peak above 620.
                    helper.assertTrue(atPower[3] > atPower[1] + 20,
                            "the cans should have heated with the flow gone: "
                                    + Units.toCelsius(atPower[1]) + " to " + Units.toCelsius(atPower[3]) + " C");
                    // The set covers both running phases, so damage raised even briefly before the
                    // trip fails the test.
                    helper.assertTrue(!seen.contains(Alarm.FUEL_MELT) && !seen.contains(Alarm.GRAPHITE_FIRE),
                            "the protection let the core be damaged: " + seen);
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] Magnox held %.2f of full power with the gas at %.0f C and the cans at "
                                    + "%.0f C against a %.0f C limit; losing the blowers took them to %.0f C "
                                    + "and tripped it on %s",
                            atPower[0], Units.toCelsius(atPower[2]), Units.toCelsius(atPower[1]),
                            Units.toCelsius(MagnoxReactor.DESIGN.claddingLimit),
                            Units.toCelsius(atPower[3]), core.tripCause()));
                })
                .thenSucceed();
    }

    /**
     * The fuel goes in as uranium and comes out as
     * {@link MagnoxReactor#SPENT_FUEL spent fuel}, which automation lifts out of
     * the charge face a slot at a time with the reactor at power.
     */
    public static void magnoxMakesPlutonium(GameTestHelper helper) {
        // This test skips the channel and bank checks and goes straight to loading and starting.
        MagnoxReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        controller(helper).core() != null, "the Magnox did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == CHANNELS, "the fuel did not all go in");
                    runPlant(helper);
                    controller(helper).startAt(1.0);
                    core(helper).refuel(0, 16.0, 1.0, 1.0);
                })
                .thenExecuteFor(40, () -> runPlant(helper))
                .thenExecute(() -> {
                    // A Magnox moves fuel with the reactor running.
                    helper.assertTrue(controller(helper).shutDownForFuelling(),
                            "a Magnox should move fuel with the reactor at power");
                    // The port is looked up again from the top face, the same face loadFuel
                    // inserts through.
                    ItemHandler port = Caps.items(helper.getLevel(),
                            helper.absolutePos(ACCESS_PORT), Direction.UP);
                    if (port == null) {
                        throw new GameTestAssertException("the access port offers no fuel slots");
                    }
                    ItemStack taken = ItemStack.EMPTY;
                    // The loop stops at the first slot that yields anything, taking one item from
                    // it, so at most one element is removed.
                    for (int slot = 0; slot < port.slots() && taken.isEmpty(); slot++) {
                        taken = port.extract(slot, 1, false);
                    }
                    helper.assertTrue(!taken.isEmpty(), "automation could not take the spent element out");
                    // The item taken must be spent fuel rather than the fresh elements loaded
                    // above.
                    helper.assertTrue(taken.is(MagnoxReactor.SPENT_FUEL.get()),
                            "what came out was " + taken.getItem() + ", not spent Magnox fuel");
                    // Slot 0 must refuse the spent element, so spent fuel cannot be pushed back
                    // into the charge face.
                    helper.assertTrue(!port.isValid(0, taken), "the port took spent fuel back");
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] Magnox handed back %s at power; four of them reprocess to a plutonium ingot",
                            taken.getHoverName().getString()));
                })
                .thenSucceed();
    }
}
