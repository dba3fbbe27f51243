package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.cooling.CoolingTowerBlockEntity;
import dev.criticality.content.cooling.ModCooling;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.content.turbine.TurbineBlueprints;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;
import dev.criticality.multiblock.StructurePortBlockEntity;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * Gametests for the cooling tower: its blueprint forms, makeup water charges its basin, and a
 * large turbine runs on a closed loop through it.
 */
public final class CoolingTests {

    private static final BlockPos TURBINE = new BlockPos(1, 1, 1);
    private static final BlockPos TOWER = new BlockPos(10, 1, 1);

    /** The loop's fittings: the turbine's steam inlet, loop port and warm outlet, the warm and cold storage tanks, and the tower's inlet and makeup tap. */
    private static final BlockPos STEAM_PORT = TURBINE.offset(0, 2, 3);
    /**
     * All fittings are offsets from their structure's origin, so they move with TURBINE or TOWER.
     */
    private static final BlockPos LOOP_PORT = TURBINE.offset(0, 3, 3);
    private static final BlockPos WARM_PORT = TURBINE.offset(0, 5, 3);
    private static final BlockPos WARM_TANK = TURBINE.offset(-1, 5, 3);
    private static final BlockPos TOWER_IN = TOWER.offset(0, 5, 3);
    private static final BlockPos TOWER_MAKEUP = TOWER.offset(0, 6, 3);
    private static final BlockPos COLD_TANK = TOWER.offset(7, 5, 3);

    /** The steam fed to the turbine every tick. */
    private static final int STEAM_PER_TICK = 600;

    private CoolingTests() {}

    private static TurbineControllerBlockEntity turbine(GameTestHelper test) {
        if (test.getBlockEntity(TURBINE.offset(TurbineBlueprints.LARGE.controller()))
                instanceof TurbineControllerBlockEntity turbine) {
            return turbine;
        }
        throw new GameTestAssertException("no turbine controller");
    }

    private static CoolingTowerBlockEntity tower(GameTestHelper test) {
        if (test.getBlockEntity(TOWER.offset(ModCooling.BLUEPRINT.controller()))
                instanceof CoolingTowerBlockEntity tower) {
            return tower;
        }
        throw new GameTestAssertException("no cooling tower controller");
    }

    private static FluidTank tank(GameTestHelper test, BlockPos pos) {
        if (test.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) return tank.tank();
        throw new GameTestAssertException("no tank at " + pos);
    }

    /** The fluid handler at a fitting's face; fails if there is none. */
    private static FluidHandler port(GameTestHelper test, BlockPos pos, Direction face) {
        FluidHandler fluids = Caps.fluids(test.getLevel(), test.absolutePos(pos), face);
        if (fluids == null) {
            throw new GameTestAssertException("the port at " + pos + " offers no tanks");
        }
        return fluids;
    }

    /** What the loop holds wherever it pools: the turbine's, the tower's, and the storage tanks'. */
    private static int loopWater(GameTestHelper test) {
        // Every place the loop's water can sit is summed, so water moving between them leaves the
        // total unchanged; a new pool left out would break the conservation checks.
        return turbine(test).coolingWater().amount() + turbine(test).warmWater().amount()
             + tower(test).warm().amount() + tower(test).cold().amount()
             + tank(test, WARM_TANK).amount() + tank(test, COLD_TANK).amount();
    }

    /** Pour what a tank holds into a port, as far as the port takes it. */
    private static void pipe(GameTestHelper test, BlockPos source, BlockPos sink, Direction face) {
        FluidTank out = tank(test, source);
        // An empty tank is skipped so no fill is attempted with an empty fluid.
        if (out.isEmpty()) return;
        // The fill is simulated-false, meaning it executes; only the amount the port accepted is
        // drained from the source, so no water is created or lost.
        int taken = port(test, sink, face).fill(out.fluid(), out.amount(), false);
        if (taken > 0) out.drain(taken, false);
    }

    /** One tick of the plant, keeping the peak evaporation seen. */
    private static void circulate(GameTestHelper test, double[] peakEvaporation) {
        TurbineControllerBlockEntity turbine = turbine(test);
        // Feed steam to the turbine and makeup water to the tower.
        port(test, STEAM_PORT, Direction.WEST).fill(ModFluids.HIGH_PRESSURE_STEAM.get(), STEAM_PER_TICK, false);
        // Makeup is offered every tick; the tower decides how much to charge into the loop, which
        // is counted by charged().
        port(test, TOWER_MAKEUP, Direction.WEST).fill(Fluids.WATER, 2000, false);
        // Drain the turbine's energy and empty its condensate.
        turbine.energy().setStored(0);
        // Condensate is discarded so it does not back up the turbine. It is not part of loopWater.
        turbine.condensate().set(Fluids.EMPTY, 0);
        // Carry water between the storage tanks and the ports by hand.
        pipe(test, WARM_TANK, TOWER_IN, Direction.WEST);
        // Cold water goes back through the loop port, closing the circuit from the tower to the
        // turbine.
        pipe(test, COLD_TANK, LOOP_PORT, Direction.WEST);
        // Only the peak is kept, because evaporation in any single tick may be zero.
        peakEvaporation[0] = Math.max(peakEvaporation[0], tower(test).evaporated());
    }

    /** The cooling tower's blueprint forms, exactly as laid. */
    public static void coolingTowerBlueprintForms(GameTestHelper test) {
        StructureTests.blueprintForms(test, ModCooling.BLUEPRINT);
    }

    /** Makeup water charges the tower's basin to half its capacity and no further. */
    public static void coolingTowerChargesItsLoop(GameTestHelper test) {
        ModCooling.BLUEPRINT.build(test.getLevel(), test.absolutePos(TOWER), Direction.SOUTH);

        // One-element arrays let the sequence's lambdas write values that later steps read.
        int[] poured = new int[1];
        test.startSequence()
            .thenWaitUntil(() -> test.assertTrue(tower(test).isFormed(), "the cooling tower did not form"))
            .thenExecute(() -> poured[0] = port(test, TOWER_MAKEUP, Direction.WEST)
                .fill(Fluids.WATER, 8000, false))
            .thenWaitUntil(() -> {
                CoolingTowerBlockEntity tower = tower(test);
                // Waiting until at least half lets the charge take several ticks; the idle period
                // afterwards checks that it then stops.
                test.assertTrue(tower.cold().amount() >= tower.cold().capacity() / 2,
                    "the basin holds " + tower.cold().amount() + " of " + tower.cold().capacity() + " mB");
            })
            .thenIdle(20)
            .thenExecute(() -> {
                CoolingTowerBlockEntity tower = tower(test);
                test.assertTrue(ModFluids.COOLING_WATER.is(tower.cold().fluid()),
                    "the basin holds " + tower.cold().fluid());
                // An exact half checks that charging stops at the target and does not merely reach
                // it.
                test.assertTrue(tower.cold().amount() == tower.cold().capacity() / 2,
                    "the basin went on filling to " + tower.cold().amount() + " mB");
                // Every mB poured is either still in the makeup tank or was charged into the loop.
                test.assertTrue(tower.makeup().amount() + tower.charged() == poured[0],
                    "makeup " + tower.makeup().amount() + " + charged " + tower.charged()
                        + " != poured " + poured[0]);
            })
            .thenSucceed();
    }

    /** The whole plant, run: a formed large turbine cooled through a formed tower, and back again. */
    public static void turbineRunsOnAClosedLoop(GameTestHelper test) {
        TurbineBlueprints.LARGE.build(test.getLevel(), test.absolutePos(TURBINE), Direction.SOUTH);
        ModCooling.BLUEPRINT.build(test.getLevel(), test.absolutePos(TOWER), Direction.SOUTH);
        // Storage tanks on the loop's warm and cold legs.
        test.setBlock(WARM_TANK, ModMachines.FLUID_TANK.get());
        test.setBlock(COLD_TANK, ModMachines.FLUID_TANK.get());

        int[] charged = new int[1];
        double[] peakEvaporation = new double[1];
        test.startSequence()
            .thenWaitUntil(() -> {
                test.assertTrue(turbine(test).isFormed(), "the turbine did not form");
                test.assertTrue(tower(test).isFormed(), "the cooling tower did not form");
            })
            .thenExecute(() -> {
                BlockEntity port = test.getBlockEntity(WARM_PORT);
                // The warm outlet is set to channel 1 so that the turbine's warm water leaves
                // through it into the warm tank.
                if (port instanceof StructurePortBlockEntity sink) sink.setChannel(1);
                // 75 is the fill count this blueprint is expected to produce.
                test.assertTrue(tower(test).fill() == 75,
                    "the tower has " + tower(test).fill() + " blocks of fill");
                // Charge the loop with cooling water.
                FluidHandler loop = port(test, LOOP_PORT, Direction.WEST);
                loop.fill(ModFluids.COOLING_WATER.get(), 4000, false);
                // Measured right after the one fill, so it must equal the 4000 mB poured if the
                // loop neither lost nor refused any.
                charged[0] = loopWater(test);
                test.assertTrue(charged[0] == 4000, "the loop was charged with " + charged[0] + " mB");
            })
            .thenWaitUntil(() -> {
                // The plant keeps circulating while waiting, so spin-up is driven by the same loop
                // the later checks run.
                circulate(test, peakEvaporation);
                TurbineControllerBlockEntity turbine = turbine(test);
                test.assertTrue(turbine.power() > 1e6,
                    "the turbine is at " + Math.round(turbine.rpm()) + " rpm making "
                        + Math.round(turbine.power()) + " W, exhaust "
                        + Math.round(turbine.backPressure()) + " Pa");
            })
            .thenExecuteFor(200, () -> circulate(test, peakEvaporation))
            .thenExecute(() -> {
                TurbineControllerBlockEntity turbine = turbine(test);
                CoolingTowerBlockEntity tower = tower(test);

                test.assertTrue(turbine.power() > 1e6,
                    "the turbine only made " + turbine.power() + " W");
                test.assertTrue(turbine.vented() <= 0,
                    "the turbine is venting " + turbine.vented() + " kg/s");
                test.assertTrue(turbine.backPressure() < 30000.0,
                    "the vacuum is poor: " + turbine.backPressure() + " Pa");

                test.assertTrue(tower.rejected() > 1e6,
                    "the tower is only taking " + tower.rejected() + " W");
                test.assertTrue(peakEvaporation[0] > 0,
                    "the tower evaporated nothing");

                // The turbine is cooled by the loop's water, and the loop gained only the makeup
                // the tower charged into it.
                FluidAmount condenser = turbine.coolingWater().fluid(0);
                test.assertTrue(ModFluids.COOLING_WATER.is(condenser.fluid()),
                    "the turbine is cooled by " + condenser.fluid());

                int held = loopWater(test);
                // The tower evaporates water out of its makeup tank, not out of the loop, so the
                // loop total equals the initial charge plus the makeup charged into it.
                test.assertTrue(held == charged[0] + tower.charged(),
                    "the loop went from " + charged[0] + " to " + held + " mB, with "
                        + tower.charged() + " mB of makeup put into it");
                // The basin holds no more than its capacity.
                test.assertTrue(tower.cold().amount() + tower.warm().amount()
                    <= tower.cold().capacity(), "the tower's basin overflowed");

                Criticality.LOG.info("[test] closed loop: turbine {} W at {} Pa, tower {} W, plume {} mB/t",
                    Math.round(turbine.power()), Math.round(turbine.backPressure()),
                    Math.round(tower.rejected()), Math.round(peakEvaporation[0]));
            })
            .thenSucceed();
    }
}
