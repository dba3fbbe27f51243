package dev.criticality.test;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.content.transport.ModTransport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;

/** Pipes wiring up: a water intake through steel pipes into a tank. */
public final class TransportTests {
    private TransportTests() {
    }

    /** Water pulled from a pond by an intake reaches a tank a pipe away. */
    public static void pipeCarriesWaterToTank(GameTestHelper helper) {
        var origin = new BlockPos(1, 1, 1);
        // A small pond around the intake, and a pipe run up and over to the tank.
        helper.setBlock(origin.north(), Blocks.WATER);
        helper.setBlock(origin.south(), Blocks.WATER);
        helper.setBlock(origin.west(), Blocks.WATER);
        helper.setBlock(origin, ModMachines.WATER_INTAKE.get());
        // The pipe goes up from the intake, one east, then up into the tank: two pipes in all.
        helper.setBlock(origin.above(), ModTransport.STEEL_PIPE.get());
        helper.setBlock(origin.above().east(), ModTransport.STEEL_PIPE.get());
        var destination = origin.above().east().above();
        helper.setBlock(destination, ModMachines.FLUID_TANK.get());

        // Retried each tick until the test times out, leaving time for water to cross both pipes.
        helper.succeedWhen(() -> {
            var entity = helper.getBlockEntity(destination);
            if (!(entity instanceof FluidTankBlockEntity tank)
                    || tank.tank().amount() <= 0) {
                helper.fail("no water has reached the tank through the pipe");
            }
        });
    }
}
