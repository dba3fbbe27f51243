package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.power.RtgBlockEntity;
import dev.criticality.content.transport.ModTransport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Copper cables: a run of cable carries a generator's energy to a machine that spends it. */
class CableTest {

    @Test
    void cablesPowerAMachine() {
        MinecraftServer server = Launcher.boot(false);
        ServerLevel level = server.overworld();
        // A site far from every other test's site, so blocks left by one test can't touch another.
        BlockPos generator = new BlockPos(6000, 70, 6000);
        // The generator, three cables east and one north (a bend), then the cell.
        BlockPos[] cables = {generator.east(), generator.east(2), generator.east(3), generator.east(3).north()};
        BlockPos cell = generator.east(3).north(2);
        level.setBlockAndUpdate(generator, ModPower.RTG.get().defaultBlockState());
        level.setBlockAndUpdate(cell, ModMachines.ELECTROLYTIC_CELL.get().defaultBlockState());
        for (BlockPos pos : cables) level.setBlockAndUpdate(pos, ModTransport.COPPER_CABLE.get().defaultBlockState());
        ((RtgBlockEntity) level.getBlockEntity(generator)).fuelSlots()
                .set(0, new ItemStack(ModPower.STRONTIUM_HEAT_SOURCE.get()));
        ElectrolyticCellBlockEntity machine = (ElectrolyticCellBlockEntity) level.getBlockEntity(cell);
        // 8000 mB of water, so the cell is never short of water in 400 ticks.
        machine.water().fill(Fluids.WATER, 8000, false);
        try {
            // The RTG makes 3 FE a tick and all of it reaches the cell, which spends 100 FE on each
            // tick it runs and makes 17 mB of hydrogen then.
            for (int i = 0; i < 400; i++) server.tickServer();
            // Ticks the cell ran, times the energy of one run tick. For example, 187 mB of
            // hydrogen is 11 ticks, or 1100 FE; integer division drops a partial tick.
            long spent = machine.hydrogen().amount() / ElectrolyticCellBlockEntity.HYDROGEN_PER_TICK
                    * ElectrolyticCellBlockEntity.ENERGY_PER_TICK;
            // 400 ticks at 3 FE is 1200 FE made. Spent plus still stored must come within 10 FE of
            // that, so no energy is lost along the run of cable.
            assertEquals(400 * 3, spent + machine.energy().stored(), 10);
        } finally {
            // Clears the site even when the test fails, because the server is booted once and
            // shared with the other tests.
            level.setBlockAndUpdate(generator, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
            for (BlockPos pos : cables) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
