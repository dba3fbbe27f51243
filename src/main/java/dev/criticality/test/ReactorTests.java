package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.reactor.GraphitePile;
import dev.criticality.content.reactor.TrigaReactor;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Bounds;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.state.BlockState;

/** Reactors built from their blueprints and driven from the console. */
public final class ReactorTests {
	private ReactorTests() {}

	private static ReactorControllerBlockEntity controller(GameTestHelper helper, BlockPos at) {
		if (!(helper.getBlockEntity(at) instanceof ReactorControllerBlockEntity controller)) {
			throw new GameTestAssertException("no reactor controller at " + at);
		}
		return controller;
	}

	private static ReactorCore core(GameTestHelper helper, BlockPos at) {
		var core = controller(helper, at).core();
		if (core == null) {
			throw new GameTestAssertException("the reactor has no core yet");
		}
		return core;
	}

	/** A pile forms, is brought to a low setpoint from the console, and scrams on command. */
	public static void pileGoesCriticalAndScrams(GameTestHelper helper) {
		Blueprint blueprint = GraphitePile.BLUEPRINT;
		var corner = new BlockPos(1, 1, 1);
		blueprint.build(helper.getLevel(), helper.absolutePos(corner), Direction.SOUTH);
		var at = corner.offset(blueprint.controller());
		// Holds the power at the setpoint so the scram can be judged against it.
		double[] held = new double[1];
		helper.startSequence()
			.thenWaitUntil(
				() -> helper.assertTrue(controller(helper, at).core() != null, "the pile did not form")
			)
			.thenIdle(40)
			.thenExecute(() -> {
				/* Formed with every rod in: dormant, and not tripped for a reason nobody set. */
				var dormant = core(helper, at);
				helper.assertTrue(
					!dormant.tripped(),
					"the pile tripped with nobody at the controls: " + dormant.tripCause()
				);
				helper.assertTrue(
					dormant.fissionPower() < 1e-6,
					"a pile with its rods in is at " + dormant.fissionPower()
				);
				/* Now drive it from the console. */
				var console = controller(helper, at);
				// Command 4 with 1.0, then command 5 with 0.001, drive the pile from the console;
				// the check below expects the power to settle between 0.0007 and 0.0015.
				console.command(4, 0, 1.0);
				console.command(5, 0, 0.001);
			})
			.thenWaitUntil(() -> {
				/* The console has moved the rods out and is holding the setpoint. */
				var running = core(helper, at);
				helper.assertTrue(
					!running.tripped(),
					"tripped on " + running.tripCause() + " at power " + running.fissionPower()
				);
				// Holding means the power sits in the band and the startup rate is under 0.2 DPM,
				// so a pass on the way through the band does not count.
				helper.assertTrue(
					running.fissionPower() > 0.0007
						&& running.fissionPower() < 0.0015
						&& Math.abs(running.startupRate()) < 0.2,
					"not holding the setpoint yet: power " + running.fissionPower()
						+ ", rate " + running.startupRate() + " DPM, rods " + running.bank(0).insertion()
				);
			})
			.thenExecute(() -> {
				held[0] = core(helper, at).fissionPower();
				// Command 2 is the scram; the wait below needs a trip and power under a fifth of
				// the held value.
				controller(helper, at).command(2, 0, 0);
			})
			.thenWaitUntil(() -> {
				var dead = core(helper, at);
				helper.assertTrue(
					dead.tripped() && dead.fissionPower() < held[0] * 0.2,
					"the scram did not shut the pile down: power " + dead.fissionPower()
				);
			})
			.thenSucceed();
	}

	/**
	 * A TRIGA brought to low power from the console and then pulsed must peak well above full
	 * power without melting its fuel, and shut itself down afterwards.
	 */
	public static void trigaPulses(GameTestHelper helper) {
		Blueprint blueprint = TrigaReactor.BLUEPRINT;
		var corner = new BlockPos(1, 1, 1);
		blueprint.build(helper.getLevel(), helper.absolutePos(corner), Direction.SOUTH);
		var at = corner.offset(blueprint.controller());
		double[] before = new double[5];
		helper.startSequence()
			.thenWaitUntil(
				() -> helper.assertTrue(controller(helper, at).core() != null, "the TRIGA did not form")
			)
			.thenIdle(40)
			.thenExecute(() -> {
				var dormant = core(helper, at);
				helper.assertTrue(
					!dormant.tripped(),
					"the TRIGA tripped with nobody at the controls: " + dormant.tripCause()
				);
				/* Drive it from the console. */
				var console = controller(helper, at);
				console.command(4, 0, 1.0);
				// The TRIGA goes to a setpoint of 0.0001, and the wait below accepts power between
				// 5e-5 and 0.0002 with a rate under 0.3.
				console.command(5, 0, 0.0001);
			})
			.thenWaitUntil(() -> {
				var running = core(helper, at);
				helper.assertTrue(
					!running.tripped(),
					"tripped on " + running.tripCause() + " at power " + running.fissionPower()
				);
				helper.assertTrue(
					running.fissionPower() > 5e-5
						&& running.fissionPower() < 0.0002
						&& Math.abs(running.startupRate()) < 0.3,
					"not holding low power yet: power " + running.fissionPower()
						+ ", rate " + running.startupRate()
				);
			})
			.thenExecute(() -> {
				/* Record the state around the pulse command, for the failure message. */
				var steady = core(helper, at);
				before[0] = steady.fissionPower();
				before[1] = steady.reactivity();
				before[2] = steady.bank(3).insertion();
				before[3] = steady.bankCount();
				// Bank 3 insertion is read before and right after command 7 to show whether the
				// pulse moved the transient rod straight away.
				controller(helper, at).command(7, 0, 0);
				before[4] = steady.bank(3).insertion();
			})
			.thenIdle(20)
			.thenExecute(() -> {
				var pulsed = core(helper, at);
				double peak = pulsed.peakFissionPower();
				/* The pulse goes well above full power. */
				helper.assertTrue(
					peak > 5,
					"the pulse only reached " + peak + " of full power."
						+ " Before: power " + before[0] + ", reactivity " + before[1]
						+ ", transient rod " + before[2] + " of " + (int) before[3]
						+ " banks, rod right after the command " + before[4]
						+ ". After: rod " + pulsed.bank(3).insertion()
						+ ", scrammed " + pulsed.bank(3).scrammed()
						+ ", tripped " + pulsed.tripped() + " (" + pulsed.tripCause() + ")"
						+ ", reactivity " + pulsed.reactivity()
						+ ", fuel " + pulsed.maxFuelTemperature() + " K"
				);
				/* The fuel has not melted. */
				helper.assertTrue(
					pulsed.maxFuelTemperature() < TrigaReactor.DESIGN.fuelMeltingPoint,
					"the fuel reached " + pulsed.maxFuelTemperature() + " K in the pulse"
				);
				Criticality.LOG.info(
					"[test] TRIGA pulse peaked at {} times full power; fuel {} K",
					peak,
					pulsed.maxFuelTemperature()
				);
			})
			.thenWaitUntil(() -> {
				/* It shuts itself down after the pulse. */
				var settled = core(helper, at);
				// After the pulse the reactor must trip on its own and fall below 0.01 of full
				// power without any further command.
				helper.assertTrue(
					settled.tripped() && settled.fissionPower() < 0.01,
					"the TRIGA did not shut down after the pulse: power " + settled.fissionPower()
				);
			})
			.thenSucceed();
	}

	/**
	 * With every control rod moved into the transient bank, the console refuses to pulse it
	 * while the protection is on, fires it once the protection is off, and the fuel melts.
	 */
	public static void trigaCanBeDestroyed(GameTestHelper helper) {
		Blueprint blueprint = TrigaReactor.BLUEPRINT;
		var corner = new BlockPos(1, 1, 1);
		blueprint.build(helper.getLevel(), helper.absolutePos(corner), Direction.SOUTH);
		var at = corner.offset(blueprint.controller());
		long[] started = new long[1];
		helper.startSequence()
			.thenWaitUntil(
				() -> helper.assertTrue(controller(helper, at).core() != null, "the TRIGA did not form")
			)
			/* Move every control rod into the transient bank (bank 3). */
			.thenExecute(() -> {
				var formed = controller(helper, at);
				Bounds bounds = formed.formedBounds();
				// Every block inside the formed bounds is scanned, and each control rod not
				// already in bank 3 is moved into it.
				for (BlockPos slot : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
					BlockState state = helper.getLevel().getBlockState(slot);
					if (state.getBlock() instanceof ControlRodBlock
						&& state.getValue(ControlRodBlock.BANK) != 3) {
						helper.getLevel().setBlock(
							slot,
							state.setValue(ControlRodBlock.BANK, 3),
							3
						);
					}
				}
				// Until the rescan runs the core still has the old bank layout; pulseWorth is
				// polled until it counts the moved rods.
				formed.requestRescan();
			})
			/* The transient bank is now worth more than $3.50. */
			.thenWaitUntil(
				() -> helper.assertTrue(
					controller(helper, at).pulseWorth() > 3.5,
					"the transient bank is only worth $" + controller(helper, at).pulseWorth()
				)
			)
			.thenExecute(() -> {
				var reactor = controller(helper, at);
				var core = core(helper, at);
				/* Pulse with the protection on: refused. */
				reactor.command(7, 0, 0);
				// Protection on, command 7 must leave the transient bank fully in, above 0.99
				// insertion.
				helper.assertTrue(
					core.bank(3).insertion() > 0.99,
					String.format(
						Locale.ROOT,
						"the protection fired a $%.2f pulse",
						reactor.pulseWorth()
					)
				);
				/* Turn the protection off and pulse again. */
				reactor.command(6, 0, 0);
				reactor.command(7, 0, 0);
				helper.assertTrue(
					core.bank(3).insertion() < 0.01,
					"with the protection off the console should fire whatever is in the bank"
				);
				// Records the tick the pulse fired so the meltdown check afterwards can measure
				// time from it.
				started[0] = helper.getTick();
				Criticality.LOG.info(String.format(
					Locale.ROOT,
					"[test] TRIGA with every rod in the transient bank: $%.2f,"
						+ " refused with the protection on and fired with it off",
					reactor.pulseWorth()
				));
			})
			/* Wait for the meltdown to start. */
			.thenWaitUntil(() -> helper.assertTrue(
				controller(helper, at).meltdown().running(),
				"the fuel held: " + core(helper, at).maxFuelTemperature() + " K"
			))
			.thenExecute(() -> MeltdownTests.defuse(helper, at, "TRIGA", started[0]))
			.thenSucceed();
	}
}
