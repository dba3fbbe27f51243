/*
 * Checks registration and data as game tests that need no ticks: each walks the Material enum or a
 * fixed list and asserts that items carry their tags, ores need the right pickaxe, recipes load
 * and ore features reach the overworld biomes. Each test calls succeed itself once its loop
 * finishes. helper.fail throws, so the first failed check ends its test.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.registry.ModTags;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;

/** Smoke tests for registration and data. */
public final class SmokeTests {
    private SmokeTests() {
    }

    /** Every material's items carry the common tags. */
    public static void materialsCarryCommonTags(GameTestHelper helper) {
        // Dust is checked for every material, while ingots and ores only for materials that have
        // them. Tags are built from the material id under the common item namespace, as ingots/,
        // dusts/ or ores/ plus that id.
        for (var material : Material.values()) {
            if (material.hasIngot()) {
                var ingot = new ItemStack(ModMaterials.ingot(material));
                helper.assertTrue(ingot.is(ModTags.commonItem("ingots/" + material.id())),
                        material.ingotName() + " is missing its common ingot tag");
            }
            var dust = new ItemStack(ModMaterials.dust(material));
            helper.assertTrue(dust.is(ModTags.commonItem("dusts/" + material.id())),
                    material.dustName() + " is missing its common dust tag");
            if (material.hasOre()) {
                var ore = new ItemStack(ModMaterials.ore(material));
                helper.assertTrue(ore.is(ModTags.commonItem("ores/" + material.id())),
                        material.oreName() + " is missing its common ore tag");
            }
        }
        helper.succeed();
    }

    /** Uraninite needs an iron pickaxe, galena only a stone one. */
    public static void oresNeedTheRightPickaxe(GameTestHelper helper) {
        // Uraninite must need a tool, drop for an iron pickaxe and not for a stone one; galena
        // must drop for a stone pickaxe. All are checked on default block states.
        var uraninite = ModMaterials.ore(Material.URANIUM).defaultBlockState();
        if (!uraninite.requiresCorrectToolForDrops()) {
            helper.fail("uraninite ore should need a tool");
        }
        if (!new ItemStack(Items.IRON_PICKAXE).isCorrectToolForDrops(uraninite)) {
            helper.fail("an iron pickaxe should mine uraninite");
        }
        if (new ItemStack(Items.STONE_PICKAXE).isCorrectToolForDrops(uraninite)) {
            helper.fail("a stone pickaxe should not mine uraninite");
        }
        var galena = ModMaterials.ore(Material.LEAD).defaultBlockState();
        if (!new ItemStack(Items.STONE_PICKAXE).isCorrectToolForDrops(galena)) {
            helper.fail("a stone pickaxe should mine galena");
        }
        helper.succeed();
    }

    /** The generated recipes load. */
    public static void generatedRecipesLoad(GameTestHelper helper) {
        var recipes = helper.getLevel().getRecipeManager();
        // Each path is resolved in the mod's namespace; an empty lookup means the recipe never
        // loaded.
        for (var path : new String[]{
                "uranium_ingot_from_raw_uraninite_from_smelting",
                "reactor_casing", "lead_plate_from_hammering", "zircaloy_dust_from_blending",
                "coke_from_blasting", "turbine_casing", "rotor_bearing",
                "fluid_port", "structure_projector", "operators_manual"}) {
            if (recipes.byKey(Criticality.id(path)).isEmpty()) {
                helper.fail("recipe " + path + " did not load");
            }
        }
        helper.succeed();
    }

    /** Every ore is a placed feature in the overworld biome list. */
    public static void oresGenerateInTheOverworld(GameTestHelper helper) {
        // Placed features and biomes are read from the level's live registries, so data-pack
        // contents are included.
        var placed = helper.getLevel().registryAccess()
                .registryOrThrow(Registries.PLACED_FEATURE);
        var biomes = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        for (var material : Material.values()) {
            if (!material.hasOre()) continue;
            // The placed feature's key is the ore's block name in the mod's namespace.
            var feature = placed.get(ResourceKey.create(Registries.PLACED_FEATURE,
                    Criticality.id(material.oreName())));
            // fail throws here, so a missing feature never reaches the identity comparison below.
            if (feature == null) {
                helper.fail("no placed feature for " + material.oreName());
            }
            // Borax is checked against the desert, every other ore against the plains.
            var biomeKey = material == Material.BORAX ? Biomes.DESERT : Biomes.PLAINS;
            var biome = biomes.getOrThrow(biomeKey);
            // features() holds one list per generation step; every step is searched, and each
            // holder's value is matched by identity against the registry's feature.
            boolean generates = biome.getGenerationSettings().features().stream()
                    .anyMatch(step -> step.stream().anyMatch(holder -> holder.value() == feature));
            if (!generates) {
                helper.fail(material.oreName() + " does not generate in "
                        + biomeKey.location());
            }
        }
        helper.succeed();
    }
}
