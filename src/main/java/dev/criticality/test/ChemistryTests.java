/*
 * Game tests that place one machine at MACHINE with a fluid tank directly above it and check what
 * comes out. The calciner tests feed items through the machine's top face, then poll with
 * succeedWhen until the tank holds the expected gas and the slots are in the expected state. The
 * heavy-water test runs for a fixed number of ticks, supplying water and energy each tick and
 * comparing the output with a rate; the last test relies on a creative supply placed below the
 * cell. The lookup helpers fetch block entities by position and throw assertion failures when a
 * different block is there.
 */
package dev.criticality.test;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.calciner.CalcinerBlockEntity;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.ItemHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

/** Machine processing, fluid storage, and power supply. */
public final class ChemistryTests {
    private ChemistryTests() {}

    private static final BlockPos MACHINE = new BlockPos(1, 1, 1);
    /**
     * The tank sits directly on top of the machine, where these tests expect fluid output to
     * appear.
     */
    private static final BlockPos TANK = MACHINE.above();

    private static CalcinerBlockEntity calciner(GameTestHelper helper) {
        if (helper.getBlockEntity(MACHINE) instanceof CalcinerBlockEntity kiln) return kiln;
        throw new GameTestAssertException("no calciner");
    }

    private static ElectrolyticCellBlockEntity cell(GameTestHelper helper) {
        if (helper.getBlockEntity(MACHINE) instanceof ElectrolyticCellBlockEntity cell) return cell;
        throw new GameTestAssertException("no electrolytic cell");
    }

    private static FluidTankBlockEntity tank(GameTestHelper helper) {
        if (helper.getBlockEntity(TANK) instanceof FluidTankBlockEntity tank) return tank;
        throw new GameTestAssertException("no tank on top");
    }

    private static void feed(GameTestHelper helper, ItemStack stack) {
        // Items enter from the top face; the machine's handler must exist or the test fails.
        ItemHandler handler = Caps.items(helper.getLevel(), helper.absolutePos(MACHINE), Direction.UP);
        helper.assertTrue(handler != null, "the calciner offers no item handler");
        ItemStack left = stack;
        // Each slot receives whatever the previous slot rejected; if slot 0 takes the whole stack,
        // left becomes empty and the loop stops.
        for (int slot = 0; slot < handler.slots() && !left.isEmpty(); slot++) {
            left = handler.insert(slot, left, false);
        }
        // Any remainder fails the test, so the feed is all or nothing.
        helper.assertTrue(left.isEmpty(), "the calciner would not take " + stack);
    }

    /** Calcite and coal go in; the tank on top fills with carbon dioxide and the slots empty. */
    public static void calcinerMakesCarbonDioxide(GameTestHelper helper) {
        helper.setBlock(MACHINE, ModMachines.CALCINER.get());
        helper.setBlock(TANK, ModMachines.FLUID_TANK.get());
        feed(helper, new ItemStack(Items.CALCITE, 2));
        feed(helper, new ItemStack(Items.COAL, 1));
        // succeedWhen re-runs these checks each tick until all of them pass or the test times out.
        helper.succeedWhen(() -> {
            FluidTankBlockEntity tank = tank(helper);
            CalcinerBlockEntity kiln = calciner(helper);
            // Two calcite must yield at least 2000 mB of carbon dioxide; the message reports the
            // kiln's status and progress to help diagnose a shortfall.
            helper.assertTrue(ModFluids.CARBON_DIOXIDE.is(tank.tank().fluid())
                            && tank.tank().amount() >= 2000,
                    "the tank holds " + tank.tank().amount() + " mB of " + tank.tank().fluid()
                            + "; the kiln is " + kiln.status() + " at "
                            + Math.round(kiln.progressFraction() * 100.0) + "%");
            // Going by these messages, slot 0 holds input, slot 1 fuel and slot 2 residue; all
            // three must end up empty.
            helper.assertTrue(kiln.slots().stack(0).isEmpty(), "calcite is left");
            helper.assertTrue(kiln.slots().stack(1).isEmpty(), "the coal was not burnt");
            helper.assertTrue(kiln.slots().stack(2).isEmpty(),
                    "calcite left something behind");
        });
    }

    /** Raw uranium gives off helium and leaves its dust behind. */
    public static void calcinerDegassesUraninite(GameTestHelper helper) {
        helper.setBlock(MACHINE, ModMachines.CALCINER.get());
        helper.setBlock(TANK, ModMachines.FLUID_TANK.get());
        feed(helper, new ItemStack(ModMaterials.raw(Material.URANIUM), 2));
        feed(helper, new ItemStack(Items.COAL, 1));
        helper.succeedWhen(() -> {
            FluidTankBlockEntity tank = tank(helper);
            CalcinerBlockEntity kiln = calciner(helper);
            // Two raw uranium must give exactly 1000 mB of helium and leave exactly two uranium
            // dust in slot 2.
            helper.assertTrue(ModFluids.HELIUM.is(tank.tank().fluid())
                            && tank.tank().amount() == 1000,
                    "the tank holds " + tank.tank().amount() + " mB of " + tank.tank().fluid());
            ItemStack residue = kiln.slots().stack(2);
            helper.assertTrue(residue.is(ModMaterials.dust(Material.URANIUM)) && residue.getCount() == 2,
                    "the uranium came out as " + residue);
            // A hopper below may take the dust but not the fuel.
            ItemHandler handler = Caps.items(helper.getLevel(), helper.absolutePos(MACHINE), Direction.DOWN);
            // From the bottom face a simulated pull on slot 1 must yield nothing, while slot 2
            // gives up both dust; a null handler fails here before it is used on the next line.
            helper.assertTrue(handler != null && handler.extract(1, 1, true).isEmpty(),
                    "a hopper could pull fuel back out");
            helper.assertTrue(handler.extract(2, 64, true).getCount() == 2,
                    "a hopper cannot take the dust");
        });
    }

    /** The cell turns water and power into heavy water at a fixed rate. */
    public static void cellMakesHeavyWater(GameTestHelper helper) {
        helper.setBlock(MACHINE, ModMachines.ELECTROLYTIC_CELL.get());
        helper.setBlock(TANK, ModMachines.FLUID_TANK.get());
        // One millibucket every four ticks.
        final int ticks = 200;
        int[] waterUsed = new int[1];
        helper.startSequence()
                .thenExecute(() -> {
                    ElectrolyticCellBlockEntity cell = cell(helper);
                    // Fills the cell's water tank before the timed run starts.
                    cell.water().fill(Fluids.WATER, 8000, false);
                })
                .thenExecuteFor(ticks, () -> {
                    ElectrolyticCellBlockEntity cell = cell(helper);
                    // 100 FE per tick; once this stops, five idle ticks must leave the cell
                    // reporting NO_POWER.
                    cell.energy().insert(100L, false);
                    // The tank is refilled each tick, so what fill accepts equals the water split
                    // since the last tick; the total should be near 50 mB per tick.
                    waterUsed[0] += cell.water().fill(Fluids.WATER, 8000, false);
                })
                .thenExecute(() -> {
                    ElectrolyticCellBlockEntity cell = cell(helper);
                    // Heavy water can sit in the cell or be pushed up into the tank, so both are
                    // counted: 200 / 4 = 50 mB, within 2 mB.
                    int made = cell.heavyWater().amount() + tank(helper).tank().amount();
                    helper.assertTrue(ModFluids.HEAVY_WATER.is(tank(helper).tank().fluid()),
                            "the tank on top holds " + tank(helper).tank().fluid());
                    int expected = ticks / 4;
                    helper.assertTrue(Math.abs(made - expected) <= 2,
                            "made " + made + " mB, expected " + expected);
                    // 200 ticks at 50 mB each gives 10,000 mB, with 100 mB of tolerance.
                    helper.assertTrue(Math.abs(waterUsed[0] - ticks * 50) <= 100,
                            "split " + waterUsed[0] + " mB of water in " + ticks + " ticks");
                })
                // Without power it sits still.
                .thenIdle(5)
                .thenExecute(() -> helper.assertTrue(
                        cell(helper).status() == ElectrolyticCellBlockEntity.Status.NO_POWER,
                        "with the power gone the cell is " + cell(helper).status()))
                .thenSucceed();
    }

    /** The creative supply below powers the cell directly. */
    public static void creativeSupplyRunsTheCell(GameTestHelper helper) {
        helper.setBlock(MACHINE, ModMachines.ELECTROLYTIC_CELL.get());
        helper.setBlock(MACHINE.below(), ModMachines.CREATIVE_POWER_SUPPLY.get());
        // Water is filled once; the test passes as soon as the cell is RUNNING with at least 19800
        // FE stored.
        cell(helper).water().fill(Fluids.WATER, 8000, false);
        helper.succeedWhen(() -> {
            ElectrolyticCellBlockEntity cell = cell(helper);
            helper.assertTrue(cell.status() == ElectrolyticCellBlockEntity.Status.RUNNING
                            && cell.energy().stored() >= 19800L,
                    "the cell is " + cell.status() + " with " + cell.energy().stored() + " FE");
        });
    }

}
