package dev.criticality.test;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.turbine.ModTurbine;
import dev.criticality.content.turbine.RotorBlock;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.platform.Caps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** On-world checks for the steam turbine's lifecycle and its steam-to-power run. */
public final class TurbineTests {

	/**
	 * All positions are relative to the test structure; ORIGIN is the turbine's lowest corner,
	 * leaving one block of margin.
	 */
	private static final BlockPos ORIGIN = new BlockPos(1, 1, 1);

	/**
	 * Middle of the north wall (z=0) at shaft height, so the controller replaces a casing block of
	 * the shell.
	 */
	private static final BlockPos CONTROLLER = ORIGIN.offset(2, 2, 0);

	/**
	 * Centre of the middle interior layer; the only shaft position checked for the FORMED state.
	 */
	private static final BlockPos SHAFT = ORIGIN.offset(2, 2, 2);

	/**
	 * West wall (x=0) on the shaft's row, which is why the fill goes in through Direction.WEST.
	 */
	private static final BlockPos FLUID_PORT = ORIGIN.offset(0, 2, 2);

	/**
	 * East wall (x=4) on the shaft's row, which is why power is read from Direction.EAST.
	 */
	private static final BlockPos ENERGY_PORT = ORIGIN.offset(4, 2, 2);

	private TurbineTests() {
	}

	/** Builds a 5x5x5 turbine: casing shell, bearing, shaft with blades, coils and condenser tubes, and its ports. */
	private static void build(GameTestHelper helper) {
		// Shell pass: every cell with a coordinate of 0 or 4 on any axis, so 125 - 27 = 98 casing
		// blocks.
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 5; y++) {
				for (int z = 0; z < 5; z++) {
					var wall = x == 0 || x == 4 || y == 0 || y == 4 || z == 0 || z == 4;
					if (wall)
						helper.setBlock(ORIGIN.offset(x, y, z), ModTurbine.CASING.get());
				}
			}
		}
		// The bearing takes the floor's centre casing, directly under the shaft column.
		helper.setBlock(ORIGIN.offset(2, 0, 2), ModTurbine.BEARING.get());
		// Three interior layers, each with the shaft at the centre and eight ring blocks around
		// it.
		for (var level = 1; level <= 3; level++) {
			helper.setBlock(ORIGIN.offset(2, level, 2), ModTurbine.SHAFT.get());
			for (var dx = -1; dx <= 1; dx++)
				for (var dz = -1; dz <= 1; dz++) {
					// Skips the centre cell so the ring does not overwrite the shaft.
					if (dx == 0 && dz == 0)
						continue;
					// Layer 1 gets blades, layer 2 coils, layer 3 condenser tubes.
					helper.setBlock(ORIGIN.offset(2 + dx, level, 2 + dz), switch (level) {
					case 1 -> ModTurbine.BLADE.get();
					case 2 -> ModTurbine.COIL.get();
					default -> ModTurbine.CONDENSER_TUBES.get();
					});
				}
		}
		// The ports and controller overwrite wall casing; the controller is placed last so it sees
		// the finished structure.
		helper.setBlock(FLUID_PORT, ModStructures.FLUID_PORT.get());
		helper.setBlock(ENERGY_PORT, ModStructures.ENERGY_PORT.get());
		helper.setBlock(CONTROLLER, ModTurbine.CONTROLLER.get());
	}

	/** Returns the controller placed by {@link #build}. */
	private static TurbineControllerBlockEntity controller(GameTestHelper helper) {
		return controller(helper, CONTROLLER);
	}

	private static TurbineControllerBlockEntity controller(GameTestHelper helper, BlockPos pos) {
		// Fails the test with the position in the message if the block entity is missing or of
		// another type.
		if (helper.getBlockEntity(pos) instanceof TurbineControllerBlockEntity turbine)
			return turbine;
		throw new GameTestAssertException("no turbine controller at " + pos);
	}

	/** Forms the turbine, then breaks its wall and checks everything falls apart again. */
	public static void turbineFormsAndBreaks(GameTestHelper helper) {
		build(helper);
		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper).isFormed(), "the turbine did not form"))
				.thenExecute(() -> {
					// the formed shaft is hidden so the renderer can draw the rotor
					helper.assertTrue(helper.getBlockState(SHAFT).getValue(RotorBlock.FORMED),
							"the formed rotor should be hidden for the renderer");
					// take a corner casing out of the wall
					helper.setBlock(ORIGIN.offset(4, 4, 4), Blocks.AIR);
				})
				.thenWaitUntil(() -> helper.assertTrue(!controller(helper).isFormed(),
						"breaking a casing block did not unform the turbine"))
				.thenExecute(() -> helper.assertTrue(!helper.getBlockState(SHAFT).getValue(RotorBlock.FORMED),
						"the rotor stayed hidden after the turbine came apart"))
				.thenSucceed();
	}

	/**
	 * Drives the turbine with piped-in high-pressure steam and water: it spins up, its coil makes
	 * power, the condenser makes condensate, and the energy port offers the power.
	 */
	public static void turbineMakesPower(GameTestHelper helper) {
		build(helper);
		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper).isFormed(), "the turbine did not form"))
				.thenWaitUntil(() -> {
					var turbine = controller(helper);
					// The fills repeat on every poll until energy appears, so steam and water keep
					// flowing while the rotor spins up.
					var fillPort = Caps.fluids(helper.getLevel(), helper.absolutePos(FLUID_PORT), Direction.WEST);
					// A null port means the capability was not found at that face; asserting first
					// avoids a null dereference.
					helper.assertTrue(fillPort != null, "the fluid port exposes no tanks");
					fillPort.fill(ModFluids.HIGH_PRESSURE_STEAM.get(), 1000, false);
					fillPort.fill(Fluids.WATER, 1000, false);
					helper.assertTrue(turbine.energy().stored() > 0,
							"no energy yet (" + Math.round(turbine.rpm()) + " rpm, " + turbine.status() + ")");
				})
				.thenExecute(() -> {
					var turbine = controller(helper);
					// Checked after energy is seen, on the assumption that steam has already
					// passed through the condenser by then.
					helper.assertTrue(turbine.condensate().amount() > 0, "the condenser made no condensate");
					// A simulated extract of 1 checks only that power is offered, without draining
					// it.
					var out = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.EAST);
					helper.assertTrue(out != null && out.extract(1, true) > 0, "the energy port offers no power");
				})
				.thenSucceed();
	}

	/**
	 * The whole chain: a combustion boiler makes the steam and a turbine converts it to power.
	 */
	public static void boilerFeedsTurbine(GameTestHelper helper) {
		// a small turbine: y 2..5, x/z 1..5
		var origin = new BlockPos(1, 2, 1);
		// Shell is 5 wide, 4 tall and 5 deep: y=0 is the floor and y=3 the roof, leaving two
		// interior layers.
		for (var x = 0; x < 5; x++)
			for (var y = 0; y < 4; y++)
				for (var z = 0; z < 5; z++)
					if (x == 0 || x == 4 || y == 0 || y == 3 || z == 0 || z == 4)
						helper.setBlock(origin.offset(x, y, z), ModTurbine.CASING.get());
		helper.setBlock(origin.offset(2, 0, 2), ModTurbine.BEARING.get());
		// the fluid port replaces a casing block of the floor
		helper.setBlock(origin.offset(1, 0, 2), ModStructures.FLUID_PORT.get());
		helper.setBlock(origin.offset(2, 1, 2), ModTurbine.SHAFT.get());
		helper.setBlock(origin.offset(2, 2, 2), ModTurbine.SHAFT.get());
		helper.setBlock(origin.offset(3, 1, 2), ModTurbine.BLADE.get());
		// a row of condenser tubes at x=1 on the lowest interior layer
		helper.setBlock(origin.offset(1, 1, 1), ModTurbine.CONDENSER_TUBES.get());
		helper.setBlock(origin.offset(1, 1, 2), ModTurbine.CONDENSER_TUBES.get());
		helper.setBlock(origin.offset(1, 1, 3), ModTurbine.CONDENSER_TUBES.get());
		helper.setBlock(origin.offset(3, 2, 2), ModTurbine.COIL.get());

		// the boiler sits directly below the fluid port in the turbine's floor
		var boilerPos = origin.offset(1, -1, 2);
		// The block entity exists only once the block is placed, so it is looked up right after
		// setBlock.
		helper.setBlock(boilerPos, ModMachines.COMBUSTION_BOILER.get());
		if (!(helper.getBlockEntity(boilerPos) instanceof CombustionBoilerBlockEntity boiler))
			throw new GameTestAssertException("no boiler block entity");
		// Sixteen coal in slot 0 gives the boiler fuel for the whole run.
		boiler.fuel().set(0, new ItemStack(Items.COAL, 16));
		// the controller goes in last
		var controllerPos = origin.offset(2, 2, 0);
		// Placed last so the structure is complete when the controller first checks it.
		helper.setBlock(controllerPos, ModTurbine.CONTROLLER.get());

		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(controller(helper, controllerPos).isFormed(), "the turbine did not form"))
				.thenWaitUntil(() -> {
					var turbine = controller(helper, controllerPos);
					// keep the boiler fed with water and the condenser with cooling water,
					// and empty the condensate
					boiler.water().set(Fluids.WATER, 8000);
					turbine.coolingWater().set(Fluids.WATER, turbine.coolingWater().capacity());
					turbine.condensate().set(Fluids.EMPTY, 0);
					helper.assertTrue(turbine.energy().stored() > 0,
							"no energy yet (" + Math.round(turbine.rpm()) + " rpm, " + turbine.steam().amount()
									+ " mB of steam, " + turbine.status() + ", boiler " + boiler.status() + ")");
				})
				.thenSucceed();
	}
}
