// Stand-in for Minecraft's Blocks (the host is not available here): the vanilla blocks the mod names,
// registered under minecraft:<name> when this class initialises. Strengths are the game's values.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE)
            .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(stone(2.0F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(1.5F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(stone(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate",
            new Block(stone(3.5F, 6.0F).mapColor(MapColor.DEEPSLATE).sound(SoundType.DEEPSLATE)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)
            .sound(SoundType.GRAVEL)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS)
            .noOcclusion().isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p) -> false)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL)
            .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of()
            .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block CHAIN = register("chain", new RotatedPillarBlock(Properties.of()
            .requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.CHAIN).noOcclusion()));
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().strength(0.4F)
            .sound(SoundType.LADDER).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of()
            .mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of()
            .mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F)
            .lightLevel(s -> 15).noLootTable().liquid()));
    /**
     * A plain Block here, so this fire neither spreads nor burns out, unlike the game's fire
     * block.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().mapColor(MapColor.FIRE).replaceable()
            .noCollission().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
            .replaceable().noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOL)));
    /**
     * A plain Block, whose stepOn does nothing, whereas in the game magma hurts entities standing
     * on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(stone(0.5F, 0.5F).mapColor(MapColor.NETHER)
            .lightLevel(s -> 3)));
    /**
     * A plain Block; the game's lava cauldron sets entities inside it on fire.
     */
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(2.0F).noOcclusion().lightLevel(s -> 15)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Properties.of()
            .mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava()
            .lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)));
    /**
     * No friction is set and the block is plain, so this ice is not slippery and does not melt,
     * unlike the game's.
     */
    public static final Block ICE = register("ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(0.5F)
            .randomTicks().sound(SoundType.GLASS).noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE)
            .strength(0.5F).sound(SoundType.GLASS)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().mapColor(MapColor.ICE)
            .strength(2.8F).sound(SoundType.GLASS)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW)
            .requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    /**
     * A plain Block, so entities do not sink into this powder snow as they do in the game.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW)
            .strength(0.25F).sound(SoundType.POWDER_SNOW).noOcclusion()));
    public static final Block CALCITE = register("calcite", new Block(stone(0.75F, 0.75F).mapColor(MapColor.TERRACOTTA_WHITE)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(stone(1.5F, 1.0F)
            .mapColor(MapColor.TERRACOTTA_BROWN)));
    public static final Block DRIED_KELP_BLOCK = register("dried_kelp_block", new Block(Properties.of()
            .mapColor(MapColor.COLOR_GREEN).strength(0.5F, 2.5F).sound(SoundType.GRASS)));

    private static Properties stone(float hardness, float resistance) {
        return Properties.of().mapColor(MapColor.STONE).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(hardness, resistance);
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
