/*
 * Builds an unmodifiable table of chemical-reactor recipes on first use and answers lookups
 * against it. The table covers ore conversion, spent-fuel dissolution, vitrification,
 * deconversion, PUREX and utility products. all() runs build() once, caches the result in ALL, and
 * hands the same list to byId, firstFluid, secondFluid and takes, which each scan it in list
 * order. The helpers fluid, water, item, stack and spent wrap registry suppliers in predicates and
 * display suppliers, so items and fluids are looked up only when a test runs or a stack is made.
 * dissolve adds one nitric-acid dissolution recipe per spent-fuel item.
 */
package dev.criticality.content.fuel;

import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.reactor.AdvancedGasReactor;
import dev.criticality.content.reactor.BoilingWaterReactor;
import dev.criticality.content.reactor.CanduReactor;
import dev.criticality.content.reactor.HighTemperatureReactor;
import dev.criticality.content.reactor.LeadFastReactor;
import dev.criticality.content.reactor.MagnoxReactor;
import dev.criticality.content.reactor.Microreactor;
import dev.criticality.content.reactor.MoltenSaltReactor;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.reactor.RbmkReactor;
import dev.criticality.content.reactor.SodiumFastReactor;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.registry.ModTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * All fuel-cycle chemistry in one table. The input checks below are
 * derived from the recipes themselves.
 */
public final class ChemicalRecipes {

    private ChemicalRecipes() {}

    /** 1000 mB of liquor is one extraction cycle. */
    public static final int LIQUOR_PER_EXTRACTION = 1000;

    /**
     * Cached result of build(); stays null until all() first runs.
     */
    @Nullable private static List<ChemicalRecipe> ALL;

    /**
     * The first call builds the table and wraps it read-only; every later call returns that same
     * cached list.
     */
    public static List<ChemicalRecipe> all() {
        if (ALL == null) {
            ALL = Collections.unmodifiableList(build());
        }
        return ALL;
    }

    /** The recipe with the given id, or null if none matches. */
    @Nullable
    public static ChemicalRecipe byId(String id) {
        // Linear scan that returns the first recipe in list order whose id equals the argument;
        // for example, byId("dissolve_pwr") finds the entry that dissolve added with the name
        // "pwr".
        for (ChemicalRecipe recipe : all()) {
            if (recipe.id().equals(id)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Accepts both vanilla water and demineralized water, so every recipe built with water(amount)
     * takes either one.
     */
    private static boolean water(Fluid fluid) {
        return fluid.isSame(Fluids.WATER) || ModFluids.DEMINERALIZED_WATER.is(fluid);
    }

    /**
     * The test and the display fluid both go through the same entry, so the fluid shown is always
     * one the test accepts.
     */
    private static ChemicalRecipe.FluidInput fluid(FluidEntry entry, int amount) {
        return new ChemicalRecipe.FluidInput(entry::is, entry::get, amount);
    }

    /**
     * The display fluid is always vanilla water, even though the test also accepts demineralized
     * water.
     */
    private static ChemicalRecipe.FluidInput water(int amount) {
        return new ChemicalRecipe.FluidInput(ChemicalRecipes::water, () -> Fluids.WATER, amount);
    }

    /**
     * The test matches on the item alone; count is used only for the required amount and the
     * display stack.
     */
    private static ChemicalRecipe.ItemInput item(Supplier<Item> item, int count) {
        return new ChemicalRecipe.ItemInput(
                stack -> stack.is(item.get()), count, () -> new ItemStack(item.get(), count));
    }

    /**
     * Builds a new stack on every call, so callers never share one mutable output stack.
     */
    private static Supplier<ItemStack> stack(Supplier<Item> item, int count) {
        return () -> new ItemStack(item.get(), count);
    }

    /** Spent fuel: with byBurnup only fully burned-up elements match; the
        display stack is a fully burned-up element. */
    private static ChemicalRecipe.ItemInput spent(Supplier<? extends Item> item,
            boolean byBurnup) {
        // With byBurnup, a stack must also report FuelElementItem.burnup of at least 1.0; for
        // example, an assembly at 0.95 does not match. Without it, any stack of the item matches.
        Predicate<ItemStack> test = byBurnup
                ? stack -> stack.is(item.get()) && FuelElementItem.burnup(stack) >= 1.0
                : stack -> stack.is(item.get());
        // The display stack is built through the element's create(1.0, 1.0) when the item is a
        // FuelElementItem; otherwise it is a plain single stack.
        return new ChemicalRecipe.ItemInput(test, 1, () -> {
            Item fuel = item.get();
            return fuel instanceof FuelElementItem element
                    ? element.create(1.0, 1.0) : new ItemStack(fuel);
        });
    }

    /**
     * The order of adds here sets the scan order for byId and for the acceptance checks below;
     * null marks an input or output that a recipe does not have.
     */
    private static List<ChemicalRecipe> build() {
        List<ChemicalRecipe> list = new ArrayList<>();

        //  Conversion chain: ore to hexafluoride.

        list.add(new ChemicalRecipe("hydrogen_fluoride",
                item(() -> ModMaterials.gem(Material.FLUORITE), 1),
                fluid(ModFluids.SULFURIC_ACID, 250), null,
                null, null,
                ModFluids.HYDROGEN_FLUORIDE::get, 500, 60, 30));
        // Nitric acid made here feeds every dissolve recipe and americium separation.
        list.add(new ChemicalRecipe("nitric_acid",
                item(() -> Items.GUNPOWDER, 1), fluid(ModFluids.SULFURIC_ACID, 250), null,
                null, null,
                ModFluids.NITRIC_ACID::get, 250, 60, 20));
        // Matches any item in the common raw_materials/uranium tag, but shows this mod's raw
        // uranium. It yields 2 yellowcake for 250 acid, against 1 yellowcake for 125 acid from
        // dust.
        list.add(new ChemicalRecipe("leach_ore",
                new ChemicalRecipe.ItemInput(
                        stack -> stack.is(ModTags.commonItem("raw_materials/uranium")), 1,
                        () -> new ItemStack(ModMaterials.raw(Material.URANIUM))),
                fluid(ModFluids.SULFURIC_ACID, 250), null,
                stack(() -> ModFuelCycle.YELLOWCAKE.get(), 2), null,
                null, 0, 100, 40));
        // Dust leaching takes half the acid of ore leaching and gives half the yellowcake.
        list.add(new ChemicalRecipe("leach_dust",
                new ChemicalRecipe.ItemInput(
                        stack -> stack.is(ModTags.commonItem("dusts/uranium")), 1,
                        () -> new ItemStack(ModMaterials.dust(Material.URANIUM))),
                fluid(ModFluids.SULFURIC_ACID, 125), null,
                stack(() -> ModFuelCycle.YELLOWCAKE.get(), 1), null,
                null, 0, 60, 40));
        // Consumes the hydrogen fluoride made by the first recipe: 500 of it plus one yellowcake
        // gives 1000 hexafluoride.
        list.add(new ChemicalRecipe("fluorination",
                item(() -> ModFuelCycle.YELLOWCAKE.get(), 1),
                fluid(ModFluids.HYDROGEN_FLUORIDE, 500), null,
                null, null,
                ModFluids.URANIUM_HEXAFLUORIDE::get, 1000, 100, 60));

        //  Dissolution: every spent-fuel element geometry to liquor.

        dissolve(list, "pwr", PressurizedWaterReactor.FUEL_ASSEMBLY, true, 2000);
        dissolve(list, "bwr", BoilingWaterReactor.FUEL_BUNDLE, true, 1500);
        dissolve(list, "candu", CanduReactor.FUEL_BUNDLE, true, 500);
        dissolve(list, "rbmk", RbmkReactor.FUEL_ROD, true, 1500);
        dissolve(list, "agr", AdvancedGasReactor.FUEL_ELEMENT, true, 1000);
        dissolve(list, "htgr", HighTemperatureReactor.FUEL_PEBBLES, true, 1000);
        dissolve(list, "msr", MoltenSaltReactor.FUEL_SALT, true, 500);
        // Spent fuel items that match without a burnup check.
        dissolve(list, "magnox", MagnoxReactor.SPENT_FUEL, false, 2000);
        dissolve(list, "sfr", SodiumFastReactor.SPENT_FUEL, false, 2000);
        dissolve(list, "lfr", LeadFastReactor.SPENT_FUEL, false, 2000);
        // Blanket elements yield twice the liquor of driver fuel.
        dissolve(list, "blanket", SodiumFastReactor.IRRADIATED_BLANKET, false, 4000);
        dissolve(list, "micro", Microreactor.SPENT_FUEL_MODULE, false, 2000);

        //  High-level waste: vitrify.

        list.add(new ChemicalRecipe("vitrification",
                item(() -> Items.GLASS, 1), fluid(ModFluids.HIGH_LEVEL_WASTE, 1000), null,
                stack(() -> ModFuelCycle.VITRIFIED_WASTE.get().asItem(), 1), null,
                null, 0, 200, 100));

        //  Chemical-plant products.

        list.add(new ChemicalRecipe("sulfuric_acid",
                null, fluid(ModFluids.SULFUR_DIOXIDE, 250), water(250),
                null, null,
                ModFluids.SULFURIC_ACID::get, 250, 40, 20));

        //  Deconversion: hexafluoride back to oxide

        list.add(new ChemicalRecipe("deconvert_leu",
                null, fluid(ModFluids.ENRICHED_HEXAFLUORIDE, 1000), water(500),
                stack(() -> ModFuelCycle.LEU_DIOXIDE.get(), 1), null,
                ModFluids.HYDROGEN_FLUORIDE::get, 500, 80, 50));
        // Each deconversion returns 500 hydrogen fluoride, which fluorination can use again.
        list.add(new ChemicalRecipe("deconvert_haleu",
                null, fluid(ModFluids.HALEU_HEXAFLUORIDE, 1000), water(500),
                stack(() -> ModFuelCycle.HALEU_DIOXIDE.get(), 1), null,
                ModFluids.HYDROGEN_FLUORIDE::get, 500, 80, 50));
        list.add(new ChemicalRecipe("deconvert_depleted",
                null, fluid(ModFluids.DEPLETED_HEXAFLUORIDE, 1000), water(500),
                stack(() -> ModMaterials.dust(Material.DEPLETED_URANIUM), 1), null,
                ModFluids.HYDROGEN_FLUORIDE::get, 500, 80, 50));

        //  PUREX: liquor to plutonium, uranium dust and high-level waste.

        list.add(new ChemicalRecipe("purex",
                null, fluid(ModFluids.SPENT_FUEL_LIQUOR, LIQUOR_PER_EXTRACTION), null,
                stack(() -> ModFuelCycle.PLUTONIUM_NUGGET.get(), 1),
                stack(() -> ModMaterials.dust(Material.URANIUM), 1),
                ModFluids.HIGH_LEVEL_WASTE::get, 250, 120, 80));

        //  Utility products

        list.add(new ChemicalRecipe("coal_gasification",
                new ChemicalRecipe.ItemInput(
                        stack -> stack.is(Items.COAL) || stack.is(Items.CHARCOAL), 1,
                        () -> new ItemStack(Items.COAL)),
                fluid(ModFluids.STEAM, 500), null,
                null, null,
                ModFluids.HYDROGEN::get, 1000, 80, 20));
        // Takes the hydrogen produced by coal gasification.
        list.add(new ChemicalRecipe("polysilicon",
                item(() -> ModPower.METALLURGICAL_SILICON.get(), 1),
                fluid(ModFluids.HYDROGEN, 250), null,
                stack(() -> ModPower.POLYSILICON.get(), 1), null, null, 0, 100, 60));
        // Draws on the same high-level waste, from PUREX, that vitrification consumes.
        list.add(new ChemicalRecipe("strontium_separation",
                item(() -> Items.IRON_INGOT, 1), fluid(ModFluids.HIGH_LEVEL_WASTE, 1000), null,
                stack(() -> ModPower.STRONTIUM_HEAT_SOURCE.get(), 1), null, null, 0, 160, 80));
        // Returns 8 plutonium nuggets alongside the heat source.
        list.add(new ChemicalRecipe("americium_separation",
                item(() -> MagnoxReactor.PLUTONIUM.get(), 1), fluid(ModFluids.NITRIC_ACID, 500), null,
                stack(() -> ModPower.AMERICIUM_HEAT_SOURCE.get(), 1),
                stack(() -> ModFuelCycle.PLUTONIUM_NUGGET.get(), 8),
                null, 0, 160, 80));
        // Returns a mutable list; all() wraps it before it is shared.
        return list;
    }

    /**
     * Every dissolution takes one spent item and 500 nitric acid and gives the given amount of
     * liquor. For example, PWR's 2000 is enough for two PUREX extractions of LIQUOR_PER_EXTRACTION
     * each.
     */
    private static void dissolve(List<ChemicalRecipe> list, String name,
            Supplier<? extends Item> fuel, boolean byBurnup, int liquor) {
        list.add(new ChemicalRecipe("dissolve_" + name, spent(fuel, byBurnup),
                fluid(ModFluids.NITRIC_ACID, 500), null,
                null, null,
                ModFluids.SPENT_FUEL_LIQUOR::get, liquor, 100, 60));
    }

    /** Whether a fluid is accepted by any recipe's first fluid input. */
    public static boolean firstFluid(Fluid fluid) {
        // Skips recipes without a first fluid and returns true at the first match; nitric acid,
        // for example, matches through the dissolve recipes.
        for (ChemicalRecipe recipe : all()) {
            if (recipe.fluidA() != null && recipe.fluidA().test().test(fluid)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a fluid is accepted by any recipe's second fluid input. */
    public static boolean secondFluid(Fluid fluid) {
        // The only non-null second inputs in the table come from water(...), so this accepts
        // vanilla water and demineralized water.
        for (ChemicalRecipe recipe : all()) {
            if (recipe.fluidB() != null && recipe.fluidB().test().test(fluid)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a stack is accepted by any recipe's item input. */
    public static boolean takes(ItemStack stack) {
        // Returns true at the first recipe whose item test accepts the stack. A PWR assembly below
        // full burnup is rejected because its only recipe requires burnup of at least 1.0.
        for (ChemicalRecipe recipe : all()) {
            if (recipe.item() != null && recipe.item().test().test(stack)) {
                return true;
            }
        }
        return false;
    }
}
