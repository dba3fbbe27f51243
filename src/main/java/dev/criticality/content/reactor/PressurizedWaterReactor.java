/*
 * Registers everything needed for a pressurized water reactor: its physics parameters, its blocks
 * and fuel item, a ReactorType that ties those blocks to roles, the controller block-entity type,
 * and the blueprint that builds the plant. All of it lives in static fields, which are set in the
 * order they are declared when the class loads; bootstrap exists to trigger that load. The field
 * order matters: TYPE reads the block entries declared above it, and CONTROLLER_TYPE reads both
 * TYPE and CONTROLLER. The blueprint places a 9x8x9 casing vessel holding a 7x7 lattice core, then
 * wraps it in a concrete containment building.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The pressurized water reactor: its design parameters, blocks, reactor type and the
 * blueprint of the plant building.
 */
public final class PressurizedWaterReactor {

    /** The design envelope of the pressurized water reactor. */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("pwr")
        .loop(LoopKind.PRESSURIZED)
        .coolant(Coolant.WATER)
        .generationTime(2e-5)
        .neutronSource(1e-7)
        .fuelReactivity(0.12)
        .burnupReactivityLoss(0.025)
        .leakageWorth(0.30)
        .rodWorth(0.25)
        .rodDriveSpeed(1.0 / 120.0)
        .rodScramSpeed(0.5)
        .dopplerCoefficient(-2.5e-5)
        .moderatorCoefficient(0.0)
        .coolantCoefficient(-1.0e-4)
        .voidCoefficient(-0.15)
        .referenceTemperatures(900, 580, 580)
        .xenon(0.02, 3.8)
        .samarium(0.005, 0.33)
        .boronWorthPerPpm(-5.0e-5)
        .shape(2.0, 0.7, 3.0)
        .powerPerFuelBlock(300_000)
        .fuelThermal(5.0, 350.0)
        .coolantFlow(35.0, 1.5)
        .loopTransitTime(5.0)
        .naturalCirculation(0.04)
        .pumps(5.0, 20.0)
        .pressures(1.55e7, 1.65e7, 1.9e7)
        .nominalInletTemperature(Units.fromCelsius(291))
        .limits(3120, 1478, 2.5)
        .fuelLifetime(4 * 3600)
        .build();

    /**
     * Every block in this class takes its properties from steel(), so they all share hardness,
     * sound and tool requirement.
     */
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("pwr_fuel_channel",
            () -> new StructureBlock(steel(), "block.criticality.pwr_fuel_channel.tooltip"));

    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("pwr_control_rod",
            () -> new ControlRodBlock(steel(),
                    "block.criticality.pwr_control_rod.tooltip"));

    /**
     * The block-entity supplier is a lambda that names CONTROLLER_TYPE through the class. That
     * field is declared later, so a bare forward reference would not compile, and the lambda only
     * reads it once the controller needs its entity.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("pwr_controller",
            () -> new StructureControllerBlock(steel(), () -> PressurizedWaterReactor.CONTROLLER_TYPE.get()));
    public static final RegEntry<StructureBlock> STEAM_GENERATOR = ModReactors.block("steam_generator",
            () -> new StructureBlock(steel(), "block.criticality.steam_generator.tooltip"));
    public static final RegEntry<StructureBlock> PRESSURIZER = ModReactors.block("pressurizer",
            () -> new StructureBlock(steel(), "block.criticality.pressurizer.tooltip"));
    public static final RegEntry<StructureBlock> COOLANT_PUMP = ModReactors.block("coolant_pump",
            () -> new StructureBlock(steel(), "block.criticality.coolant_pump.tooltip"));

    /**
     * This is the only part that TYPE registers with false rather than true.
     */
    public static final RegEntry<StructureBlock> AUXILIARY_FEEDWATER_PUMP = ModReactors.block("auxiliary_feedwater_pump",
            () -> new StructureBlock(steel(), "block.criticality.auxiliary_feedwater_pump.tooltip"));

    /**
     * A fuel item that stacks to 16. The 4.0 is handed unchanged to FuelElementItem.
     */
    public static final RegEntry<FuelElementItem> FUEL_ASSEMBLY = ModReactors.item("pwr_fuel_assembly",
            () -> new FuelElementItem(new Item.Properties().stacksTo(16), 4.0));

    /**
     * This builder takes the RegEntry objects themselves rather than their get() results, and it
     * runs after those fields are assigned, so none of them is null here. Its SteamGrade must stay
     * HIGH_PRESSURE to match the sink created in CONTROLLER_TYPE.
     */
    public static final ReactorType TYPE = ReactorType.builder("pwr", DESIGN)
            .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.HIGH_PRESSURE)
            .size(7, 5, 17, 16)
            .casing(ModBlocks.REACTOR_CASING)
            .controller(CONTROLLER)
            .part(STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
            .part(PRESSURIZER, ReactorType.Part.PRESSURIZER, true)
            .part(COOLANT_PUMP, ReactorType.Part.PUMP, true)
            .part(AUXILIARY_FEEDWATER_PUMP, ReactorType.Part.AUXILIARY_FEEDWATER, false)
            .column(FUEL_CHANNEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .fuelElements(FUEL_ASSEMBLY)
            .boron(2500)
            .build();

    /**
     * Each controller block entity gets its own new SteamGeneratorSink, so no sink state is shared
     * between reactors. The entity also receives TYPE and its own registered type, again read
     * through the class name.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("pwr_controller",
                    (pos, state) -> new ReactorControllerBlockEntity(PressurizedWaterReactor.CONTROLLER_TYPE.get(), pos, state,
                            TYPE, new SteamGeneratorSink(SteamGrade.HIGH_PRESSURE)),
                    CONTROLLER);

    /** The 7x7 core: 'F' is a fuel channel, a digit is a control rod of that bank, '.' stays empty. */
    public static final String[] LATTICE = {
        ".FFFFF.",
        "FF0F0FF",
        "F1FFF1F",
        "FFF0FFF",
        "F1FFF1F",
        "FF0F0FF",
        ".FFFFF.",
    };

    // Low corner of the reactor vessel; the core lattice starts one block inside it.
    private static final int CORE = 3;

    /** The plant: reactor vessel (X/Z 3..11, y 0..7) inside a concrete containment building. */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("pwr", 15, 17, 15,
        layout -> {
            // Block states are read once here instead of inside the loops. Registry lookups are
            // only valid once registration has run, and this layout lambda runs later than that.
            var casing = ModBlocks.REACTOR_CASING.get().defaultBlockState();
            var concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
            var hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
            var catwalk = ModIndustrial.CATWALK.get().defaultBlockState();
            var girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
            var pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();

            // The reactor vessel shell and its core.
            for (int x = 3; x <= 11; x++)
                for (int y = 0; y <= 7; y++)
                    for (int z = 3; z <= 11; z++)
                        if (x == 3 || x == 11 || y == 0 || y == 7 || z == 3 || z == 11)
                            layout.place(x, y, z, casing);

            // Layers y 1..6 are the vessel interior, between the casing floor at y 0 and the roof
            // at y 7.
            for (int y = 1; y <= 6; y++)
                for (int lz = 0; lz < 7; lz++)
                    for (int lx = 0; lx < 7; lx++) {
                        // lz selects the lattice row and lx the character, so rows map to z and
                        // characters to x.
                        char cell = LATTICE[lz].charAt(lx);
                        // Adding CORE + 1 shifts the lattice to x/z 4..10, just inside the shell
                        // walls at 3 and 11. For example, row 1 "FF0F0FF" at lx 2 lands at x 6, z
                        // 5 as a rod in bank 0. Any '.' or other character places nothing.
                        if (cell == 'F')
                            layout.place(CORE + lx + 1, y, CORE + lz + 1, FUEL_CHANNEL.get().defaultBlockState());
                        else if (cell >= '0' && cell <= '3')
                            layout.place(CORE + lx + 1, y, CORE + lz + 1,
                                    CONTROL_ROD.get().defaultBlockState().setValue(ControlRodBlock.BANK, cell - '0'));
                    }

            // Four steam generators in the vessel walls, each with a coolant pump below it.
            for (int x : new int[] { 3, 11 }) {
                // The two auxiliary feedwater pumps sit at mid-wall (z 7) of the west and east
                // walls, at the pump level.
                layout.place(x, 1, 7, AUXILIARY_FEEDWATER_PUMP.get().defaultBlockState());
                for (int z : new int[] { 5, 9 }) {
                    // Pumps at y 1 and generators at y 2..5 replace stretches of the casing walls
                    // at x 3 and 11, z 5 and 9. The whole stack is placed after the shell loop so
                    // it lands on the shell.
                    layout.place(x, 1, z, COOLANT_PUMP.get().defaultBlockState());
                    for (int y = 2; y <= 5; y++) layout.place(x, y, z, STEAM_GENERATOR.get().defaultBlockState());
                }
            }
            // The pressurizer takes three blocks of the south wall's middle column.
            for (int y = 2; y <= 4; y++) layout.place(7, y, 11, PRESSURIZER.get().defaultBlockState());

            // Fluid, energy and access ports, and the controller.
            var fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
            // Only the east port at y 2 is flagged as output. The other two fluid ports keep the
            // default state.
            layout.place(11, 2, 7, fluidPort.setValue(StructurePortBlock.OUTPUT, true));
            layout.place(11, 5, 7, fluidPort);
            layout.place(3, 2, 7, fluidPort);
            // The energy port and the controller sit side by side in the north wall (z 3) at y 2.
            layout.place(5, 2, 3, ModStructures.ENERGY_PORT.get().defaultBlockState());
            // The access port is in the center of the vessel roof.
            layout.place(7, 7, 7, ModStructures.ACCESS_PORT.get().defaultBlockState());
            layout.place(7, 2, 3, CONTROLLER.get().defaultBlockState());

            // The containment building: floor, octagonal concrete walls and a dome roof.
            Buildings.slab(layout, 0, 0, 14, 14, 0, concrete);
            // This box comes after the slab, which covers the whole y 0 layer, and it targets the
            // vessel floor footprint x/z 3..11.
            Buildings.box(layout, 3, 0, 3, 11, 0, 11, casing);
            Buildings.ring(layout, 1, 1, 13, 13, 0, hazard);
            // Wall layers y 0..11 are placed one at a time. The hazard band at y 9 and the girder
            // band at y 11 are drawn on top of these same layers.
            for (int y = 0; y <= 11; y++) Buildings.octagon(layout, 0, 0, 14, 14, y, 4, concrete);
            // A hazard-striped band around the walls.
            Buildings.octagon(layout, 0, 0, 14, 14, 9, 4, hazard);
            // The dome starts at y 12, the first layer above the walls.
            Buildings.dome(layout, 0, 0, 14, 14, 12, 4, 5, concrete, ModIndustrial.REINFORCED_CONCRETE_SLAB.get().defaultBlockState());
            // The catwalk ring at y 8 is inset by one block from the wall octagon.
            Buildings.octagon(layout, 1, 1, 13, 13, 8, 3, catwalk);
            // A girder band below the dome.
            Buildings.octagon(layout, 0, 0, 14, 14, 11, 4, girder);

            // The entrance, framed in hazard concrete.
            Buildings.opening(layout, 6, 1, 0, 8, 3, 0);
            // Drawn around the 6..8 by 1..3 doorway cut in the z 0 wall.
            Buildings.ring(layout, 5, 0, 9, 1, 4, hazard);
            var bayLight = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
            // One light goes at each corner at y 5, with a center light at y 11 in the girder
            // layer.
            for (var corner : new int[][] { { 2, 2 }, { 12, 2 }, { 2, 12 }, { 12, 12 } })
                layout.place(corner[0], 5, corner[1], bayLight);
            layout.place(7, 11, 7, bayLight);

            // Pipe runs from the fluid ports out through the building wall.
            for (int x = 12; x <= 14; x++) { layout.place(x, 2, 7, pipe); layout.place(x, 5, 7, pipe); }
            // The west pipe run covers x 0..2 and stops at the fluid port at x 3. The east runs
            // above cover x 12..14 beside the ports at x 11.
            for (int x = 0; x < 3; x++) layout.place(x, 2, 7, pipe);
        }));

    /**
     * The private constructor prevents instances. The class only holds static registrations.
     */
    private PressurizedWaterReactor() {
    }

    /**
     * The properties are built fresh on every call, so each block gets its own Properties object.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties steel() {
        // With strength(4f, 10f), the block takes 4 to break and resists explosions at 10.
        // requiresCorrectToolForDrops means the block drops nothing unless it is mined with the
        // proper tool.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.METAL)
                .requiresCorrectToolForDrops()
                .strength(4f, 10f)
                .sound(net.minecraft.world.level.block.SoundType.METAL);
    }

    /** Forces class load, which is what registers everything it declares. */
    public static void bootstrap() {
    }
}
