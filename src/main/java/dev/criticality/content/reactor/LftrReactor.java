/*
 * Defines the molten-salt thorium breeder reactor and registers everything it needs. It holds the
 * physics parameters, the vessel, channel, rod, separator and controller blocks, a thorium-salt
 * item, the reactor type that ties those parts together, the controller block entity, and a
 * blueprint that lays out the whole plant. All of it is built in static initializers, so the order
 * of field declarations matters: design before type, blocks before type, type before controller
 * block entity. Calling bootstrap() forces that initialization.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.core.thermo.SinglePhaseFluid;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.reactor.BreederSaltSink;
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** The LFTR: the high-temperature, molten-salt, thorium breeder. */
public final class LftrReactor {

    /**
     * Static holder only; nothing creates an instance.
     */
    private LftrReactor() {}

    // --- physics ---

    public static final double INLET = Units.fromCelsius(565);
    public static final double OUTLET = Units.fromCelsius(700);

    /**
     * INLET and OUTLET must be declared above this line, because coolantFlow takes their
     * difference, 700 °C minus 565 °C. The other builder arguments are passed through as given.
     */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("lftr")
            .loop(LoopKind.LOW_PRESSURE_LIQUID)
            .coolant(Coolant.of(SinglePhaseFluid.FUEL_SALT))
            .generationTime(3.5e-4).neutronSource(1.0e-7)
            .fuelReactivity(0.062).burnupReactivityLoss(0.030).leakageWorth(0.250).rodWorth(0.140)
            .rodDriveSpeed(1.0 / 120).rodScramSpeed(0.5)
            .dopplerCoefficient(-3.0e-5).moderatorCoefficient(-1.0e-5).coolantCoefficient(-4.0e-5).voidCoefficient(0.0)
            .referenceTemperatures(Units.fromCelsius(645), Units.fromCelsius(670), Units.fromCelsius(632))
            .xenon(0.0040, 3.8).samarium(0.0050, 0.33).shape(2.0, 0.70, 3.0)
            .powerPerFuelBlock(200000).fuelThermal(1.0, 10.0)
            .coolantFlow(OUTLET - INLET, 6.0).loopTransitTime(12)
            .nominalInletTemperature(INLET)
            .moderator(0.060, 300, 40)
            .naturalCirculation(0.05).pumps(8, 20).pressures(200_000, 500_000, 1_000_000)
            .limits(Units.fromCelsius(1400), Units.fromCelsius(815), 2.0)
            .claddingFailureTime(120).claddingPosition(0)
            .fuelLifetime(28800.0).circulatingFuel(0.15)
            .blanket(4.3, 900, 3.1e-4, 0.25, -0.10, 0.0013).build();

    // --- structure ---

    public static final RegEntry<StructureBlock> VESSEL = ModReactors.block("lftr_vessel",
            () -> new StructureBlock(alloy(), "block.criticality.lftr_vessel.tooltip"));
    /**
     * Each block is built inside a supplier rather than here, so these fields hold registry
     * entries, not blocks.
     */
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("lftr_fuel_channel",
            () -> new StructureBlock(graphite(), "block.criticality.lftr_fuel_channel.tooltip"));
    public static final RegEntry<StructureBlock> BLANKET_CHANNEL = ModReactors.block("blanket_channel",
            () -> new StructureBlock(graphite(), "block.criticality.blanket_channel.tooltip"));
    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("lftr_control_rod",
            () -> new ControlRodBlock(graphite(), "block.criticality.lftr_control_rod.tooltip"));
    public static final RegEntry<StructureBlock> SEPARATOR = ModReactors.block("protactinium_separator",
            () -> new StructureBlock(alloy(), "block.criticality.protactinium_separator.tooltip"));
    /**
     * The controller's block-entity type is reached through a lambda because CONTROLLER_TYPE is
     * declared further down and is still null while this line runs; the lambda reads it only when
     * it is invoked.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("lftr_controller",
            () -> new StructureControllerBlock(alloy(), () -> LftrReactor.CONTROLLER_TYPE.get()));

    public static final RegEntry<TooltipItem> THORIUM_SALT = ModReactors.item("thorium_salt",
            () -> new TooltipItem(new Item.Properties().stacksTo(64)));

    /**
     * Built after every block entry it names. Reading the MoltenSaltReactor and MagnoxReactor
     * fields also starts those classes' static initialization.
     */
    public static final ReactorType TYPE = ReactorType.builder("lftr", DESIGN)
            .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
            .size(9, 6, 15, 16)
            .casing(VESSEL).controller(CONTROLLER)
            .part(MoltenSaltReactor.STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
            .part(MoltenSaltReactor.SALT_PUMP, ReactorType.Part.PUMP, true)
            .part(MoltenSaltReactor.FREEZE_VALVE, ReactorType.Part.FREEZE_VALVE, true)
            .part(MoltenSaltReactor.DRAIN_TANK, ReactorType.Part.DRAIN_TANK, true)
            .part(SEPARATOR, ReactorType.Part.PROTACTINIUM_SEPARATOR, false)
            .column(FUEL_CHANNEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .column(BLANKET_CHANNEL, ColumnKind.BLANKET)
            .column(MagnoxReactor.GRAPHITE_MODERATOR, ColumnKind.MODERATOR)
            .air(null)
            .circulatingFuel(MoltenSaltReactor.FUEL_SALT)
            .blanket(THORIUM_SALT)
            .build();

    /**
     * The factory reads CONTROLLER_TYPE.get() only when a controller entity is created, which lets
     * the field refer to itself. Each controller gets its own new BreederSaltSink and shares the
     * single TYPE above.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("lftr_controller",
                    (pos, state) -> new ReactorControllerBlockEntity(LftrReactor.CONTROLLER_TYPE.get(), pos, state,
                            TYPE, new BreederSaltSink()),
                    CONTROLLER);

    // --- blueprint ---

    public static final String[] LATTICE = {
            "BBBBBBBBB",
            "BFFFFFFFB",
            "BF1FFF1FB",
            "BFF0F0FFB",
            "BFFF1FFFB",
            "BFF0F0FFB",
            "BF1FFF1FB",
            "BFFFFFFFB",
            "BBBBBBBBB",
    };
    /**
     * Eight lattice layers fill the vessel interior from y 2 to y 9 exactly, between the hull
     * floor at VY0 = 1 and the roof at VY1 = 10.
     */
    private static final int HEIGHT = 8;
    /**
     * Inclusive vessel bounds. x runs 3..13, eleven blocks, so the interior is nine wide (4..12).
     * z runs 5..15, also leaving nine (6..14), which matches the 9-by-9 LATTICE.
     */
    private static final int VX0 = 3, VX1 = 13, VY0 = 1, VY1 = 10, VZ0 = 5, VZ1 = 15;
    /**
     * (3 + 13) / 2 = 8, and MID_Z is (5 + 15) / 2 = 10. That puts the centre at lattice column 4,
     * row 4, which is a bank-1 control rod.
     */
    private static final int MID_X = (VX0 + VX1) / 2;
    private static final int MID_Z = (VZ0 + VZ1) / 2;
    // Octagonal containment drum around the vessel.
    private static final int DX0 = 0, DX1 = 16, DZ0 = 2, DZ1 = 18;
    /**
     * Passed to the octagon helpers along with the drum bounds below.
     */
    private static final int DRUM_CUT = 3;
    private static final int DRUM_TOP = 12;
    // Turbine hall beside the drum.
    private static final int PX0 = 20, PX1 = 27, PZ0 = 4, PZ1 = 16;
    /**
     * Height of the turbine hall's walls and roof.
     */
    private static final int HALL_TOP = 14;

    /**
     * The loops below treat the first and third size arguments, 30 and 23, as the x and z extents:
     * the floor covers x 0..29 and z 0..22.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint(
            "lftr", 30, 27, 23, layout -> {
                // Block states are looked up inside the lambda, so registration has already
                // happened by the time a layout runs.
                var vessel = VESSEL.get().defaultBlockState();
                var concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
                var hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
                var pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
                var plug = ModIndustrial.SHIELD_PLUG.get().defaultBlockState();
                var light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
                var forging = ModIndustrial.VESSEL_FORGING.get().defaultBlockState();
                var duct = ModIndustrial.INSULATED_DUCT.get().defaultBlockState();
                var girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
                var siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
                var window = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
                var pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();
                var cable = ModTransport.COPPER_CABLE.get().defaultBlockState();

                // Floor slab with a hazard-striped rim.
                for (int x = 0; x <= 29; x++) {
                    for (int z = 0; z <= 22; z++) {
                        // Only the outermost ring of the 30-by-23 slab gets hazard concrete.
                        boolean edge = x == 0 || x == 29 || z == 0 || z == 22;
                        layout.place(x, 0, z, edge ? hazard : concrete);
                    }
                }

                for (int x = VX0; x <= VX1; x++) {
                    for (int y = VY0; y <= VY1; y++) {
                        for (int z = VZ0; z <= VZ1; z++) {
                            // Only the six faces of the box are placed, so the interior stays open
                            // for the lattice.
                            boolean hull = x == VX0 || x == VX1 || y == VY0 || y == VY1 || z == VZ0 || z == VZ1;
                            if (hull) {
                                layout.place(x, y, z, vessel);
                            }
                        }
                    }
                }

                var channel = FUEL_CHANNEL.get().defaultBlockState();
                var blanket = BLANKET_CHANNEL.get().defaultBlockState();
                for (int row = 0; row < LATTICE.length; row++) {
                    for (int col = 0; col < LATTICE[row].length(); col++) {
                        char key = LATTICE[row].charAt(col);
                        // Any character other than F or B is read as a single digit rod bank. For
                        // example '1' - '0' gives bank 1.
                        BlockState placed = switch (key) {
                            case 'F' -> channel;
                            case 'B' -> blanket;
                            default -> CONTROL_ROD.get().defaultBlockState()
                                    .setValue(ControlRodBlock.BANK, key - '0');
                        };
                        for (int h = 0; h < HEIGHT; h++) {
                            // Column col and row row map to x = 4 + col and z = 6 + row, so cell
                            // (0, 0) lands at x 4, z 6, just inside the hull corner.
                            layout.place(VX0 + 1 + col, VY0 + 1 + h, VZ0 + 1 + row, placed);
                        }
                    }
                }

                // A 3-by-3 patch on the hull floor centred on (8, 10): the freeze valve at the
                // centre, ringed by eight drain tanks. These cells are also covered by the hull
                // loop.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        layout.place(MID_X + dx, VY0, MID_Z + dz, dx == 0 && dz == 0
                                ? MoltenSaltReactor.FREEZE_VALVE.get().defaultBlockState()
                                : MoltenSaltReactor.DRAIN_TANK.get().defaultBlockState());
                    }
                }
                // Four salt pumps on the roof face, x 6..9, along z 10.
                for (int x = MID_X - 2; x <= MID_X + 1; x++) {
                    layout.place(x, VY1, MID_Z, MoltenSaltReactor.SALT_PUMP.get().defaultBlockState());
                }
                // A 7-by-2 band of steam generators on the z 15 face: x 5..11 at y 4 and 5,
                // fourteen blocks.
                for (int x = MID_X - 3; x <= MID_X + 3; x++) {
                    for (int y = VY0 + 3; y <= VY0 + 4; y++) {
                        layout.place(x, y, VZ1, MoltenSaltReactor.STEAM_GENERATOR.get().defaultBlockState());
                    }
                }

                // The controller and the access port sit on the front face (z 5) at y 2, two
                // blocks apart.
                layout.place(MID_X, VY0 + 1, VZ0, CONTROLLER.get().defaultBlockState());
                layout.place(MID_X - 2, VY0 + 1, VZ0, ModStructures.ACCESS_PORT.get().defaultBlockState());

                // A 2-by-2 protactinium separator on the x 13 face: y 3..4, z 9..10.
                for (int y = VY0 + 2; y <= VY0 + 3; y++) {
                    for (int z = MID_Z - 1; z <= MID_Z; z++) {
                        layout.place(VX1, y, z, SEPARATOR.get().defaultBlockState());
                    }
                }
                var fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
                // The input port is at z 7 and the output port at z 13, three blocks either side
                // of MID_Z. The energy port is at y 6, z 10. The pipe and cable runs further down
                // line up with these cells.
                layout.place(VX1, VY0 + 2, MID_Z - 3, fluidPort);
                layout.place(VX1, VY0 + 2, MID_Z + 3,
                        fluidPort.setValue(StructurePortBlock.OUTPUT, true));
                layout.place(VX1, VY0 + 5, MID_Z, ModStructures.ENERGY_PORT.get().defaultBlockState());

                // Drum walls, capped with hazard concrete on the top course.
                for (int y = 1; y <= DRUM_TOP; y++) {
                    // Twelve wall courses. Only y 12 uses hazard concrete.
                    Buildings.octagon(layout, DX0, DZ0, DX1, DZ1, y, DRUM_CUT, y == DRUM_TOP ? hazard : concrete);
                }
                // Eight pillar columns where the vessel's edge lines (x 3 and 13, z 5 and 15) meet
                // the drum's outer bounds.
                for (int[] corner : new int[][]{{DX0, VZ0}, {DX0, VZ1}, {DX1, VZ0}, {DX1, VZ1},
                        {VX0, DZ0}, {VX1, DZ0}, {VX0, DZ1}, {VX1, DZ1}}) {
                    Buildings.column(layout, corner[0], corner[1], 1, DRUM_TOP, pillar);
                }
                // The plug slab at y 13 over the whole drum area.
                Buildings.octagonSlab(layout, DX0, DZ0, DX1, DZ1, DRUM_TOP + 1, DRUM_CUT, plug);
                // The slab at DRUM_TOP + 1 covers the whole drum. The slab at DRUM_TOP + 2 covers
                // only the vessel footprint, and the octagon below rings it with pillars.
                Buildings.octagonSlab(layout, VX0, VZ0, VX1, VZ1, DRUM_TOP + 2, DRUM_CUT, plug);
                Buildings.octagon(layout, VX0, VZ0, VX1, VZ1, DRUM_TOP + 2, DRUM_CUT, pillar);
                // Four bay lights at y 13 above the vessel's inner corners: (4, 6), (12, 6), (4,
                // 14) and (12, 14).
                for (int x : new int[]{VX0 + 1, VX1 - 1}) {
                    for (int z : new int[]{VZ0 + 1, VZ1 - 1}) {
                        layout.place(x, DRUM_TOP + 1, z, light);
                    }
                }
                // A two-high doorway in the z 2 drum wall at x 8, cut after the walls are built.
                Buildings.opening(layout, MID_X, 1, DZ0, MID_X, 2, DZ0);
                // One light on each drum wall at y 4, at the midlines x 8 and z 10.
                layout.place(MID_X, 4, DZ0, light);
                layout.place(DX0, 4, MID_Z, light);
                layout.place(MID_X, 4, DZ1, light);
                layout.place(DX1, 4, MID_Z, light);
                // Salt lines and power cable from the vessel ports out through the drum wall.
                for (int x = VX1 + 1; x <= DX1 + 1; x++) {
                    // From x 14, just outside the vessel, to x 17, one block beyond the drum wall
                    // at x 16, at the same heights and z values as the three ports.
                    layout.place(x, VY0 + 2, MID_Z - 3, pipe);
                    layout.place(x, VY0 + 2, MID_Z + 3, pipe);
                    layout.place(x, VY0 + 5, MID_Z, cable);
                }

                // The lower course, y 1..2, is clad in concrete with no windows. The siding and
                // windows start at y 3 and run to the hall top.
                Buildings.cladding(layout, PX0, PZ0, PX1, PZ1, 1, 2,
                        4, 0, -1, concrete, pillar, null);
                Buildings.cladding(layout, PX0, PZ0, PX1, PZ1, 3, HALL_TOP,
                        4, 5, 6, siding, pillar, window);
                // Rows 10 and 11 become a window band with pillars re-placed every four blocks.
                // Stepping from 20 by 4 hits only x 20 and 24 before passing PX1 = 27, so the
                // corner loop adds the x 27 pillars. z 4, 8, 12 and 16 are all hit by the step.
                for (int y = 10; y <= 11; y++) {
                    Buildings.ring(layout, PX0, PZ0, PX1, PZ1, y, window);
                    for (int x = PX0; x <= PX1; x += 4) {
                        layout.place(x, y, PZ0, pillar);
                        layout.place(x, y, PZ1, pillar);
                    }
                    for (int z = PZ0; z <= PZ1; z += 4) {
                        layout.place(PX0, y, z, pillar);
                        layout.place(PX1, y, z, pillar);
                    }
                    for (int[] c : new int[][]{{PX0, PZ0}, {PX1, PZ0},
                            {PX0, PZ1}, {PX1, PZ1}}) {
                        layout.place(c[0], y, c[1], pillar);
                    }
                }
                // The roof goes on last so it sits over the finished walls.
                Buildings.roof(layout, PX0, PZ0, PX1, PZ1, HALL_TOP, 4, girder, plug);
                // A doorway at z 10 in the x 20 wall, the side facing the drum.
                Buildings.opening(layout, PX0, 1, MID_Z, PX0, 2, MID_Z);
                // Ridge lights at x 22 and 25. The next step, 28, is past PX1 - 2.
                for (int x = PX0 + 2; x <= PX1 - 2; x += 3) {
                    layout.place(x, HALL_TOP, MID_Z, light);
                }
                // Wall lights at y 4 on both end walls, at z 7 and z 13.
                for (int x : new int[]{PX0, PX1}) {
                    for (int z : new int[]{7, 13}) {
                        layout.place(x, 4, z, light);
                    }
                }

                // Stacks: {x, z, top}, each two by two and banded with girders.
                for (int[] s : new int[][]{
                        {21, 6, 20},
                        {25, 6, 24},
                        {21, 13, 22},
                        {25, 13, 26}}) {
                    // Each stack is a 2-by-2 forging column from y 1 to its top. For example, {21,
                    // 6, 20} fills x 21..22, z 6..7 up to y 20.
                    for (int y = 1; y <= s[2]; y++) {
                        Buildings.box(layout, s[0], y, s[1], s[0] + 1, y, s[1] + 1, forging);
                    }
                    // Girder rings every four blocks from y 17, stopping below top - 1. A top of
                    // 20 gets a ring only at 17, and a top of 26 gets rings at 17 and 21. Each
                    // ring is 4-by-4, one block out from the stack.
                    for (int y = 17; y < s[2] - 1; y += 4) {
                        Buildings.ring(layout, s[0] - 1, s[1] - 1, s[0] + 2, s[1] + 2, y, girder);
                    }
                }

                // Horizontal pipes join stack pairs across their gaps. At x 23..24 the y 20 run
                // links the stacks at x 21 and 25 on z 6, and the y 22 run links them on z 14. The
                // z 8..12 runs join front and back stacks at x 21 (y 20) and x 26 (y 24).
                for (int x = 23; x <= 24; x++) {
                    layout.place(x, 20, 6, pipe);
                    layout.place(x, 22, 14, pipe);
                }
                for (int z = 8; z <= 12; z++) {
                    layout.place(21, 20, z, pipe);
                    layout.place(26, 24, z, pipe);
                }
                // Duct bridge between the drum and the hall.
                for (int x = DX1 + 1; x <= PX0 - 1; x++) {
                    // The bridge spans x 17..19, from just outside the drum wall to just before
                    // the hall wall at x 20. It is two blocks wide (z 9..10), with a duct at y 9
                    // sandwiched between girder decks at y 8 and y 10.
                    layout.place(x, 8, 9, girder);
                    layout.place(x, 8, 10, girder);
                    layout.place(x, 9, 9, duct);
                    layout.place(x, 9, 10, duct);
                    layout.place(x, 10, 9, girder);
                    layout.place(x, 10, 10, girder);
                }

                // Two 4-by-4 forging tanks at z 18..21, starting at x 20 and x 25. They are four
                // courses high with trimmed corners and a 2-by-2 cap at y 5.
                for (int x : new int[]{20, 25}) {
                    for (int y = 1; y <= 4; y++) {
                        Buildings.octagonSlab(layout, x, 18, x + 3, 21, y, 1, forging);
                    }
                    Buildings.octagonSlab(layout, x + 1, 19, x + 2, 20, 5, 0, forging);
                    // A duct at z 17 fills the gap between the hall wall at z 16 and the tank face
                    // at z 18.
                    layout.place(x + 1, 3, 17, duct);
                }
            }));

    // --- small helpers ---

    private static BlockBehaviour.Properties alloy() {
        // Builds a new Properties object on every call, so each block gets its own copy. Hardness
        // is 5 and blast resistance 12.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                .requiresCorrectToolForDrops().strength(5, 12).sound(SoundType.METAL);
    }

    private static BlockBehaviour.Properties graphite() {
        // A softer stone-sounding variant (hardness 3, resistance 6) for the channel and rod
        // blocks.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .requiresCorrectToolForDrops().strength(3, 6).sound(SoundType.STONE);
    }

    /**
     * The empty body is enough: calling any static method makes the JVM initialize the class,
     * which runs every registration above in declaration order.
     */
    public static void bootstrap() { /* classes loaded */ }
}
