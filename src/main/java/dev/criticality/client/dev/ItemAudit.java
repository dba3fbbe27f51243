/*
 * Scans the game registries for entries in the mod's namespace and collects readable problem
 * strings: missing translations, missing models or textures, items absent from the mod's creative
 * tabs, fluids without a still texture, and sound events with no sound. run builds a fresh
 * instance, calls the four checks in order, logs the counts and each problem, and returns the
 * list. The problem list and the item and state counters are instance state shared by all checks.
 * checkItems dereferences mc.player and mc.level, so a world must be loaded.
 */
package dev.criticality.client.dev;

import dev.criticality.Criticality;
import dev.criticality.platform.Platform;
import dev.criticality.platform.client.ClientPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** Client-side audit of the mod's items, blocks, fluids and sounds. */
final class ItemAudit {

    private final Minecraft mc;
    private final List<String> problems = new ArrayList<>();
    /**
     * A fixed seed keeps quad selection for random-variant models identical between runs.
     */
    private final RandomSource random = RandomSource.create(42);
    /**
     * Counted only for the summary log line.
     */
    private int items, states;

    private ItemAudit(Minecraft mc) {
        this.mc = mc;
    }

    /** Runs all checks and returns every problem (empty = clean). */
    static List<String> run(Minecraft mc) {
        ItemAudit a = new ItemAudit(mc);
        a.checkItems();
        a.checkBlocks();
        a.checkFluids();
        a.checkSounds();
        Criticality.LOG.info("[autotest] audit: {} items, {} block states, {} problems",
                a.items, a.states, a.problems.size());
        for (String p : a.problems) {
            Criticality.LOG.warn("[autotest] audit: {}", p);
        }
        // Returns the instance's own list; an empty list means no check found a problem.
        return a.problems;
    }

    private static boolean ours(ResourceLocation id) {
        return id.getNamespace().equals(Criticality.MOD_ID);
    }

    /** Rebuilds the creative tabs with the client's registry access, then checks every
     * item's name, model and tab membership. */
    private void checkItems() {
        // Rebuilds the tab contents from the player's enabled features and the level's registries,
        // with the permission flag set, so getDisplayItems below is filled, including
        // operator-only items.
        CreativeModeTabs.tryRebuildTabContents(
                mc.player.connection.enabledFeatures(), true,
                mc.level.registryAccess());
        // Every item listed in our creative tabs.
        Set<Item> inTabs = new HashSet<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceLocation tabId = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            // getKey can return null; such tabs and tabs from other namespaces are skipped.
            if (tabId == null || !ours(tabId)) {
                continue;
            }
            // An empty tab is reported, but the loop still merges its (empty) contents.
            if (tab.getDisplayItems().isEmpty()) {
                problems.add("creative tab " + tabId + " is empty");
            }
            tab.getDisplayItems().forEach(st -> inTabs.add(st.getItem()));
        }
        BakedModel missingModel = mc.getModelManager().getMissingModel();
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (!ours(id)) {
                continue;
            }
            // Only the mod's items are counted, because the namespace filter runs first.
            items++;
            ItemStack stack = new ItemStack(item);
            // Looked up in the currently loaded Language, so the result depends on the client's
            // active language.
            if (!Language.getInstance().has(item.getDescriptionId())) {
                problems.add("item " + id + " has no English name ("
                        + item.getDescriptionId() + ")");
            }
            BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
            // Compared by identity against the shared missing model; only a resolved model goes on
            // to the sprite check.
            if (model == missingModel) {
                problems.add("item " + id + " has no model");
            } else {
                // Item models are queried with no block state.
                checkSprites("item " + id, model, null);
            }
            if (!inTabs.contains(item)) {
                problems.add("item " + id + " is in none of the mod's creative tabs");
            }
        }
    }

    /** Every state (so every facing/variant) of every block's model resolves and
     * has textures. */
    private void checkBlocks() {
        BakedModel missingModel = mc.getModelManager().getMissingModel();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!ours(id)) {
                continue;
            }
            // A block whose asItem is AIR has no block item registered.
            if (block.asItem() == Items.AIR) {
                problems.add("block " + id + " has no item");
            }
            if (!Language.getInstance().has(block.getDescriptionId())) {
                problems.add("block " + id + " has no English name");
            }
            // Each possible state counts separately, so a block with four facings adds four to
            // states.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                states++;
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                if (model == missingModel) {
                    problems.add("block state " + state + " has no model");
                } else {
                    checkSprites("block state " + state, model, state);
                }
            }
        }
    }

    private void checkSprites(String what, BakedModel model, @Nullable BlockState state) {
        if (isMissing(model.getParticleIcon())) {
            problems.add(what + " has a missing particle texture");
        }
        // The six faces plus null; a null side selects the quads not culled by any face.
        List<Direction> sides = new ArrayList<>(List.of(Direction.values()));
        sides.add(null);
        for (Direction side : sides) {
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                if (isMissing(quad.getSprite())) {
                    problems.add(what + " has a missing texture on side " + side);
                    // Stops at the first missing sprite, so each model reports at most one side
                    // problem.
                    return;
                }
            }
        }
    }

    private static boolean isMissing(TextureAtlasSprite sprite) {
        // Matched by sprite name against the missing-texture location, not by sprite identity.
        return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation());
    }

    /** Every source fluid's still texture exists in the block atlas, and its display
     * name is localized. */
    private void checkFluids() {
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
            // Flowing variants are skipped; only source fluids are checked.
            if (!ours(id) || !fluid.isSource(fluid.defaultFluidState())) {
                continue;
            }
            // The block atlas hands back its missing sprite for an unknown location, so isMissing
            // catches an absent texture.
            TextureAtlasSprite still = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(ClientPlatform.fluidStillTexture(fluid));
            if (isMissing(still)) {
                problems.add("fluid " + id + " has a missing texture");
            }
            Component name = Platform.fluidName(fluid);
            // Only translatable names are checked; a literal name always passes.
            if (name.getContents() instanceof TranslatableContents tc
                    && !Language.getInstance().has(tc.getKey())) {
                problems.add("fluid " + id + " has no English name (" + tc.getKey() + ")");
            }
        }
    }

    /** Every sound event we register resolves to a sound. */
    private void checkSounds() {
        // keySet covers every namespace, so the filter comes first; the sound manager returns null
        // for an event with no sound definition.
        for (ResourceLocation id : BuiltInRegistries.SOUND_EVENT.keySet()) {
            if (ours(id)
                    && mc.getSoundManager().getSoundEvent(id) == null) {
                problems.add("sound event " + id + " has no sound");
            }
        }
    }
}
