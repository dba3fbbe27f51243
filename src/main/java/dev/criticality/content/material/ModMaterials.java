/*
 * Registers the blocks and items for each Material constant and keeps their registry entries in
 * per-form EnumMaps that the static accessors read. The static block runs once, when bootstrap or
 * any other member first loads the class. It registers forms in a fixed order: ores, raw items and
 * gems, ingots, nuggets, dusts, plates, coke, raw blocks, then storage blocks, each loop taking
 * the constants in declaration order. Which forms a material gets follows its flags and its Kind,
 * so an accessor works only for materials that have that form.
 */
package dev.criticality.content.material;

import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/** Registers every per-material form, filtered by each enum's flags. */
public final class ModMaterials {
    /**
     * Every form registered here goes into the materials tab.
     */
    private static final ModItems.Tab TAB = ModItems.Tab.MATERIALS;
    private ModMaterials() {}

    /**
     * Passed as a supplier, so each registration builds its own plain Item with default
     * properties.
     */
    private static Item item() { return new Item(new Item.Properties()); }

    private static final Map<Material, RegEntry<Block>> ORES = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Block>> DEEPSLATE_ORES = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Item>> RAW = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Item>> GEMS = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Item>> INGOTS = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Item>> NUGGETS = new EnumMap<>(Material.class);
    public static final RegEntry<Item> COKE;
    private static final Map<Material, RegEntry<Item>> DUSTS = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Item>> PLATES = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Block>> RAW_BLOCKS = new EnumMap<>(Material.class);
    private static final Map<Material, RegEntry<Block>> STORAGE_BLOCKS = new EnumMap<>(Material.class);

    static {
        // Ores first, then the item forms, then raw and storage blocks.
        for (Material m : Material.values())
            if (m.hasOre()) {
                // Only materials with a mineral name get ores; URANIUM yields uraninite_ore and
                // deepslate_uraninite_ore, while alloys and vanilla metals get none.
                ORES.put(m, ModBlocks.withItem(m.oreName(), () -> new Block(ore(false)), TAB));
                DEEPSLATE_ORES.put(m, ModBlocks.withItem(m.deepslateOreName(), () -> new Block(ore(true)), TAB));
            }
        for (Material m : Material.values()) {
            // Raw items exist only for the METAL kind and gems only for the GEM kind, so no
            // material gets both.
            if (m.hasRaw()) RAW.put(m, ModItems.register(m.rawName(), ModMaterials::item, TAB));
            if (m.hasGem()) GEMS.put(m, ModItems.register(m.gemName(), ModMaterials::item, TAB));
        }
        for (Material m : Material.values()) if (m.hasIngot()) INGOTS.put(m, ModItems.register(m.ingotName(), ModMaterials::item, TAB));
        for (Material m : Material.values()) if (m.hasNugget()) NUGGETS.put(m, ModItems.register(m.nuggetName(), ModMaterials::item, TAB));
        // Dusts take no flag: all fifteen constants get one, the vanilla copper and iron included.
        for (Material m : Material.values()) DUSTS.put(m, ModItems.register(m.dustName(), ModMaterials::item, TAB));
        for (Material m : Material.values()) if (m.hasPlate()) PLATES.put(m, ModItems.register(m.plateName(), ModMaterials::item, TAB));
        // Coke is a single item outside the Material enum, registered after the plates.
        COKE = ModItems.register("coke", ModMaterials::item, TAB);
        // Raw blocks follow hasRaw rather than a flag of their own, so each METAL material gets
        // one, named after its mineral, e.g. raw_uraninite_block.
        for (Material m : Material.values())
            if (m.hasRaw()) RAW_BLOCKS.put(m, ModBlocks.withItem(m.rawBlockName(), () -> new Block(rawBlock()), TAB));
        for (Material m : Material.values())
            if (m.hasStorageBlock()) STORAGE_BLOCKS.put(m, ModBlocks.withItem(m.blockName(), () -> new Block(storage(m)), TAB));
    }

    /**
     * Deepslate variants have a hardness of 4.5 against 3 for stone ores, keep the same blast
     * resistance of 3 and use deepslate sounds; both need the correct tool to drop.
     */
    private static BlockBehaviour.Properties ore(boolean deep) {
        var p = BlockBehaviour.Properties.of().instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops();
        return deep ? p.mapColor(MapColor.DEEPSLATE).strength(4.5f, 3f).sound(SoundType.DEEPSLATE)
                    : p.mapColor(MapColor.STONE).strength(3f, 3f);
    }
    private static BlockBehaviour.Properties rawBlock() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.RAW_IRON).instrument(NoteBlockInstrument.BASEDRUM)
            .requiresCorrectToolForDrops().strength(5f, 6f);
    }
    /**
     * FLUORITE and GRAPHITE get their own colour and sound, and GRAPHITE also a lower hardness of
     * 3; every other storage block uses the metal colour and sound.
     */
    private static BlockBehaviour.Properties storage(Material m) {
        var p = BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5f, 6f);
        return switch (m) {
            case FLUORITE -> p.mapColor(MapColor.COLOR_PURPLE).sound(SoundType.AMETHYST);
            case GRAPHITE -> p.mapColor(MapColor.COLOR_BLACK).strength(3f, 6f).sound(SoundType.STONE);
            default       -> p.mapColor(MapColor.METAL).sound(SoundType.METAL);
        };
    }

    // -- accessors ----------------------------------------------------------------------
    public static Block ore(Material m) { return ORES.get(m).get(); }
    /**
     * These accessors look up their map and unwrap the entry; for a material without that form,
     * e.g. plate(URANIUM), the map has no key, get returns null and the call throws
     * NullPointerException.
     */
    public static Block deepslateOre(Material m) { return DEEPSLATE_ORES.get(m).get(); }
    public static Item raw(Material m) { return RAW.get(m).get(); }
    public static Item gem(Material m) { return GEMS.get(m).get(); }
    public static Item ingot(Material m) { return INGOTS.get(m).get(); }
    public static Item nugget(Material m) { return NUGGETS.get(m).get(); }
    public static Item dust(Material m) { return DUSTS.get(m).get(); }
    public static Item plate(Material m) { return PLATES.get(m).get(); }
    public static Block rawBlock(Material m) { return RAW_BLOCKS.get(m).get(); }
    /**
     * Storage blocks exist only where the storageBlock flag is set; BORAX, ZIRCALOY, MAGNESIUM,
     * COPPER and IRON have none.
     */
    public static Block storageBlock(Material m) { return STORAGE_BLOCKS.get(m).get(); }

    /** Loads the class so its static registrations run. */
    public static void bootstrap() {}
}
