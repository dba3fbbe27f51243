package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.MoltenSaltReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.MoltenSaltSink;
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
 * End-to-end tests for the molten salt reactor: the build in-game, the fuel loop
 * filling and running, and the drain.
 */
public final class MsrTests {

	private MsrTests() {
	}

	/** Where the structure is built in the test room. */
	private static final BlockPos CORNER = new BlockPos(1, 1, 1);

	/** The access port, energy port and feedwater port, relative to the corner. */
	private static final BlockPos ACCESS_PORT = CORNER.offset(11, 2, 7);

	private static final BlockPos ENERGY_PORT = CORNER.offset(17, 4, 11);

	private static final BlockPos FEEDWATER_PORT = CORNER.offset(17, 3, 9);

	/** Channel columns in the MSR's core. */
	private static final int COLUMNS = 37;

	private static final int PIECES = 10;

	private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
		// The blueprint gives the controller relative to the corner, so it is offset from CORNER
		// before the helper resolves it.
		BlockPos controller = CORNER.offset(MoltenSaltReactor.BLUEPRINT.controller());
		if (helper.getBlockEntity(controller) instanceof ReactorControllerBlockEntity reactor) {
			return reactor;
		}
		throw new GameTestAssertException("no MSR controller");
	}

	private static ReactorCore core(GameTestHelper helper) {
		ReactorCore core = controller(helper).core();
		if (core == null) {
			throw new GameTestAssertException("the MSR has no core yet");
		}
		return core;
	}

	private static MoltenSaltSink salt(GameTestHelper helper) {
		return (MoltenSaltSink) controller(helper).sink();
	}

	private static ItemHandler port(GameTestHelper helper) {
		ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.NORTH);
		if (port == null) {
			throw new GameTestAssertException("the access port offers no slots");
		}
		return port;
	}

	/** Put {@code stack} into the port, insisting that it all went in. */
	private static void feed(GameTestHelper helper, ItemStack stack) {
		ItemStack left = port(helper).insert(0, stack, false);
		helper.assertTrue(left.isEmpty(), "the port would not take " + left.getCount() + " of " + stack.getCount());
	}

	/**
	 * Keep the steam drum topped up with demineralized water and its steam emptied,
	 * and, if {@code power} is set, fill the pumps' energy store.
	 */
	private static void runPlant(GameTestHelper helper, boolean power) {
		SteamGeneratorSink steam = salt(helper).steam();

		FluidHandler feedwater = Caps.fluids(helper.getLevel(), helper.absolutePos(FEEDWATER_PORT), Direction.EAST);
		if (feedwater == null) {
			throw new GameTestAssertException("the feedwater port takes nothing");
		}
		// Only as much water as the drum has room for is offered, so the port is never asked to
		// take more than fits.
		feedwater.fill(ModFluids.DEMINERALIZED_WATER.get(), steam.waterSpace(), false);
		// The steam is thrown away every tick so the drum never fills and backs up the generator.
		steam.steam().set(Fluids.EMPTY, 0);

		if (power) {
			EnergyHandler energy = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.EAST);
			if (energy == null) {
				throw new GameTestAssertException("the energy port takes no power");
			}
			energy.insert(steam.pumpPower().capacity(), false);
		}
	}

	public static void msrBlueprintForms(GameTestHelper helper) {
		StructureTests.blueprintForms(helper, MoltenSaltReactor.BLUEPRINT);
	}

	/**
	 * The whole plant, driven the way an operator would: fill it with fuel, start it,
	 * and wait until the salt is running.
	 *
	 * <p>Asserts that a started reactor is full of fuel, that it makes power, that its
	 * salt carries reactivity off with the flow, and that fed and drawn salt keeps the
	 * pool's burnup.
	 */
	public static void msrFillsAndRuns(GameTestHelper helper) {
		MoltenSaltReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

		// Arrays so the lambdas of later steps can write values that the final log reads; filling
		// keeps level and reactivity, atPower keeps power, outlet temperature and steam.
		double[] filling = new double[2];
		double[] atPower = new double[3];
		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the MSR did not form"))
				.thenExecute(() -> {
					ReactorCore core = core(helper);
					helper.assertTrue(core.zoneCount() == COLUMNS, "the core has " + core.zoneCount() + " channel columns, not " + COLUMNS);
					helper.assertTrue(core.bankCount() == 2, "the core has " + core.bankCount() + " rod banks");
					helper.assertTrue(salt(helper).tankCapacity() == 8000,
							"the floor holds " + salt(helper).tankCapacity() + " mB of drain tank, not 8,000");
					helper.assertTrue(core.fuelLevel() < 0.01, "a new plant starts drained");

					feed(helper, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), PIECES));
					// Ten pieces are expected to make 5000 mB, 500 mB a piece, all in the drain
					// tank before any fill.
					helper.assertTrue(salt(helper).totalSalt() == 5000,
							"the tank holds " + salt(helper).totalSalt() + " mB");

					// Rods in, so that the fill is seen to be safe while it happens.
					controller(helper).command(11, 0, 1.0);
				})
				.thenExecuteFor(900, () -> runPlant(helper, true))
				.thenExecute(() -> {
					ReactorCore core = core(helper);
					filling[0] = core.fuelLevel();
					filling[1] = core.reactivity();
					// Over a fifth of the loop filled, while the reactivity must stay below -0.03,
					// which the log prints as -3000 pcm.
					helper.assertTrue(filling[0] > 0.2,
							"the salt should be rising into the loop, but the level is " + filling[0]);
					helper.assertTrue(filling[1] < -0.03,
							"with the rods in the filling core should be far from critical, not at " + filling[1]);

					controller(helper).startAt(1.0);
				})
				.thenExecuteFor(400, () -> runPlant(helper, true))
				.thenExecute(() -> {
					ReactorCore core = core(helper);
					atPower[0] = core.fissionPower();
					atPower[1] = core.outletTemperature();
					atPower[2] = salt(helper).steam().steam().amount();

					helper.assertTrue(!core.tripped(), "tripped at power on " + core.tripCause());
					// After 400 more ticks the fill must be complete; only then are power and flow
					// losses compared.
					helper.assertTrue(core.fuelLevel() > 0.999, "the loop should be full, not at " + core.fuelLevel());
					helper.assertTrue(atPower[0] > 0.9, "only " + atPower[0] + " of full power");
					// A circulation loss of 0.002 is 200 pcm once multiplied by 100000 as in the
					// log.
					helper.assertTrue(core.circulationLoss() > 0.002,
							"the flowing salt should carry off a couple of hundred pcm, not " + core.circulationLoss());

					// A spent piece fed in mixes its burnup into the pool.
					double before = salt(helper).burnup();
					feed(helper, MoltenSaltReactor.FUEL_SALT.get().create(1.0, 1.0));
					double after = salt(helper).burnup();

					// Each of the PIECES fed pieces is taken to carry the pool's burnup, so one
					// fully spent piece weighs in as one more share; with a pool at 0.10, (0.10 *
					// 10 + 1.0) / 11 is about 0.18.
					double expected = (before * PIECES + 1.0) / (PIECES + 1);
					helper.assertTrue(Math.abs(after - expected) < 1e-6,
							"the pool should be at " + expected + " burnup, not " + after);
					helper.assertTrue(Math.abs(core.circulatingBurnup() - after) < 1e-6,
							"and so should the salt in the core, not " + core.circulatingBurnup());

					// A piece taken out of the port carries the pool's burnup.
					ItemStack drawn = port(helper).extract(1, 1, false);
					helper.assertTrue(drawn.is(MoltenSaltReactor.FUEL_SALT.get()), "the port gave back " + drawn);
					helper.assertTrue(Math.abs(FuelElementItem.burnup(drawn) - after) < 1e-6,
							"salt drawn out should carry the pool's burnup, not " + FuelElementItem.burnup(drawn));

					Criticality.LOG.info(String.format(Locale.ROOT,
							"[test] MSR filled to %.2f with reactivity %.0f pcm and the rods in; at power %.2f with the salt at %.0f C, %.0f pcm carried off by the flow; a spent piece took the pool from %.4f to %.4f burnup",
							filling[0], filling[1] * 100000.0,
							atPower[0], Units.toCelsius(atPower[1]), core.circulationLoss() * 100000.0,
							before, after));
				})
				.thenSucceed();
	}

	/**
	 * The plant at power loses its power, and the salt drains into the tank before
	 * the core is damaged, without the protection tripping.
	 */
	public static void msrDrainsWhenItsPowerGoes(GameTestHelper helper) {
		MoltenSaltReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

		Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
		// Running maxima of coolant and fuel temperature over the whole run, for the log.
		double[] peaks = { 0.0, 0.0 };
		long[] drainedAt = { -1L };

		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the MSR did not form"))
				.thenExecute(() -> {
					feed(helper, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), PIECES));
					controller(helper).startAt(1.0);
				})
				.thenExecuteFor(200, () -> runPlant(helper, true))
				.thenExecute(() -> {
					helper.assertTrue(core(helper).fissionPower() > 0.9, "the MSR is not at power");

					ReactorControllerBlockEntity reactor = controller(helper);
					reactor.command(6, 0, 0.0);
					reactor.command(4, 0, 0.0);
				})
				.thenExecuteFor(2200, () -> {
					// Water is still supplied and steam removed, but the pumps get no energy, so
					// only the loss of pump power can drain the salt.
					runPlant(helper, false);

					ReactorCore core = core(helper);
					// Alarms are gathered every tick, since one raised and cleared mid-run would
					// be missed by a look at the end.
					seen.addAll(core.alarms());
					peaks[0] = Math.max(peaks[0], core.maxCoolantTemperature());
					peaks[1] = Math.max(peaks[1], core.maxFuelTemperature());
					// Only the first tick the level falls below 0.01 is kept; drainedAt stays -1
					// until then, which the final check reads as never drained.
					if (drainedAt[0] < 0 && core.fuelLevel() < 0.01) {
						drainedAt[0] = helper.getTick();
					}
				})
				.thenExecute(() -> {
					ReactorCore core = core(helper);
					MoltenSaltSink salt = salt(helper);

					Criticality.LOG.info(String.format(Locale.ROOT,
							"[test] MSR lost its power: drained by tick %d, fission power down to %.1e, salt peaked at %.0f C; %d mB in the tank; alarms %s",
							drainedAt[0], core.fissionPower(), Units.toCelsius(peaks[0]), salt.tankSalt(), seen));

					// It drained because nothing drives the pump, not because anything tripped.
					helper.assertTrue(!core.tripped(), "the protection was off, but it tripped on " + core.tripCause());
					helper.assertTrue(drainedAt[0] >= 0, "the salt never drained: level " + core.fuelLevel());
					// Every mB of salt must be back in the tank; a part left in the loop fails
					// this even once the level reads under 0.01.
					helper.assertTrue(salt.tankSalt() == salt.totalSalt(), "the salt should all be in the tank");
					helper.assertTrue(!salt.fillWanted(), "and the plant should stay drained until somebody fills it");

					// With its fuel gone the fission power is nothing either.
					helper.assertTrue(core.fissionPower() < 1e-3,
							"with its fuel gone the core should be shut down, not at " + core.fissionPower());
					helper.assertTrue(!seen.contains(Alarm.CLADDING_DAMAGE) && !seen.contains(Alarm.FUEL_MELT),
							"the drain should have come in time: " + seen);
				})
				.thenSucceed();
	}

	/**
	 * The plant at power with the salt kept in the loop runs until its meltdown
	 * starts, which is then handed to {@link MeltdownTests#defuse}.
	 */
	public static void msrCanBeDestroyed(GameTestHelper helper) {
		MoltenSaltReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
		// Kept apart from the controller lookup so that the meltdown step gets the position even
		// after the block entity is gone.
		BlockPos controllerPos = CORNER.offset(MoltenSaltReactor.BLUEPRINT.controller());

		long[] started = new long[1];
		double[] hottest = new double[1];

		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the MSR did not form"))
				.thenExecute(() -> {
					feed(helper, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), PIECES));
					controller(helper).startAt(1.0);
				})
				.thenExecuteFor(200, () -> runPlant(helper, true))
				.thenExecute(() -> {
					helper.assertTrue(core(helper).fissionPower() > 0.9, "the MSR is not at power");

					ReactorControllerBlockEntity reactor = controller(helper);
					reactor.command(6, 0, 0.0);
					reactor.command(1, 0, 0.0);
					started[0] = helper.getTick();
				})
				.thenWaitUntil(() -> {
					// The pumps stay powered so the salt is held in the loop; a drain here fails
					// the step at once through the level check.
					runPlant(helper, true);

					ReactorCore core = core(helper);
					hottest[0] = Math.max(hottest[0], core.maxCoolantTemperature());

					// The salt must stay in the loop the whole way.
					helper.assertTrue(core.fuelLevel() > 0.99,
							String.format(Locale.ROOT, "the salt drained at %.0f C with the protection off",
									Units.toCelsius(hottest[0])));

					// The wait repeats until the meltdown runs; its message reports salt
					// temperature and the worst channel damage.
					helper.assertTrue(controller(helper).meltdown().running(),
							String.format(Locale.ROOT, "still standing: salt at %.0f C, Hastelloy %.0f%% gone",
									Units.toCelsius(core.maxCoolantTemperature()), maxDamage(core) * 100.0));
				})
				.thenExecute(() -> {
					Criticality.LOG.info(String.format(Locale.ROOT,
							"[test] MSR salt peaked at %.0f C and never drained", Units.toCelsius(hottest[0])));
					MeltdownTests.defuse(helper, controllerPos, "MSR", started[0]);
				})
				.thenSucceed();
	}

	/**
	 * The highest damage over all channel columns; 0.0 when the core has no zones.
	 */
	private static double maxDamage(ReactorCore core) {
		double worst = 0.0;
		for (int zone = 0; zone < core.zoneCount(); zone++) {
			worst = Math.max(worst, core.zoneDamage(zone));
		}
		return worst;
	}
}
