/*
 * Game tests that each place one power source in the test space, give it fuel, heat, water or an
 * open sky, then poll with succeedWhen until its output passes a threshold. The private helpers
 * are shared across tests: at fetches a block entity of the expected type or fails, noon fixes
 * time and weather, openSky clears a shaft above a column up to the heightmap, and skyReport
 * builds the sky details appended to failure messages. The solar tests call noon and openSky
 * before placing their blocks.
 */
package dev.criticality.test;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.power.BetavoltaicBlockEntity;
import dev.criticality.content.power.FuelCellBlockEntity;
import dev.criticality.content.power.GasTurbineBlockEntity;
import dev.criticality.content.power.GeneratorBlockEntity;
import dev.criticality.content.power.GeothermalBlockEntity;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.power.PowerMachineBlockEntity;
import dev.criticality.content.power.Sky;
import dev.criticality.content.power.SolarReceiverBlockEntity;
import dev.criticality.content.power.StirlingEngineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;

/**
 * End-to-end tests for the power line: each source set up the way a player
 * would, left to report what it makes.
 */
public final class PowerTests {

	private PowerTests() {
	}

	/**
	 * Returns the block entity at a test-relative position cast to the given type; isInstance is
	 * false for null, so an empty position also throws, with "found null" in the message.
	 */
	private static <T extends BlockEntity> T at(GameTestHelper helper, BlockPos pos, Class<T> type) {
		BlockEntity entity = helper.getBlockEntity(pos);
		if (!type.isInstance(entity)) {
			throw new GameTestAssertException(
					"expected " + type.getSimpleName() + " at " + pos + ", found " + entity);
		}
		return type.cast(entity);
	}

	/** Set the time to noon and the weather to clear. */
	private static void noon(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Day time 6000 is noon; the weather is then set to stay clear for 12000 ticks with rain
		// and thunder off.
		level.setDayTime(6000L);
		level.setWeatherParameters(12000, 0, false, false);
	}

	/**
	 * What the sky looks like from above {@code pos}, for a failing assert to say
	 * which answer was missing.
	 */
	private static String skyReport(GameTestHelper helper, BlockPos pos) {
		ServerLevel level = helper.getLevel();
		BlockPos absolute = helper.absolutePos(pos);
		// The MOTION_BLOCKING heightmap position is the first space above the highest blocking
		// block, so top.below() names that block in the report.
		BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, absolute);
		return " (sky open " + Sky.open(level, absolute)
				+ ", elevation " + Sky.elevation(level)
				+ ", time " + level.getDayTime()
				+ ", cloud " + Sky.cloud(level, absolute)
				+ ", heightmap top " + top.getY()
				+ " at " + level.getBlockState(top.below())
				+ ", block y " + absolute.getY() + ")";
	}

	/**
	 * Clear every block above each column up to the heightmap top, so that the
	 * column sees the sky.
	 */
	private static void openSky(GameTestHelper helper, BlockPos... columns) {
		ServerLevel level = helper.getLevel();
		for (BlockPos column : columns) {
			BlockPos start = helper.absolutePos(column);
			// Clearing starts one block above the column, so the column's own block is kept, and
			// runs up to and including the heightmap Y.
			int top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, start).getY();
			for (int y = start.getY() + 1; y <= top; y++) {
				BlockPos pos = new BlockPos(start.getX(), y, start.getZ());
				if (!level.getBlockState(pos).isAir()) {
					// Flag 2 sends the change to clients without notifying neighbouring blocks.
					level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				}
				// Fluids and falling blocks beside the shaft would come into it; wall them off with glass.
				for (Direction side : Direction.Plane.HORIZONTAL) {
					BlockPos wall = pos.relative(side);
					BlockState state = level.getBlockState(wall);
					// Only a side holding a fluid or a falling block is walled with glass; air and
					// other solid blocks beside the shaft are left as they are.
					if (state.getFluidState().isEmpty() && !(state.getBlock() instanceof FallingBlock)) {
						continue;
					}
					level.setBlock(wall, Blocks.GLASS.defaultBlockState(), 2);
				}
			}
		}
	}

	/**
	 * Under a clear noon sky a polycrystalline panel makes power, and a
	 * multi-junction panel makes well over that.
	 */
	public static void solarPanelsMakePowerAtNoon(GameTestHelper helper) {
		noon(helper);
		BlockPos poly = new BlockPos(0, 1, 1);
		BlockPos multi = new BlockPos(2, 1, 1);
		openSky(helper, poly, multi);
		helper.setBlock(poly, ModPower.POLYCRYSTALLINE_SOLAR_PANEL.get());
		helper.setBlock(multi, ModPower.MULTIJUNCTION_SOLAR_PANEL.get());

		helper.succeedWhen(() -> {
			GeneratorBlockEntity a = at(helper, poly, GeneratorBlockEntity.class);
			GeneratorBlockEntity b = at(helper, multi, GeneratorBlockEntity.class);
			// Both conditions must hold on the same tick: for example, a polycrystalline panel at
			// 2000 W needs the multi-junction panel above 3600 W.
			helper.assertTrue(a.power() > 1500 && b.power() > a.power() * 1.8,
					"at noon a polycrystalline panel made " + a.power()
							+ " W and a multi-junction " + b.power() + skyReport(helper, poly));
		});
	}

	public static void trackerFollowsTheSun(GameTestHelper helper) {
		noon(helper);
		BlockPos pos = new BlockPos(1, 1, 1);
		openSky(helper, pos);
		helper.setBlock(pos, ModPower.SOLAR_TRACKER.get());

		helper.succeedWhen(() -> {
			GeneratorBlockEntity tracker = at(helper, pos, GeneratorBlockEntity.class);
			// A positive stored energy shows the output is being accumulated, not only reported as
			// power.
			helper.assertTrue(tracker.power() > 4000 && tracker.energy().stored() > 0,
					"the tracker makes " + tracker.power() + " W at noon" + skyReport(helper, pos));
		});
	}

	/** Three heliostats on open ground put heat into a raised receiver at noon. */
	public static void heliostatsHeatTheReceiver(GameTestHelper helper) {
		noon(helper);
		BlockPos receiver = new BlockPos(3, 5, 3);
		helper.setBlock(receiver, ModPower.SOLAR_RECEIVER.get());
		// Mirrors stand at three corners of the floor with the receiver four blocks above them;
		// only the mirror columns get an opened sky.
		for (BlockPos mirror : new BlockPos[]{ new BlockPos(0, 1, 0), new BlockPos(6, 1, 0), new BlockPos(0, 1, 6) }) {
			openSky(helper, mirror);
			helper.setBlock(mirror, ModPower.HELIOSTAT.get());
		}

		// The receiver's block entity is fetched once and read again on each polled tick.
		SolarReceiverBlockEntity tower = at(helper, receiver, SolarReceiverBlockEntity.class);
		helper.succeedWhen(() -> {
			StringBuilder states = new StringBuilder();
			// Only positions holding a PowerMachineBlockEntity add a summary, so the failure
			// message shows each mirror's state and sky.
			for (BlockPos mirror : new BlockPos[]{ new BlockPos(0, 1, 0), new BlockPos(6, 1, 0), new BlockPos(0, 1, 6) }) {
				if (helper.getBlockEntity(mirror) instanceof PowerMachineBlockEntity m) {
					states.append(" [").append(m.summary().getString()).append(skyReport(helper, mirror)).append("]");
				}
			}
			// Passes once the receiver's heat exceeds 100,000 J.
			helper.assertTrue(tower.heat() > 100_000,
					"three heliostats have put " + tower.heat() + " J into the receiver" + states);
		});
	}

	/** A thermoelectric generator between lava below and blue ice above makes power. */
	public static void thermoelectricRunsOnLavaAndIce(GameTestHelper helper) {
		BlockPos generatorPos = new BlockPos(1, 2, 1);
		// Stone on all four horizontal sides of the lava source keeps it from flowing away; the
		// generator sits directly on the lava with blue ice on top.
		for (BlockPos wall : new BlockPos[]{ new BlockPos(0, 1, 1), new BlockPos(2, 1, 1),
				new BlockPos(1, 1, 0), new BlockPos(1, 1, 2) }) {
			helper.setBlock(wall, Blocks.STONE);
		}
		helper.setBlock(new BlockPos(1, 1, 1), Blocks.LAVA);
		helper.setBlock(generatorPos, ModPower.THERMOELECTRIC_GENERATOR.get());
		helper.setBlock(generatorPos.above(), Blocks.BLUE_ICE);

		helper.succeedWhen(() -> {
			GeneratorBlockEntity generator = at(helper, generatorPos, GeneratorBlockEntity.class);
			helper.assertTrue(generator.power() > 2500, "lava against blue ice gives " + generator.power() + " W");
		});
	}

	public static void stirlingBurnsCoal(GameTestHelper helper) {
		BlockPos pos = new BlockPos(1, 1, 1);
		helper.setBlock(pos, ModPower.STIRLING_ENGINE.get());
		StirlingEngineBlockEntity engine = at(helper, pos, StirlingEngineBlockEntity.class);
		// The coal goes straight into fuel slot 0; the test passes only when the engine is above
		// 5000 W and that slot is empty, meaning the coal was taken up.
		engine.fuelSlots().set(0, new ItemStack(Items.COAL, 1));

		helper.succeedWhen(() -> helper.assertTrue(engine.power() > 5000 && engine.fuelSlots().stack(0).isEmpty(),
				"the engine makes " + engine.power() + " W from its coal"));
	}

	/**
	 * An electrolytic cell on a creative supply splits water, and the fuel cell
	 * beside it turns the hydrogen back into water.
	 */
	public static void electrolysisFeedsAFuelCell(GameTestHelper helper) {
		BlockPos supply = new BlockPos(0, 1, 1);
		BlockPos cell = new BlockPos(1, 1, 1);
		BlockPos fuelCell = new BlockPos(2, 1, 1);
		// Supply, electrolytic cell and fuel cell stand in a row along x, each touching the next.
		helper.setBlock(supply, ModMachines.CREATIVE_POWER_SUPPLY.get());
		helper.setBlock(cell, ModMachines.ELECTROLYTIC_CELL.get());
		helper.setBlock(fuelCell, ModPower.FUEL_CELL.get());

		ElectrolyticCellBlockEntity electrolyser = at(helper, cell, ElectrolyticCellBlockEntity.class);
		// The cell's water tank is set directly to its full capacity, so the only thing the test
		// waits on is electrolysis.
		electrolyser.water().set(Fluids.WATER, electrolyser.water().capacity());
		FuelCellBlockEntity stack = at(helper, fuelCell, FuelCellBlockEntity.class);

		// Passes once the fuel cell holds more than 20 mB of water.
		helper.succeedWhen(() -> helper.assertTrue(stack.water().amount() > 20,
				"the fuel cell has made " + stack.water().amount()
						+ " mB of water from the cell's hydrogen"));
	}

	public static void gasTurbineSpoolsUp(GameTestHelper helper) {
		BlockPos pos = new BlockPos(1, 1, 1);
		helper.setBlock(pos, ModPower.GAS_TURBINE.get());
		GasTurbineBlockEntity turbine = at(helper, pos, GasTurbineBlockEntity.class);
		// Fills 16000 mB of hydrogen through the handler returned for a null side.
		turbine.fluidHandler(null).fill(ModFluids.HYDROGEN.get(), 16000, false);

		helper.succeedWhen(() -> helper.assertTrue(turbine.power() > 60000,
				"the turbine makes " + turbine.power() + " W"));
	}

	public static void geothermalRaisesSteam(GameTestHelper helper) {
		BlockPos exchanger = new BlockPos(3, 2, 3);
		// A 5 by 5 layer at y 1: any block with x or z at 1 or 5 is stone, leaving the inner 3 by
		// 3, that is nine lava sources, with the exchanger above the middle one.
		for (int x = 1; x <= 5; x++) {
			for (int z = 1; z <= 5; z++) {
				boolean edge = x == 1 || x == 5 || z == 1 || z == 5;
				helper.setBlock(new BlockPos(x, 1, z), edge ? Blocks.STONE : Blocks.LAVA);
			}
		}
		helper.setBlock(exchanger, ModPower.GEOTHERMAL_EXCHANGER.get());
		GeothermalBlockEntity geothermal = at(helper, exchanger, GeothermalBlockEntity.class);
		geothermal.fluidHandler(null).fill(Fluids.WATER, 8000, false);

		helper.succeedWhen(() -> helper.assertTrue(geothermal.isActive(),
				"nine lava sources under the exchanger raise no steam"));
	}

	public static void betavoltaicRunsOnTritium(GameTestHelper helper) {
		BlockPos pos = new BlockPos(1, 1, 1);
		helper.setBlock(pos, ModPower.BETAVOLTAIC_CELL.get());
		BetavoltaicBlockEntity cell = at(helper, pos, BetavoltaicBlockEntity.class);
		cell.fluidHandler(null).fill(ModFluids.TRITIUM.get(), 1000, false);

		// Power must be within 5 W of 1000, so 996 W passes and 994 W fails, and some energy must
		// already be stored.
		helper.succeedWhen(() -> helper.assertTrue(Math.abs(cell.power() - 1000) < 5 && cell.energy().stored() > 0,
				"a full cell makes " + cell.power() + " W"));
	}
}
