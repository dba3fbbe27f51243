package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.RbmkReactor;
import dev.criticality.core.Units;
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
import net.minecraft.world.level.material.Fluids;

/** The RBMK, from an empty building to a full-power stack and back down. */
public final class RbmkTests {
	/** Where the structure is built, and its ports relative to that corner. */
	private static final BlockPos CORNER = new BlockPos(1, 1, 1);
	/**
	 * Port offsets count from the corner and match the blueprint built facing south; building it
	 * another way would put the ports elsewhere.
	 */
	private static final BlockPos ACCESS_PORT = CORNER.offset(8, 8, 9);
	private static final BlockPos ENERGY_PORT = CORNER.offset(6, 4, 2);
	private static final BlockPos FEEDWATER_PORT = CORNER.offset(2, 4, 7);

	/** Fuel channels in the stack. */
	private static final int CHANNELS = 90;

	private RbmkTests() {}

	private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
		var at = CORNER.offset(RbmkReactor.BLUEPRINT.controller());
		if (!(helper.getBlockEntity(at) instanceof ReactorControllerBlockEntity controller)) {
			throw new GameTestAssertException("no RBMK controller");
		}
		return controller;
	}

	private static ReactorCore core(GameTestHelper helper) {
		var core = controller(helper).core();
		if (core == null) {
			throw new GameTestAssertException("the RBMK has no core yet");
		}
		return core;
	}

	private static DirectCycleSink plant(GameTestHelper helper) {
		// The cast assumes the RBMK controller's sink is always a direct-cycle plant; any other
		// sink throws a ClassCastException here.
		return (DirectCycleSink) controller(helper).sink();
	}

	/** Load a fuel rod into every slot of the access port; returns how many went in. */
	private static int loadFuel(GameTestHelper helper) {
		var level = helper.getLevel();
		ItemHandler fuel = Caps.items(level, helper.absolutePos(ACCESS_PORT), Direction.UP);
		if (fuel == null) {
			throw new GameTestAssertException("the access port offers no fuel slots");
		}
		int loaded = 0;
		for (int slot = 0; slot < fuel.slots(); slot++) {
			var rod = new ItemStack(RbmkReactor.FUEL_ROD.get());
			// A rod counts only when the whole stack goes in, so a slot that refuses it or takes
			// part of it is left out of the count.
			if (fuel.insert(slot, rod, false).isEmpty()) {
				loaded++;
			}
		}
		return loaded;
	}

	/** Keep the plant fed and powered for a tick: water in, steam out, full power to the pumps. */
	private static void runPlant(GameTestHelper helper) {
		var plant = plant(helper);
		var level = helper.getLevel();
		FluidHandler feed = Caps.fluids(level, helper.absolutePos(FEEDWATER_PORT), Direction.WEST);
		if (feed == null) {
			throw new GameTestAssertException("the feedwater port offers no tanks");
		}
		// The feed is filled by exactly the space left in the plant's feedwater tank, so calling
		// this every tick keeps it topped up without overfilling.
		feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.feedwater().space(), false);
		/* Empty the steam outlet. */
		plant.steam().set(Fluids.EMPTY, 0);
		EnergyHandler power = Caps.energy(level, helper.absolutePos(ENERGY_PORT), Direction.NORTH);
		if (power == null) {
			throw new GameTestAssertException("the energy port takes no power");
		}
		// One full pump-buffer's worth of energy goes in per call, keeping the pumps at full power
		// while this runs.
		power.insert(plant.pumpPower().capacity(), false);
	}

	/** The RBMK blueprint builds and forms. */
	public static void rbmkBlueprintForms(GameTestHelper helper) {
		StructureTests.blueprintForms(helper, RbmkReactor.BLUEPRINT);
	}

	/**
	 * Run the RBMK at full power with its plant attached, then lose the pumps. The voids must
	 * grow and the protection must trip the reactor before the core is damaged.
	 */
	public static void rbmkTripsWhenTheFlowFalls(GameTestHelper helper) {
		RbmkReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
		Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
		// Slots: 0 is fission power at full power, 1 is the largest void at full power, 2 is the
		// graphite temperature (first before, then after the run), and 3 is the largest void after
		// the pumps stop.
		double[] atPower = new double[4];
		helper.startSequence()
			.thenWaitUntil(
				() -> helper.assertTrue(controller(helper).core() != null, "the RBMK did not form")
			)
			.thenExecute(() -> {
				helper.assertTrue(
					core(helper).zoneCount() == CHANNELS,
					"the charge face has " + core(helper).zoneCount() + " channels, not " + CHANNELS
				);
				helper.assertTrue(
					core(helper).bankCount() == 3,
					"the RBMK has " + core(helper).bankCount() + " rod banks, not 3"
				);
				// Every one of the 90 channels must take a rod, or the stack would not reach full
				// power.
				helper.assertTrue(loadFuel(helper) == CHANNELS, "the fuel did not all go in");
				runPlant(helper);
				// Start is asked for only after the plant is fed and powered, so the first ticks
				// at power already have flow.
				controller(helper).startAt(1.0);
			})
			/* Record the graphite temperature before the power run, to show it heat. */
			.thenExecute(
				() -> atPower[2] = core(helper).zoneModeratorTemperature(core(helper).zoneCount() / 2)
			)
			.thenExecuteFor(400, () -> {
				runPlant(helper);
				ReactorCore running = core(helper);
				seen.addAll(running.alarms());
				helper.assertTrue(
					!running.tripped(),
					"tripped at full power on " + running.tripCause()
				);
			})
			.thenExecute(() -> {
				ReactorCore up = core(helper);
				atPower[0] = up.fissionPower();
				atPower[1] = up.maxVoid();
				/* Full power is held steady. */
				helper.assertTrue(
					Math.abs(atPower[0] - 1) < 0.1,
					"full power drifted to " + atPower[0]
				);
				/* The stack is boiling. */
				helper.assertTrue(
					atPower[1] > 0.3,
					"a boiling stack should be full of steam, not " + atPower[1]
				);
				/* And that steam reaches the plant. */
				double steam = up.heatDelivered() / 0.05;
				helper.assertTrue(
					steam > 1e8,
					"only " + steam + " W of steam leaving"
				);
				/* And the stack itself is warming. */
				double stack = up.zoneModeratorTemperature(up.zoneCount() / 2);
				helper.assertTrue(
					stack > atPower[2] + 2,
					"the stack is not warming: "
						+ Units.toCelsius(atPower[2]) + " to " + Units.toCelsius(stack) + " C"
				);
				atPower[2] = stack;
				helper.assertTrue(
					controller(helper).shutDownForFuelling(),
					"the RBMK will not move fuel at power"
				);
				/* Then stop the pumps. */
				atPower[3] = up.maxVoid();
				// Command 8 is what stops the pumps in this test; the 1200 ticks that follow keep
				// feeding water and draining steam, so only the flow is lost.
				controller(helper).command(8, 0, 0);
			})
			.thenExecuteFor(1200, () -> {
				runPlant(helper);
				ReactorCore down = core(helper);
				seen.addAll(down.alarms());
				/* Track the largest void seen. */
				atPower[3] = Math.max(atPower[3], down.maxVoid());
			})
			.thenExecute(() -> {
				ReactorCore gone = core(helper);
				helper.assertTrue(
					gone.tripped(),
					"losing the pumps should have tripped this reactor"
				);
				helper.assertTrue(
					atPower[3] > atPower[1] + 0.02,
					"the voids should have grown with the flow gone: "
						+ atPower[3] + " against " + atPower[1]
				);
				helper.assertTrue(
					!seen.contains(Alarm.FUEL_MELT)
						&& !seen.contains(Alarm.PRESSURE_BOUNDARY_BREACH),
					"the protection let the core be damaged: " + seen
				);
				Criticality.LOG.info(String.format(
					Locale.ROOT,
					"[test] RBMK held %.2f of full power with %.0f%% void, stack at %.0f C and climbing;"
						+ " losing the pumps took the void to %.0f%% and tripped it on %s",
					atPower[0],
					atPower[1] * 100,
					Units.toCelsius(atPower[2]),
					atPower[3] * 100,
					gone.tripCause()
				));
			})
			.thenSucceed();
	}
}
