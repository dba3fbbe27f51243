package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.transport.ModTransport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Copper cables (J47): a run of cable carries a generator's energy to a machine that spends it. */
class CableTest {

    @Test
    void cablesPowerAMachine() {
        MinecraftServer server = Launcher.boot(false);
        ServerLevel level = server.overworld();
        BlockPos supply = new BlockPos(6000, 70, 6000);
        // Supply, three cables east and one north (a bend), then the cell.
        BlockPos[] cables = {supply.east(), supply.east(2), supply.east(3), supply.east(3).north()};
        BlockPos cell = supply.east(3).north(2);
        level.setBlockAndUpdate(supply, ModMachines.CREATIVE_POWER_SUPPLY.get().defaultBlockState());
        level.setBlockAndUpdate(cell, ModMachines.ELECTROLYTIC_CELL.get().defaultBlockState());
        for (BlockPos pos : cables) level.setBlockAndUpdate(pos, ModTransport.COPPER_CABLE.get().defaultBlockState());
        ElectrolyticCellBlockEntity machine = (ElectrolyticCellBlockEntity) level.getBlockEntity(cell);
        machine.water().fill(Fluids.WATER, 8000, false);
        try {
            for (int i = 0; i < 40; i++) server.tickServer();
            assertEquals(ElectrolyticCellBlockEntity.Status.RUNNING, machine.status());
            assertTrue(machine.heavyWater().amount() > 0, "the cell made no heavy water");
        } finally {
            level.setBlockAndUpdate(supply, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
            for (BlockPos pos : cables) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
