/*
 * Drives a built boiling water reactor through a GameTest sequence. It places the blueprint at
 * CORNER, waits for formation, loads one fuel bundle per access-port slot and starts at full
 * power. From then on, runPlant runs every tick to keep feedwater and pump power topped up and the
 * steam tank empty. The run has three phases (full power, half flow, restored flow), and each ends
 * in a step that checks the core and plant readings. Alarms seen on any tick are collected across
 * all phases, and the half-flow power is saved so the last phase can compare against it.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.BoilingWaterReactor;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.DirectCycleSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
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
 * Game tests for the boiling water reactor.
 *
 * <p>The reactor is run at full power, then its flow is cut to half and opened
 * back up, and the fission power has to follow the flow each way without the
 * plant being damaged.
 */
public final class BwrTests {

    /**
     * Origin of the structure in the test area. The port offsets below are local positions,
     * converted with absolutePos before capability lookups.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    private static final BlockPos ACCESS_PORT = CORNER.offset(8, 12, 8);
    private static final BlockPos ENERGY_PORT = CORNER.offset(5, 2, 3);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(3, 4, 7);
    private static final BlockPos STEAM_PORT = CORNER.offset(13, 10, 8);

    private BwrTests() {
    }

    /**
     * The retry in thenWaitUntil relies on this throwing until a controller block entity of the
     * right type sits at the blueprint's controller offset.
     */
    private static ReactorControllerBlockEntity controller(final GameTestHelper test) {
        final BlockEntity be = test.getBlockEntity(CORNER.offset(BoilingWaterReactor.BLUEPRINT.controller()));
        if (be instanceof final ReactorControllerBlockEntity c) {
            return c;
        }
        throw new GameTestAssertException("no BWR controller");
    }

    private static ReactorCore core(final GameTestHelper test) {
        final ReactorCore c = controller(test).core();
        if (c == null) {
            throw new GameTestAssertException("the BWR has no core yet");
        }
        return c;
    }

    /**
     * Casts the sink to the direct-cycle plant; another sink type would throw ClassCastException.
     */
    private static DirectCycleSink plant(final GameTestHelper test) {
        return (DirectCycleSink) controller(test).sink();
    }

    /**
     * Offers a new bundle to every slot and counts only the slots whose insert returns an empty
     * stack.
     */
    private static int loadFuel(final GameTestHelper test) {
        final ItemHandler handler = Caps.items(test.getLevel(), test.absolutePos(ACCESS_PORT), Direction.UP);
        if (handler == null) {
            throw new GameTestAssertException("the access port offers no fuel slots");
        }
        int loaded = 0;
        for (int slot = 0; slot < handler.slots(); slot++) {
            final ItemStack bundle = new ItemStack(BoilingWaterReactor.FUEL_BUNDLE.get());
            if (handler.insert(slot, bundle, false).isEmpty()) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Holds the plant's support supplies full: tops up the feedwater and the
     * pump power.
     */
    private static void runPlant(final GameTestHelper test) {
        // Feedwater is filled by exactly the tank's reported free space, so the tank ends each
        // call full.
        final FluidHandler feedwater =
                Caps.fluids(test.getLevel(), test.absolutePos(FEEDWATER_PORT), Direction.WEST);
        if (feedwater == null) {
            throw new GameTestAssertException("the feedwater port offers no tanks");
        }
        feedwater.fill(ModFluids.DEMINERALIZED_WATER.get(), plant(test).feedwater().space(), false);

        // The steam is going nowhere in these tests, so it is emptied.
        plant(test).steam().set(Fluids.EMPTY, 0);

        // Pump power is offered at the buffer's full capacity from the NORTH side.
        final EnergyHandler power = Caps.energy(test.getLevel(), test.absolutePos(ENERGY_PORT), Direction.NORTH);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        power.insert(plant(test).pumpPower().capacity(), false);
    }

    public static void bwrBlueprintForms(final GameTestHelper test) {
        StructureTests.blueprintForms(test, BoilingWaterReactor.BLUEPRINT);
    }

    /**
     * Runs the reactor up, then throttles it back and opens it again, and watches
     * the fission power follow the flow each way.
     */
    public static void bwrFollowsItsFlow(final GameTestHelper test) {
        // Built at CORNER facing SOUTH, the placement the port offsets are written for.
        BoilingWaterReactor.BLUEPRINT.build(test.getLevel(), test.absolutePos(CORNER), Direction.SOUTH);

        final Set<Alarm> alarmed = EnumSet.noneOf(Alarm.class);
        // Holds the power reading taken at the end of the half-flow phase, for the recovery check.
        final double[] throttled = new double[1];

        test.startSequence()
                .thenWaitUntil(() -> test.assertTrue(controller(test).core() != null, "the BWR did not form"))
                .thenExecute(() -> {
                    test.assertTrue(loadFuel(test) == 53, "the fuel did not all go in");
                    runPlant(test);
                    controller(test).startAt(1.0);
                })
                .thenExecuteFor(100, () -> {
                    runPlant(test);
                    final ReactorCore c = core(test);
                    alarmed.addAll(c.alarms());
                    // Any trip during the first 100 ticks fails the test at once.
                    test.assertTrue(!c.tripped(), "tripped at full power on " + c.tripCause());
                })
                .thenExecute(() -> {
                    final ReactorCore c = core(test);
                    final DirectCycleSink p = plant(test);
                    // Full power must hold strictly between 0.92 and 1.08.
                    test.assertTrue(Math.abs(c.fissionPower() - 1.0) < 0.08,
                            "full power drifted to " + c.fissionPower());
                    final double pressure = c.pressure();
                    // Accepts a vessel pressure strictly between 6.6 and 7.4 MPa.
                    test.assertTrue(Math.abs(pressure - 7.0e6) < 0.4e6,
                            "the vessel is at " + pressure + " Pa");
                    test.assertTrue(c.maxVoid() > 0.30,
                            "a boiling core should be full of steam, not " + c.maxVoid());
                    // heatDelivered over one 0.05-second tick gives watts: 4.0e6 per tick is 80
                    // MW, which clears the 60 MW floor.
                    final double steam = c.heatDelivered() / 0.05;
                    test.assertTrue(steam > 60.0e6,
                            "only " + steam + " W of steam leaving");
                    test.assertTrue(p.valves() > 0.5,
                            "the turbine valves are at " + p.valves());

                    // Now cut the flow in half. The reactor comes down to meet it.
                    controller(test).command(10, 0, 0.5);
                })
                .thenExecuteFor(1600, () -> {
                    // The half-flow phase runs 1600 ticks, keeping supplies full and adding any
                    // alarms to the shared set.
                    runPlant(test);
                    alarmed.addAll(core(test).alarms());
                })
                .thenExecute(() -> {
                    throttled[0] = core(test).fissionPower();
                    // The throttled power must land strictly between 0.30 and 0.85 of full, so the
                    // reactor has to fall well below full power without collapsing. The command
                    // that follows differs from the earlier one only in its third argument.
                    test.assertTrue(throttled[0] < 0.85 && throttled[0] > 0.30,
                            "at half flow the reactor sits at " + throttled[0] + " of full power");
                    test.assertTrue(!core(test).tripped(),
                            "tripped at half flow on " + core(test).tripCause());

                    // And open it back up. The reactor comes with it.
                    controller(test).command(10, 0, 1.0);
                })
                .thenExecuteFor(1600, () -> {
                    runPlant(test);
                    alarmed.addAll(core(test).alarms());
                })
                .thenExecute(() -> {
                    final ReactorCore c = core(test);
                    // Recovery must beat the saved half-flow reading by more than 0.10: if half
                    // flow held 0.60, the power must now exceed 0.70.
                    test.assertTrue(c.fissionPower() > throttled[0] + 0.10,
                            "the power did not come back with the flow: " + c.fissionPower());
                    test.assertTrue(!c.tripped(), "tripped coming back to full flow on " + c.tripCause());

                    // Damage alarms from any of the three phases fail the test, even if they have
                    // since cleared.
                    test.assertTrue(!alarmed.contains(Alarm.CLADDING_DAMAGE)
                                    && !alarmed.contains(Alarm.FUEL_MELT)
                                    && !alarmed.contains(Alarm.PRESSURE_BOUNDARY_BREACH),
                            "the plant was damaged: " + alarmed);

                    // Reports the final power, the peak void as a percentage, the pressure in MPa
                    // and the half-flow power.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] BWR at %.2f of full power, %.0f%% void, %.2f MPa; half flow held %.2f",
                            c.fissionPower(), c.maxVoid() * 100.0, c.pressure() / 1.0e6, throttled[0]));
                })
                .thenSucceed();
    }
}
