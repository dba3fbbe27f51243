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
import dev.criticality.reactor.DirectCycleSink;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * RBMK reactor: fuel channels in a graphite moderator lattice, boiling water cooling in a direct cycle.
 *
 * @see ReactorDesign
 */
public final class RbmkReactor {

    /**
     * Core physics and thermal-hydraulics of the RBMK.
     */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("rbmk").loop(LoopKind.BOILING).coolant(Coolant.WATER)
                    .generationTime(0.0008)
                    .neutronSource(1.0e-7)
                    .fuelReactivity(0.105).burnupReactivityLoss(0.022).leakageWorth(0.14).rodWorth(0.45)
                    .rodDriveSpeed(0.004166666666666667).rodScramSpeed(0.05555555555555555).displacers(0.03, 0.25)
                    .dopplerCoefficient(-0.011e-3).moderatorCoefficient(6.0e-6).coolantCoefficient(-8.0e-6).voidCoefficient(0.03)
                    .referenceTemperatures(800.0, 800.0, 555.0)
                    .xenon(0.03, 3.8).samarium(0.006, 0.33).shape(4.0, 0.3, 5.0)
                    .powerPerFuelBlock(250000.0)
                    .fuelThermal(5.0, 300.0).coolantFlow(10.0, 1.6).nominalInletTemperature(Units.fromCelsius(278.0))
                    .nominalQuality(0.11).slip(1.4)
                    .moderator(0.055, 600.0, 250.0).loopTransitTime(3.0)
                    .naturalCirculation(0.25).pumps(10.0, 25.0).pressures(7.0e6, 7.8e6, 8.6e6).limits(3120.0, 1478.0, 5.0)
                    .fuelLifetime(7200.0)
                    .build();

    /**
     * Shielding that forms the reactor casing.
     */
    public static final RegEntry<StructureBlock> SHIELD = ModReactors.block("reactor_shield",
                    () -> new StructureBlock(heavy(), "block.criticality.reactor_shield.tooltip"));
    /**
     * Fuel channel column.
     */
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("rbmk_fuel_channel",
                    () -> new StructureBlock(heavy(), "block.criticality.rbmk_fuel_channel.tooltip"));
    /**
     * Graphite moderator column.
     */
    public static final RegEntry<StructureBlock> GRAPHITE_STACK = ModReactors.block("graphite_stack",
                    () -> new StructureBlock(heavy(), "block.criticality.graphite_stack.tooltip"));
    /**
     * Control rod column; its bank is a block state property.
     */
    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("rbmk_control_rod",
                    () -> new ControlRodBlock(heavy(), "block.criticality.rbmk_control_rod.tooltip"));
    /**
     * Caps over the channel tops, forming the reactor's face.
     */
    public static final RegEntry<StructureBlock> CHANNEL_CAP = ModReactors.block("channel_cap",
                    () -> new StructureBlock(heavy(), "block.criticality.channel_cap.tooltip"));
    /**
     * The refuelling crane, the reactor's fuelling machine part.
     */
    public static final RegEntry<StructureBlock> REFUELLING_CRANE = ModReactors.block("refuelling_crane",
                    () -> new StructureBlock(heavy(), "block.criticality.refuelling_crane.tooltip"));
    /**
     * The one block you place. A {@link StructureControllerBlock}, so not special to this machine.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("rbmk_controller",
                    () -> new StructureControllerBlock(heavy(), () -> RbmkReactor.CONTROLLER_TYPE.get()));

    /**
     * The fuel rod.
     */
    public static final RegEntry<FuelElementItem> FUEL_ROD = ModReactors.item("rbmk_fuel_rod",
                    () -> new FuelElementItem(new Item.Properties().stacksTo(16), 2.0));

    /**
     * Reactor type: direct-cycle cooling to high-pressure steam, online refuelling and flow control.
     */
    public static final ReactorType TYPE = ReactorType.builder("rbmk", DESIGN)
                    .cooling(ReactorType.Cooling.DIRECT_CYCLE, SteamGrade.HIGH_PRESSURE).size(11, 5, 21, 10)
                    .casing(SHIELD).controller(CONTROLLER).face(CHANNEL_CAP)
                    .part(BoilingWaterReactor.STEAM_SEPARATOR, ReactorType.Part.STEAM_SEPARATOR, true)
                    .part(PressurizedWaterReactor.COOLANT_PUMP, ReactorType.Part.PUMP, true)
                    .part(REFUELLING_CRANE, ReactorType.Part.FUELLING_MACHINE, true)
                    .column(FUEL_CHANNEL, ColumnKind.FUEL).column(CONTROL_ROD, ColumnKind.ROD)
                    .column(GRAPHITE_STACK, ColumnKind.MODERATOR).air(null).fuelElements(FUEL_ROD).onlineRefuelling().flowControl()
                    .build();
    /**
     * Block entity type of the controller.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE = ModBlockEntities
                    .register("rbmk_controller", (pos,
                                    state) -> new ReactorControllerBlockEntity(RbmkReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
                                                    new DirectCycleSink(SteamGrade.HIGH_PRESSURE)),
                                    CONTROLLER);

    /**
     * Cross section, 13 columns by 13. F = fuel channel, M = graphite stack, digit = control rod drive of that bank.
     */
    public static final String[] LATTICE = {"MMMMFFFFFMMMM", "MMMF0FFF0FMMM", "MMFF2FFF2FFMM", "MF0F1F0F1F0FM", "FF2FFF2FFF2FF",
                    "FF1F0F1F0F1FF", "0FFF2F0F2FFF0", "FF1F0F1F0F1FF", "FF2FFF2FFF2FF", "MF0F1F0F1F0FM", "MMFF2FFF2FFMM",
                    "MMMF0FFF0FMMM", "MMMMFFFFFMMMM"};
    /**
     * The lattice is square, so this is both its row count and its row length. Every LATTICE
     * string must have exactly WIDTH characters, or charAt throws while the blueprint is built.
     */
    private static final int WIDTH = 13;
    private static final int HEIGHT = 6;
    /**
     * Lattice origin. With X0 = Z0 = 3 and WIDTH 13, the lattice fills x and z 3..15, which is
     * exactly the hollow inside the shield box at 2..16. Changing these without changing the
     * shield loop breaks that fit.
     */
    private static final int X0 = 3, Y0 = 2, Z0 = 3;
    /**
     * The cap layer is y 8: the lattice fills y 2..7 (Y0 plus HEIGHT 6), so this is the top of the
     * shield box.
     */
    private static final int FACE = Y0 + HEIGHT;

    /**
     * Build guide: the reactor with its hall around it.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("rbmk", 19, 20, 19, layout -> {
        var shield = SHIELD.get().defaultBlockState();
        var cap = CHANNEL_CAP.get().defaultBlockState();
        // Plant floor, walls and walkways around the shielding.
        var reinforcedConcrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        var hazardConcrete = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        var catwalk = ModIndustrial.CATWALK.get().defaultBlockState();
        // The shielding: a hollow box around the lattice, capped on top.
        for (int x = 2; x <= 16; x += 1) {
            for (int y = 1; y <= 8; y += 1) {
                for (int z = 2; z <= 16; z += 1) {
                    if (x == 2 || x == 16 || y == 1 || y == 8 || z == 2 || z == 16) {
                        // Only the inner 13×13 of the top face gets caps. The top rim at x or z 2
                        // and 16 stays shield.
                        boolean caps = y == 8 && x != 2 && x != 16 && z != 2 && z != 16;
                        layout.place(x, y, z, caps ? cap : shield);
                    }
                }
            }
        }
        var fuel = FUEL_CHANNEL.get().defaultBlockState();
        var graphite = GRAPHITE_STACK.get().defaultBlockState();
        for (int row = 0; row < WIDTH; row++) {
            for (int col = 0; col < WIDTH; col++) {
                char kind = LATTICE[row].charAt(col);
                // Any character other than F or M is read as a rod bank digit, with bank = kind -
                // '0'. For example, '2' gives bank 2. A non-digit would give a bank outside the
                // digit range.
                var top = kind == 'F' ? fuel
                                : kind == 'M' ? graphite
                                                : CONTROL_ROD.get().defaultBlockState().setValue(ControlRodBlock.BANK,
                                                                kind - '0');
                for (int y = 0; y < HEIGHT; y += 1) {
                    layout.place(X0 + col, Y0 + y, Z0 + row, top);
                }
            }
        }
        // Steam separators on both x faces: two levels, every other block.
        var separator = BoilingWaterReactor.STEAM_SEPARATOR.get().defaultBlockState();
        // Separators sit at z 4, 6, ..., 14, six per side, at y 6 and 7. X0 - 1 = 2 and X0 + WIDTH
        // = 16 are the shield walls, so these replace shield blocks there.
        for (int z = Z0 + 1; z <= Z0 + WIDTH - 2; z += 2) {
            for (int y : new int[]{FACE - 2, FACE - 1}) {
                layout.place(X0 - 1, y, z, separator);
                layout.place(X0 + WIDTH, y, z, separator);
            }
        }
        // Primary coolant pumps, low on both x faces.
        var pump = PressurizedWaterReactor.COOLANT_PUMP.get().defaultBlockState();
        // Pumps at z 5, 9 and 13 on the y 2 row of each side wall.
        for (int z : new int[]{Z0 + 2, Z0 + 6, Z0 + 10}) {
            layout.place(X0 - 1, Y0, z, pump);
            layout.place(X0 + WIDTH, Y0, z, pump);
        }
        // Refuelling crane blocks in the cap layer, over fuel columns.
        var crane = REFUELLING_CRANE.get().defaultBlockState();

        // Cranes go at x 6 and 10, z 8 and 10. Lattice rows 5 and 7, columns 3 and 7, are all 'F',
        // so each crane replaces a cap over a fuel channel.
        for (int x : new int[]{X0 + 3, X0 + 7}) {
            layout.place(x, FACE, Z0 + 5, crane);
            layout.place(x, FACE, Z0 + 7, crane);
        }
        // Fluid outputs on +x, inputs on -x; the energy port on the -z face.
        var port = ModStructures.FLUID_PORT.get().defaultBlockState();
        var out = port.setValue(StructurePortBlock.OUTPUT, true);
        // Outputs sit at x 16, y 4, z 6, 9 and 12. The pipes placed at x 17 further down use the
        // same z values and must stay aligned with these.
        for (int z : new int[]{Z0 + 3, Z0 + 6, Z0 + 9}) {
            layout.place(X0 + WIDTH, Y0 + 2, z, out);
        }
        // The two inputs, at z 7 and 11 in the x 2 wall, are matched by the pipes at x 1.
        layout.place(X0 - 1, Y0 + 2, Z0 + 4, port);
        layout.place(X0 - 1, Y0 + 2, Z0 + 8, port);
        // The energy port (x 6) and the controller (x 10) both sit in the -z shield wall at y 4.
        // They must not share a block.
        layout.place(X0 + 3, Y0 + 2, Z0 - 1, ModStructures.ENERGY_PORT.get().defaultBlockState());
        // The access port in the cap layer, and the controller on the -z face.
        layout.place(X0 + 5, FACE, Z0 + 6, ModStructures.ACCESS_PORT.get().defaultBlockState());
        layout.place(X0 + 7, Y0 + 2, Z0 - 1, CONTROLLER.get().defaultBlockState());
        // Concrete floor around the reactor.
        for (int x = 0; x <= 18; x++) {
            for (int z = 0; z <= 18; z++) {
                if (!(x >= 2 && x <= 16 && z >= 2 && z <= 16)) {
                    layout.place(x, 0, z, reinforcedConcrete);
                }
            }
        }
        // Concrete walls around the footprint.
        for (int y = 1; y <= 7; y += 1) {
            for (int i = 0; i <= 18; i++) {
                // Doorway in the -z wall.
                if (!(i >= 8 && i <= 10 && y <= 3)) {
                    layout.place(i, y, 0, reinforcedConcrete);
                }
                layout.place(i, y, 18, reinforcedConcrete);
                layout.place(0, y, i, reinforcedConcrete);
                layout.place(18, y, i, reinforcedConcrete);
            }
        }
        // At cap height the outer ring on top of the walls is hazard concrete. The rest of the
        // space outside the shield becomes a catwalk level with the caps.
        for (int x = 0; x <= 18; x += 1) {
            for (int z = 0; z <= 18; z += 1) {
                if (!(x >= 2 && x <= 16 && z >= 2 && z <= 16)) {
                    layout.place(x, FACE, z, (x == 0 || x == 18 || z == 0 || z == 18) ? hazardConcrete : catwalk);
                }
            }
        }

        // The hall above: clad walls, a girder roof, and a crane bridge across it.
        var siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
        var pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
        var glass = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
        var beam = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        // The hall cladding runs from just above the cap level (y 9) up to y 16.
        Buildings.cladding(layout, 0, 0, 18, 18, FACE + 1, FACE + 8, 6, 12, 13,
                        siding, pillar, glass);
        Buildings.roof(layout, 0, 0, 18, 18, 17, 6, beam, siding);
        // Girders along x 1 and 17 at y 16 carry the bridge ends.
        for (int z = 1; z <= 17; z++) {
            layout.place(1, FACE + 8, z, beam);
            layout.place(17, FACE + 8, z, beam);
        }
        // An opening in the -z cladding, the bridge with its hazard lip, and the crane carriage.
        Buildings.opening(layout, 7, 9, 0, 11, 12, 0);
        // The bridge spans x 1..17 over z 8..10 at y 16, with its hazard lip one block higher,
        // along the centre line z 9.
        for (int x = 1; x <= 17; x++) {
            for (int z = Z0 + 5; z <= Z0 + 7; z++) {
                layout.place(x, FACE + 8, z, catwalk);
            }
            layout.place(x, FACE + 9, Z0 + 6, hazardConcrete);
        }
        // The carriage is centred on x 9, the middle of the 0..18 hall. It is a five-block bar at
        // y 15, with arms at z 8 and 10 and a hook block below at y 14.
        for (int x = X0 + 4; x <= X0 + 8; x++) {
            layout.place(x, FACE + 7, Z0 + 6, crane);
        }
        for (int z : new int[]{Z0 + 5, Z0 + 7}) {
            layout.place(X0 + 6, FACE + 7, z, crane);
        }
        layout.place(X0 + 6, FACE + 6, Z0 + 6, crane);
        // Wall lights on each side of the hall.
        var bayLight = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
        // Each wall light sits at y 5, in the middle of one of the four walls.
        for (int[] spot : new int[][]{{0, 9}, {18, 9}, {9, 0}, {9, 18}}) {
            layout.place(spot[0], 5, spot[1], bayLight);
        }
        // Lights on the bridge level and beside the carriage.
        for (int x : new int[]{X0 + 2, X0 + 10}) {
            for (int z : new int[]{Z0 + 3, Z0 + 9}) {
                layout.place(x, FACE + 8, z, bayLight);
            }
        }
        // These flank the carriage bar (x 7..11) on each side, at the same height.
        for (int x : new int[]{X0 + 1, X0 + 11}) {
            layout.place(x, FACE + 7, Z0 + 6, bayLight);
        }
        // Pipes leading off the fluid ports.
        var conduit = ModTransport.STEEL_PIPE.get().defaultBlockState();
        // These must follow the output port z values above (6, 9, 12), one block further out at x
        // 17.
        for (int z : new int[]{Z0 + 3, Z0 + 6, Z0 + 9}) {
            layout.place(X0 + WIDTH + 1, Y0 + 2, z, conduit);
        }
        for (int z : new int[]{Z0 + 4, Z0 + 8}) {
            layout.place(X0 - 2, Y0 + 2, z, conduit);
        }
    }));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private RbmkReactor() {
    }

    /**
     * All the reactor's structure blocks share these properties: stone map colour, metal sound,
     * hardness 6 and blast resistance 14. They drop only with the correct tool. A new Properties
     * instance is built on each call.
     */
    private static BlockBehaviour.Properties heavy() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(6.0F, 14.0F)
                        .sound(SoundType.METAL);
    }

    /**
     * Forces class loading so the static registrations run.
     */
    public static void bootstrap() {
    }
}
