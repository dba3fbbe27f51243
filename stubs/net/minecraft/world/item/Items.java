// Stand-in for Minecraft's Items (the host is not available here): the vanilla items the mod names and the
// items of the vanilla blocks it places, registered under minecraft:<name>; pickaxe tiers and vanilla
// furnace fuel times are the game's values.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers only the vanilla items listed below, each under minecraft:<name>, whereas Minecraft's
 * Items registers every item in the game.
 */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item SMOOTH_STONE = block(Blocks.SMOOTH_STONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item BLACKSTONE = block(Blocks.BLACKSTONE);
    public static final Item POLISHED_DEEPSLATE = block(Blocks.POLISHED_DEEPSLATE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item IRON_BARS = block(Blocks.IRON_BARS);
    public static final Item CHAIN = block(Blocks.CHAIN);
    public static final Item LADDER = block(Blocks.LADDER);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item SOUL_CAMPFIRE = block(Blocks.SOUL_CAMPFIRE);
    public static final Item ICE = block(Blocks.ICE);
    public static final Item PACKED_ICE = block(Blocks.PACKED_ICE);
    public static final Item BLUE_ICE = block(Blocks.BLUE_ICE);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item CALCITE = block(Blocks.CALCITE);
    public static final Item DRIPSTONE_BLOCK = block(Blocks.DRIPSTONE_BLOCK);
    public static final Item DRIED_KELP_BLOCK = block(Blocks.DRIED_KELP_BLOCK);
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket",
            new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket",
            new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * Only stone and iron pickaxes exist here; Minecraft also has wooden, golden, diamond and
     * netherite ones.
     */
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Pickaxe(131, "needs_iron_tool", "needs_diamond_tool"));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Pickaxe(250, "needs_diamond_tool"));

    /**
     * Only these six items burn here; every other item, including fuels Minecraft accepts such as
     * logs and sticks, gets 0 from vanillaBurnTime.
     */
    private static final Map<Item, Integer> BURN_TIMES = Map.of(COAL, 1600, CHARCOAL, 1600, DRIED_KELP_BLOCK, 4001,
            OAK_PLANKS, 300, LAVA_BUCKET, 20000, CHEST, 300);

    /** Initialises this class (registers the vanilla items). */
    public static void touch() {
    }

    static int vanillaBurnTime(Item item) {
        return BURN_TIMES.getOrDefault(item, 0);
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /** A pickaxe: mines blocks in minecraft:mineable/pickaxe, except those in the tags its tier is too weak for. */
    private static final class Pickaxe extends Item {
        private static final TagKey<Block> MINEABLE = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));
        private final List<TagKey<Block>> tooHard;

        Pickaxe(int durability, String... tooHard) {
            super(new Item.Properties().durability(durability));
            this.tooHard = java.util.Arrays.stream(tooHard)
                    .map(t -> TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(t))).toList();
        }

        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
            for (TagKey<Block> tag : tooHard) if (state.is(tag)) return false;
            return state.is(MINEABLE);
        }
    }
}
