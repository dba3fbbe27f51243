/*
 * Declares static registry entries for the power-machine blocks and their items, their block
 * entity types, one menu type, the crafting materials and the heat-source items. Registration
 * happens when the class initializes, and bootstrap forces that to happen. Field order matters:
 * the blocks come first, the block entity types are built from those block entries, and each block
 * reaches its type through a supplier, so the type field declared later is read only when the
 * block asks for it. The helpers give every block the same metal properties and make every
 * material a plain tooltip item.
 */
package dev.criticality.content.power;

import dev.criticality.platform.Menus;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers the power machines, their block entities and menu, and the
 * materials they are built from.
 */
public final class ModPower {
    /** Mast shape shared by the solar tracker and the heliostat. */
    private static final VoxelShape MAST = Shapes.or(
            Block.box(3, 0, 3, 13, 2, 13),
            Block.box(6, 2, 6, 10, 16, 10));

    /**
     * The four panel tiers differ only in cell kind, and all of them share one block entity type
     * below.
     */
    public static final RegEntry<SolarPanelBlock> AMORPHOUS_SOLAR_PANEL = panel(
            "amorphous_solar_panel", SolarPanelBlockEntity.Cell.AMORPHOUS);
    public static final RegEntry<SolarPanelBlock> POLYCRYSTALLINE_SOLAR_PANEL = panel(
            "polycrystalline_solar_panel", SolarPanelBlockEntity.Cell.POLYCRYSTALLINE);
    public static final RegEntry<SolarPanelBlock> MONOCRYSTALLINE_SOLAR_PANEL = panel(
            "monocrystalline_solar_panel", SolarPanelBlockEntity.Cell.MONOCRYSTALLINE);
    public static final RegEntry<SolarPanelBlock> MULTIJUNCTION_SOLAR_PANEL = panel(
            "multijunction_solar_panel", SolarPanelBlockEntity.Cell.MULTIJUNCTION);

    /**
     * In sixteenths of a block, the MAST shape is a 10 by 10 base plate 2 high with a 4 by 4 post
     * rising to full height; noOcclusion stops the partial shape from hiding the faces of
     * neighbouring blocks.
     */
    public static final RegEntry<PowerBlock> SOLAR_TRACKER = ModBlocks.withItem("solar_tracker",
            () -> new PowerBlock(metal().noOcclusion(),
                    () -> ModPower.SOLAR_TRACKER_TYPE.get(), "block.criticality.solar_tracker.tooltip", MAST));

    /**
     * Uses the same mast as the tracker; the supplier names ModPower.HELIOSTAT_TYPE, which is
     * declared further down, so it is looked up only when it is called.
     */
    public static final RegEntry<PowerBlock> HELIOSTAT = ModBlocks.withItem("heliostat",
            () -> new PowerBlock(metal().noOcclusion(),
                    () -> ModPower.HELIOSTAT_TYPE.get(), "block.criticality.heliostat.tooltip", MAST));

    /**
     * Gives off light level 12 while the ACTIVE state is set and no light otherwise; the null
     * shape makes it a full block.
     */
    public static final RegEntry<PowerBlock> SOLAR_RECEIVER = ModBlocks.withItem("solar_receiver",
            () -> new PowerBlock(metal()
                    .lightLevel(state -> state.getValue(PowerBlock.ACTIVE) ? 12 : 0),
                    () -> ModPower.SOLAR_RECEIVER_TYPE.get(), "block.criticality.solar_receiver.tooltip", null));
    public static final RegEntry<PowerBlock> GEOTHERMAL_EXCHANGER = ModBlocks.withItem("geothermal_exchanger",
            () -> new PowerBlock(metal(), () -> ModPower.GEOTHERMAL_TYPE.get(),
                    "block.criticality.geothermal_exchanger.tooltip", null));
    public static final RegEntry<PowerBlock> THERMOELECTRIC_GENERATOR = ModBlocks.withItem("thermoelectric_generator",
            () -> new PowerBlock(metal(), () -> ModPower.THERMOELECTRIC_TYPE.get(),
                    "block.criticality.thermoelectric_generator.tooltip", null));
    /**
     * Gives off light level 7 only while ACTIVE.
     */
    public static final RegEntry<PowerBlock> STIRLING_ENGINE = ModBlocks.withItem("stirling_engine",
            () -> new PowerBlock(metal()
                    .lightLevel(state -> state.getValue(PowerBlock.ACTIVE) ? 7 : 0),
                    () -> ModPower.STIRLING_ENGINE_TYPE.get(), "block.criticality.stirling_engine.tooltip", null));
    public static final RegEntry<PowerBlock> FUEL_CELL = ModBlocks.withItem("fuel_cell",
            () -> new PowerBlock(metal(), () -> ModPower.FUEL_CELL_TYPE.get(),
                    "block.criticality.fuel_cell.tooltip", null));
    public static final RegEntry<PowerBlock> GAS_TURBINE = ModBlocks.withItem("gas_turbine",
            () -> new PowerBlock(metal(), () -> ModPower.GAS_TURBINE_TYPE.get(),
                    "block.criticality.gas_turbine.tooltip", null));

    /**
     * Has a constant light level of 3 whatever its state; its box is 10 by 10 and 10 high, in
     * sixteenths.
     */
    public static final RegEntry<PowerBlock> BETAVOLTAIC_CELL = ModBlocks.withItem("betavoltaic_cell",
            () -> new PowerBlock(metal().lightLevel(state -> 3),
                    () -> ModPower.BETAVOLTAIC_TYPE.get(), "block.criticality.betavoltaic_cell.tooltip",
                    Block.box(3, 0, 3, 13, 10, 13)));

    /**
     * Its shape is 12 by 12 and 15 high, just under a full block.
     */
    public static final RegEntry<PowerBlock> RTG = ModBlocks.withItem("rtg",
            () -> new PowerBlock(metal(), () -> ModPower.RTG_TYPE.get(),
                    "block.criticality.rtg.tooltip", Block.box(2, 0, 2, 14, 15, 14)));

    /**
     * A single type serves all four panel blocks, so any of them can hold a SolarPanelBlockEntity.
     */
    public static final RegEntry<BlockEntityType<SolarPanelBlockEntity>> SOLAR_PANEL_TYPE =
            ModBlockEntities.register("solar_panel", SolarPanelBlockEntity::new,
                    AMORPHOUS_SOLAR_PANEL, POLYCRYSTALLINE_SOLAR_PANEL,
                    MONOCRYSTALLINE_SOLAR_PANEL, MULTIJUNCTION_SOLAR_PANEL);
    /**
     * Each type lists the block entries that may carry it, which is why these fields follow the
     * block fields.
     */
    public static final RegEntry<BlockEntityType<SolarTrackerBlockEntity>> SOLAR_TRACKER_TYPE =
            ModBlockEntities.register("solar_tracker", SolarTrackerBlockEntity::new, SOLAR_TRACKER);
    public static final RegEntry<BlockEntityType<HeliostatBlockEntity>> HELIOSTAT_TYPE =
            ModBlockEntities.register("heliostat", HeliostatBlockEntity::new, HELIOSTAT);
    public static final RegEntry<BlockEntityType<SolarReceiverBlockEntity>> SOLAR_RECEIVER_TYPE =
            ModBlockEntities.register("solar_receiver", SolarReceiverBlockEntity::new, SOLAR_RECEIVER);
    public static final RegEntry<BlockEntityType<GeothermalBlockEntity>> GEOTHERMAL_TYPE =
            ModBlockEntities.register("geothermal_exchanger", GeothermalBlockEntity::new, GEOTHERMAL_EXCHANGER);
    public static final RegEntry<BlockEntityType<ThermoelectricBlockEntity>> THERMOELECTRIC_TYPE =
            ModBlockEntities.register("thermoelectric_generator", ThermoelectricBlockEntity::new, THERMOELECTRIC_GENERATOR);
    public static final RegEntry<BlockEntityType<StirlingEngineBlockEntity>> STIRLING_ENGINE_TYPE =
            ModBlockEntities.register("stirling_engine", StirlingEngineBlockEntity::new, STIRLING_ENGINE);
    public static final RegEntry<BlockEntityType<FuelCellBlockEntity>> FUEL_CELL_TYPE =
            ModBlockEntities.register("fuel_cell", FuelCellBlockEntity::new, FUEL_CELL);
    public static final RegEntry<BlockEntityType<GasTurbineBlockEntity>> GAS_TURBINE_TYPE =
            ModBlockEntities.register("gas_turbine", GasTurbineBlockEntity::new, GAS_TURBINE);
    public static final RegEntry<BlockEntityType<BetavoltaicBlockEntity>> BETAVOLTAIC_TYPE =
            ModBlockEntities.register("betavoltaic_cell", BetavoltaicBlockEntity::new, BETAVOLTAIC_CELL);
    public static final RegEntry<BlockEntityType<RtgBlockEntity>> RTG_TYPE =
            ModBlockEntities.register("rtg", RtgBlockEntity::new, RTG);

    /**
     * A single menu type for the power machines, built by PowerMenu's constructor.
     */
    public static final RegEntry<MenuType<PowerMenu>> MENU =
            Menus.register("power_machine", PowerMenu::new);

    /**
     * The crafting materials are plain tooltip items placed in the materials tab.
     */
    public static final RegEntry<TooltipItem> METALLURGICAL_SILICON = material("metallurgical_silicon");
    public static final RegEntry<TooltipItem> POLYSILICON = material("polysilicon");
    public static final RegEntry<TooltipItem> MONOCRYSTALLINE_SILICON = material("monocrystalline_silicon");
    public static final RegEntry<TooltipItem> AMORPHOUS_SOLAR_CELL = material("amorphous_solar_cell");
    public static final RegEntry<TooltipItem> POLYCRYSTALLINE_SOLAR_CELL = material("polycrystalline_solar_cell");
    public static final RegEntry<TooltipItem> MONOCRYSTALLINE_SOLAR_CELL = material("monocrystalline_solar_cell");
    public static final RegEntry<TooltipItem> MULTIJUNCTION_SOLAR_CELL = material("multijunction_solar_cell");
    public static final RegEntry<TooltipItem> MIRROR = material("heliostat_mirror");
    public static final RegEntry<TooltipItem> THERMOCOUPLE = material("thermocouple");

    /**
     * Stacks hold one item, so HeatSourceItem's count-scaled strength equals the isotope's
     * per-item strength and every item keeps its own stamp.
     */
    public static final RegEntry<HeatSourceItem> STRONTIUM_HEAT_SOURCE = ModItems.register(
            "strontium_90_heat_source", () -> new HeatSourceItem(new Item.Properties().stacksTo(1),
                    HeatSourceItem.Isotope.STRONTIUM_90), ModItems.Tab.MATERIALS);
    public static final RegEntry<HeatSourceItem> AMERICIUM_HEAT_SOURCE = ModItems.register(
            "americium_241_heat_source", () -> new HeatSourceItem(new Item.Properties().stacksTo(1),
                    HeatSourceItem.Isotope.AMERICIUM_241), ModItems.Tab.MATERIALS);

    /**
     * The class only holds static entries and is never instantiated.
     */
    private ModPower() {
    }

    /**
     * Panels use noOcclusion like the mast blocks, and the cell kind is passed on to
     * SolarPanelBlock.
     */
    private static RegEntry<SolarPanelBlock> panel(String name, SolarPanelBlockEntity.Cell cell) {
        return ModBlocks.withItem(name, () -> new SolarPanelBlock(metal().noOcclusion(), cell));
    }

    private static RegEntry<TooltipItem> material(String name) {
        return ModItems.register(name, () -> new TooltipItem(new Item.Properties()), ModItems.Tab.MATERIALS);
    }

    /**
     * Builds a fresh Properties on every call, so chained changes such as noOcclusion or
     * lightLevel affect only the block they are applied to. It sets hardness 3 and blast
     * resistance 6, and drops require the correct tool.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops()
                .strength(3f, 6f)
                .sound(SoundType.METAL);
    }

    /** Loads this class so its entries register. */
    public static void bootstrap() {
    }
}
