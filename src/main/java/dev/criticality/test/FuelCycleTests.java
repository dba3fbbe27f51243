/*
 * Game tests for the fuel cycle machines, which place a powered chemical reactor or build the
 * cascade blueprint and fill tanks and slots directly. Each test waits a fixed number of ticks, or
 * until a condition holds, and then checks what came out. The chemistry test chains three recipes:
 * between checks it clears the output and refills the inputs on the same reactor. The reprocessing
 * test feeds the liquor it made back in as input. The cascade tests start from 16,000 mB of
 * hexafluoride and check the enrichment balance, the error for too few stages, and recovery from a
 * rotor crash.
 */
package dev.criticality.test;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.fuel.CascadeBlockEntity;
import dev.criticality.content.fuel.ChemicalReactorBlockEntity;
import dev.criticality.content.fuel.ModCascade;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.core.fuel.Enrichment;
import dev.criticality.multiblock.Blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

/**
 * Tests for the front and back end of the fuel cycle: the chemical reactor's
 * recipes, reprocessing of spent fuel, and the enrichment cascade.
 */
public final class FuelCycleTests {
    /**
     * The single machine and the blueprint origin share one position; the tests use only one of
     * them each.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 1, 1);
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    private FuelCycleTests() {}

    /**
     * Places the reactor with a creative power supply on its east side, and throws if the placed
     * block has no chemical reactor block entity.
     */
    private static ChemicalReactorBlockEntity chemical(final GameTestHelper helper) {
        helper.setBlock(MACHINE, ModFuelCycle.CHEMICAL_REACTOR.get());
        helper.setBlock(MACHINE.east(), ModMachines.CREATIVE_POWER_SUPPLY.get());
        if (helper.getBlockEntity(MACHINE) instanceof ChemicalReactorBlockEntity reactor) {
            return reactor;
        }
        throw new GameTestAssertException("no chemical reactor");
    }

    /**
     * Sulfuric acid from sulfur dioxide and water, hydrogen fluoride from the
     * acid and fluorite, then hexafluoride from hydrogen fluoride and
     * yellowcake, each step checked for its fluid and amount.
     */
    public static void chemistryMakesHexafluoride(final GameTestHelper helper) {
        ChemicalReactorBlockEntity reactor = chemical(helper);
        reactor.tankA().set(ModFluids.SULFUR_DIOXIDE.get(), 500);
        reactor.tankB().set(Fluids.WATER, 500);
        // Every delay here counts from the start of the test, not from the previous step, so the
        // second recipe gets 80 ticks and the third 120.
        helper.runAfterDelay(100L, () -> {
            helper.assertTrue(ModFluids.SULFURIC_ACID.is(reactor.output().fluid())
                            && reactor.output().amount() == 500,
                    "sulfur dioxide and water should make 500 mB of acid, not "
                            + reactor.output().amount() + " of " + reactor.output().fluid());
            // The acid output and the leftover water are cleared so the next recipe starts from
            // empty tanks apart from what is set next.
            reactor.output().set(Fluids.EMPTY, 0);
            reactor.tankB().set(Fluids.EMPTY, 0);
            // 250 mB of acid plus one fluorite is expected to yield 500 mB of hydrogen fluoride.
            reactor.tankA().set(ModFluids.SULFURIC_ACID.get(), 250);
            reactor.slots().set(0, new ItemStack(ModMaterials.gem(Material.FLUORITE)));
        });
        helper.runAfterDelay(180L, () -> {
            helper.assertTrue(ModFluids.HYDROGEN_FLUORIDE.is(reactor.output().fluid())
                            && reactor.output().amount() == 500,
                    "fluorite should give 500 mB of hydrogen fluoride, not " + reactor.output().amount());
            reactor.output().set(Fluids.EMPTY, 0);
            // Tank B is still empty from the previous step; 500 mB of hydrogen fluoride plus one
            // yellowcake should give 1,000 mB.
            reactor.tankA().set(ModFluids.HYDROGEN_FLUORIDE.get(), 500);
            reactor.slots().set(0, new ItemStack(ModFuelCycle.YELLOWCAKE.get()));
        });
        helper.runAfterDelay(300L, () -> {
            helper.assertTrue(ModFluids.URANIUM_HEXAFLUORIDE.is(reactor.output().fluid())
                            && reactor.output().amount() == 1000,
                    "yellowcake should give 1,000 mB of hexafluoride, not " + reactor.output().amount());
            helper.assertTrue(reactor.slots().stack(0).isEmpty(), "the yellowcake was not used");
            helper.succeed();
        });
    }

    /**
     * A spent PWR assembly dissolves in nitric acid to liquor, and the liquor
     * separates into plutonium nuggets, uranium dust and high-level waste.
     */
    public static void reprocessingSeparatesPlutonium(final GameTestHelper helper) {
        ChemicalReactorBlockEntity reactor = chemical(helper);
        reactor.tankA().set(ModFluids.NITRIC_ACID.get(), 500);
        // A single assembly is placed in slot 0 alongside 500 mB of nitric acid.
        reactor.slots().set(0, PressurizedWaterReactor.FUEL_ASSEMBLY.get().create(1.0, 1.0));
        helper.runAfterDelay(140L, () -> {
            helper.assertTrue(ModFluids.SPENT_FUEL_LIQUOR.is(reactor.output().fluid())
                            && reactor.output().amount() == 2000,
                    "a spent PWR assembly should dissolve to 2,000 mB of liquor, not " + reactor.output().amount());
            // The whole 2,000 mB of liquor moves from the output into tank A to act as the input
            // of the separation recipe.
            int liquor = reactor.output().amount();
            reactor.output().set(Fluids.EMPTY, 0);
            reactor.tankA().set(ModFluids.SPENT_FUEL_LIQUOR.get(), liquor);
        });
        // Fires 320 ticks after the liquor is moved; the recovered solids are read from slots 1
        // and 2.
        helper.runAfterDelay(460L, () -> {
            ItemStack plutonium = reactor.slots().stack(1);
            ItemStack uranium = reactor.slots().stack(2);
            helper.assertTrue(plutonium.is(ModFuelCycle.PLUTONIUM_NUGGET.get())
                            && plutonium.getCount() == 2,
                    "two plutonium nuggets should come out, not " + plutonium);
            helper.assertTrue(uranium.is(ModMaterials.dust(Material.URANIUM)) && uranium.getCount() == 2,
                    "two uranium dust should come out, not " + uranium);
            helper.assertTrue(ModFluids.HIGH_LEVEL_WASTE.is(reactor.output().fluid())
                            && reactor.output().amount() == 500,
                    "500 mB of waste should be left, not " + reactor.output().amount());
            helper.succeed();
        });
    }

    /**
     * Builds the blueprint, places power one block above and five blocks east of the corner,
     * forces formation at once, and loads 16,000 mB of feed.
     */
    private static CascadeBlockEntity cascade(final GameTestHelper helper) {
        Blueprint blueprint = ModCascade.BLUEPRINT;
        blueprint.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Power for the cascade.
        helper.setBlock(CORNER.offset(5, 1, 0), ModMachines.CREATIVE_POWER_SUPPLY.get());
        BlockPos controller = CORNER.offset(blueprint.controller());
        if (helper.getBlockEntity(controller) instanceof CascadeBlockEntity cascade) {
            // formNow forms the structure immediately instead of waiting for it, and the message
            // carries the reason it gave if it failed.
            helper.assertTrue(cascade.formNow(), "the cascade blueprint does not form: " + cascade.formError());
            cascade.feed().set(ModFluids.URANIUM_HEXAFLUORIDE.get(), 16_000);
            return cascade;
        }
        throw new GameTestAssertException("no cascade controller");
    }

    /**
     * The cascade makes enriched hexafluoride, takes the feed per product that
     * the enrichment formula gives for 4 % product at 0.25 % tails from
     * natural feed, and every unit of feed taken ends up as product or tails.
     */
    public static void cascadeEnrichesToLeu(final GameTestHelper helper) {
        CascadeBlockEntity cascade = cascade(helper);
        // 25 columns of 4 machines make 100 machines in all.
        helper.assertTrue(cascade.columnCount() == 25 && cascade.machines() == 100,
                "the blueprint should have 25 columns of 4, not " + cascade.columnCount()
                        + " columns of " + cascade.machines() + " machines");
        // The same command, 0 with value 1, is the last one the HALEU test sends after its other
        // settings.
        cascade.command(null, 0, 1);
        // succeedWhen retries the block every tick until all its assertions pass, so the checks
        // below are first judged once 400 mB of product exist.
        helper.succeedWhen(() -> {
            int product = cascade.product().amount();
            helper.assertTrue(product >= 400, "only " + product + " mB of product so far; the cascade is "
                    + cascade.status() + " at " + Math.round(cascade.speed() * 100.0) + " %");
            helper.assertTrue(ModFluids.ENRICHED_HEXAFLUORIDE.is(cascade.product().fluid()),
                    "the product is " + cascade.product().fluid());
            // The feed taken is what is missing from the 16,000 mB loaded.
            int fed = 16_000 - cascade.feed().amount();
            double ratio = fed / (double) product;
            // By the usual mass balance these assays give (0.04 − 0.0025) / (0.00711 − 0.0025) ≈
            // 8.13, so 400 mB of product should take about 3,250 mB of feed, within 0.3 of the
            // ratio.
            double expected = Enrichment.feedPerProduct(0.00711, 0.04, 0.0025);
            helper.assertTrue(Math.abs(ratio - expected) < 0.3,
                    "it took " + ratio + " of feed per product, not " + expected);
            // Nothing is lost and nothing is invented.
            helper.assertTrue(Math.abs(fed - product - cascade.tails().amount()) <= 3,
                    "feed " + fed + " should be product " + product + " plus tails " + cascade.tails().amount());
        });
    }

    /**
     * HALEU at 0.10 % tails needs more stages than this cascade has: it must
     * report too few stages and make no product.
     */
    public static void cascadeNeedsStagesForHaleu(final GameTestHelper helper) {
        CascadeBlockEntity cascade = cascade(helper);
        // Commands 1 and 2 are sent before command 0, so the settings are in place when command 0
        // is issued.
        cascade.command(null, 1, 1);
        cascade.command(null, 2, -15);
        cascade.command(null, 0, 1);
        // After 100 ticks the status must be TOO_FEW_STAGES and the product tank still empty.
        helper.runAfterDelay(100L, () -> {
            helper.assertTrue(cascade.status() == CascadeBlockEntity.Status.TOO_FEW_STAGES,
                    "HALEU at 0.10 % tails should need more than 25 stages; the cascade is " + cascade.status());
            helper.assertTrue(cascade.product().isEmpty(), "it made product anyway");
            helper.succeed();
        });
    }

    /**
     * A rotor crash removes the one column it hit, and the cascade keeps
     * running on the remaining 24 columns.
     */
    public static void rotorCrashTakesOneColumn(final GameTestHelper helper) {
        CascadeBlockEntity cascade = cascade(helper);
        // The column is picked by its absolute position, three blocks east and south of the corner
        // and one block up.
        BlockPos column = helper.absolutePos(CORNER.offset(3, 1, 3));
        // The crash key packs only the column's x and z, with y set to 0.
        cascade.crash(BlockPos.asLong(column.getX(), 0, column.getZ()));
        // Checked straight away, so the crash must remove the blocks during the call itself.
        helper.assertTrue(helper.getLevel().getBlockState(column).isAir(), "the wrecked column is still standing");
        // After 20 ticks the cascade must still be formed with one column of four machines fewer:
        // 24 columns and 96 machines.
        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(cascade.isFormed()
                            && cascade.columnCount() == 24
                            && cascade.machines() == 96,
                    "after one crash the cascade should run on 24 columns, not " + cascade.columnCount());
            helper.succeed();
        });
    }
}
