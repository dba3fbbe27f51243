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
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The sodium-cooled fast reactor, built on the {@link ReactorType}
 * framework. Liquid-metal coolant runs in a low-pressure loop with no
 * moderator; heat leaves the core through intermediate heat exchangers
 * to raise superheated steam, and a ring of blanket channels around the
 * fuel breeds from blanket assemblies.
 *
 * <p>The void coefficient is positive and the Doppler coefficient
 * negative.
 */
public final class SodiumFastReactor {

    /**
     * Nominal core inlet and outlet temperatures.
     */
    public static final double INLET = Units.fromCelsius(400);
    public static final double OUTLET = Units.fromCelsius(580);

    /**
     * The coolant heats by OUTLET - INLET = 180 K across the core. Scram speed is (2/3) / (1/120)
     * = 80 times the normal rod drive speed.
     */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("sfr")
            .loop(LoopKind.LOW_PRESSURE_LIQUID)
            .coolant(Coolant.SODIUM)
            .generationTime(4.0e-7)
            .freshFissionFractions(ReactorDesign.Builder.fractions(
                    0.02, 0.00, 0.76, 0.08, 0.14))
            .spentFissionFractions(ReactorDesign.Builder.fractions(
                    0.01, 0.00, 0.73, 0.11, 0.15))
            .neutronSource(1.0e-6)
            .fuelReactivity(0.060)
            .burnupReactivityLoss(0.020)
            .leakageWorth(0.300)
            .rodWorth(0.120)
            .rodDriveSpeed(1.0 / 120.0)
            .rodScramSpeed(2.0 / 3.0)
            // No moderator: the Doppler term gives the negative feedback;
            // sodium voiding raises reactivity.
            .dopplerCoefficient(-6.0e-6)
            .moderatorCoefficient(0.0)
            .coolantCoefficient(3.0e-6)
            // Positive: voiding the core adds reactivity.
            .voidCoefficient(0.012)
            .referenceTemperatures(1650, 763, 763)
            .xenon(1.0e-3, 3.8)
            .samarium(5.0e-4, 0.33)
            .shape(1.0, 0.8, 1.0)
            .powerPerFuelBlock(600_000.0)
            .fuelThermal(3.0, 700.0)
            .coolantFlow(OUTLET - INLET, 1.0)
            .loopTransitTime(30.0)
            .nominalInletTemperature(INLET)
            // Natural circulation with the primary pumps stopped.
            .naturalCirculation(0.06)
            .pumps(8.0, 30.0)
            // Low-pressure sodium loop.
            .pressures(2.0e5, 5.0e5, 1.0e6)
            .limits(Units.fromCelsius(2730), Units.fromCelsius(800), 2.0)
            .claddingFailureTime(60.0)
            .claddingPosition(0.05)
            .fuelLifetime(21_600.0)
            .compaction(0.02)
            .blanket(4.0, 60.0, 0.0, 0.040, -0.005, 0.0005)
            .build();

    public static final RegEntry<StructureBlock> VESSEL = ModReactors.block(
            "sfr_vessel",
            () -> new StructureBlock(steel(), "block.criticality.sfr_vessel.tooltip"));
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block(
            "sfr_fuel_channel",
            () -> new StructureBlock(steel(),
                    "block.criticality.sfr_fuel_channel.tooltip"));
    public static final RegEntry<StructureBlock> BLANKET_CHANNEL = ModReactors.block(
            "sfr_blanket_channel",
            () -> new StructureBlock(steel(),
                    "block.criticality.sfr_blanket_channel.tooltip"));
    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block(
            "sfr_control_rod",
            () -> new ControlRodBlock(steel(),
                    "block.criticality.sfr_control_rod.tooltip"));
    public static final RegEntry<StructureBlock> HEAT_EXCHANGER = ModReactors.block(
            "intermediate_heat_exchanger",
            () -> new StructureBlock(steel(),
                    "block.criticality.intermediate_heat_exchanger.tooltip"));
    public static final RegEntry<StructureBlock> SODIUM_PUMP = ModReactors.block(
            "sodium_pump",
            () -> new StructureBlock(steel(), "block.criticality.sodium_pump.tooltip"));
    public static final RegEntry<StructureBlock> ROTATING_PLUG = ModReactors.block(
            "rotating_plug",
            () -> new StructureBlock(steel(), "block.criticality.rotating_plug.tooltip"));
    /**
     * The controller supplier reads CONTROLLER_TYPE lazily, inside a lambda. That is why it can
     * refer to a field declared further down.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block(
            "sfr_controller",
            () -> new StructureControllerBlock(steel(),
                    () -> SodiumFastReactor.CONTROLLER_TYPE.get()));

    public static final RegEntry<TooltipItem> SPENT_FUEL = ModReactors.item(
            "spent_sfr_fuel",
            () -> new TooltipItem(new Item.Properties().stacksTo(16)));

    public static final RegEntry<FuelElementItem> FUEL_ASSEMBLY = ModReactors.item(
            "sfr_fuel_assembly",
            () -> new FuelElementItem(new Item.Properties().stacksTo(16), 20.0)
                    .spentForm(SPENT_FUEL));
    public static final RegEntry<TooltipItem> BLANKET_ASSEMBLY = ModReactors.item(
            "blanket_assembly",
            () -> new TooltipItem(new Item.Properties().stacksTo(16)));
    public static final RegEntry<TooltipItem> IRRADIATED_BLANKET = ModReactors.item(
            "irradiated_blanket_assembly",
            () -> new TooltipItem(new Item.Properties().stacksTo(16)));

    /**
     * TYPE must be declared after the block and item entries it uses, so that those fields are
     * already set when the builder runs.
     */
    public static final ReactorType TYPE = ReactorType
            .builder("sfr", DESIGN)
            .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
            .size(9, 6, 15, 16)
            .casing(VESSEL)
            .controller(CONTROLLER)
            .face(ROTATING_PLUG)
            .part(HEAT_EXCHANGER, ReactorType.Part.STEAM_GENERATOR, true)
            .part(SODIUM_PUMP, ReactorType.Part.PUMP, true)
            .column(FUEL_CHANNEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .column(BLANKET_CHANNEL, ColumnKind.BLANKET)
            .air(ColumnKind.CHANNEL)
            .fuelElements(FUEL_ASSEMBLY)
            .blanket(BLANKET_ASSEMBLY, IRRADIATED_BLANKET)
            .build();

    /**
     * The factory refers to CONTROLLER_TYPE inside its own initialiser. This works only because
     * the lambda runs later, after registration.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>>
            CONTROLLER_TYPE = ModBlockEntities.register("sfr_controller",
                    (pos, state) -> new ReactorControllerBlockEntity(
                            SodiumFastReactor.CONTROLLER_TYPE.get(),
                            pos, state, TYPE, new FastBreederSink()),
                    CONTROLLER);

    /** Core lattice seen from above, one string per row: F fuel channel,
     *  B blanket channel, a digit the control-rod bank, . left empty. */
    public static final String[] LATTICE = {
            "..BBBBB..",
            ".BBFFFBB.",
            "BBFF1FFBB",
            "BFF0F0FFB",
            "BF1FFF1FB",
            "BFF0F0FFB",
            "BBFF1FFBB",
            ".BBFFFBB.",
            "..BBBBB..",
    };

    /**
     * Core height in blocks. With the floor at VY0 = 1 and the head at VY1 = 8, six layers fill y
     * 2..7 exactly, so the columns never overwrite the floor or the head.
     */
    private static final int HEIGHT = 6;

    // Vessel box: walls at x and z 7..17, floor at y 1, head at y 8.
    private static final int VX0 = 7;
    private static final int VX1 = 17;
    private static final int VY0 = 1;
    private static final int VY1 = 8;
    private static final int VZ0 = VX0;
    private static final int VZ1 = VX1;

    // Containment sphere centred over the vessel, and the concrete
    // plinth under it.
    private static final int MID = (VX0 + VX1) / 2;
    private static final double SPHERE_Y = VY0 + 9.0;
    private static final double SPHERE_RADIUS = 12.3;
    private static final int PLINTH_TOP = VY0 + 2;

    // Polar crane level inside the sphere.
    private static final int CRANE_Y = 16;

    // Machine house east of the sphere.
    private static final int HX0 = MID + 15;
    private static final int HX1 = MID + 23;
    private static final int HZ0 = VZ0 - 3;
    private static final int HZ1 = VZ1 + 3;
    private static final int HOUSE_TOP = VY0 + 9;

    /**
     * Blocks placed later overwrite earlier ones at the same position. Several steps rely on this:
     * the vessel overwrites the deck, the plug and ports overwrite the vessel, and openings cut
     * through walls that already exist. Reordering these steps changes the result.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(
            new Blueprint("sfr", 37, 23, 25, layout -> {
        BlockState vesselBlock = VESSEL.get().defaultBlockState();
        BlockState floorBlock = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        BlockState floorEdge = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        BlockState accentBlock = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
        BlockState shellPlate = ModIndustrial.SHELL_PLATING.get().defaultBlockState();
        BlockState floodlight = ModIndustrial.SODIUM_LAMP.get().defaultBlockState();
        BlockState truss = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        BlockState panel = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
        BlockState glass = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
        BlockState duct = ModIndustrial.INSULATED_DUCT.get().defaultBlockState();
        BlockState forging = ModIndustrial.VESSEL_FORGING.get().defaultBlockState();
        BlockState pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();
        BlockState cable = ModTransport.COPPER_CABLE.get().defaultBlockState();

        // Pad slab: hazard rim around a concrete deck.
        for (int px = 0; px <= 36; px++) {
            for (int pz = 0; pz <= 24; pz++) {
                boolean edge = px == 0 || px == 36 || pz == 0 || pz == 24;
                layout.place(px, 0, pz, edge ? floorEdge : floorBlock);
            }
        }

        // Concrete deck across the sphere at the vessel head.
        for (int px = 0; px <= 24; px++) {
            for (int pz = 0; pz <= 24; pz++) {
                if (Buildings.inBall(px, VY1, pz,
                        MID, SPHERE_Y, MID, SPHERE_RADIUS)) {
                    layout.place(px, VY1, pz, floorBlock);
                }
            }
        }

        // Steel containment sphere, one block thick, with a concrete
        // plinth filling in under its lower curve.
        Buildings.sphere(layout, MID, SPHERE_Y, MID, SPHERE_RADIUS, 1, shellPlate);
        // This is the horizontal radius of the sphere one layer above the plinth top: sqrt(12.3² -
        // (10 - 3 - 1)²) = sqrt(115.29) ≈ 10.74. The plinth fills that disc from the floor up to
        // PLINTH_TOP, except where the sphere itself already sits.
        double plinthReach = Math.sqrt(SPHERE_RADIUS * SPHERE_RADIUS
                - (SPHERE_Y - PLINTH_TOP - 1) * (SPHERE_Y - PLINTH_TOP - 1));
        for (int px = 0; px <= 24; px++) {
            for (int pz = 0; pz <= 24; pz++) {
                for (int py = VY0; py <= PLINTH_TOP; py++) {
                    if (Math.hypot(px - MID, pz - MID) <= plinthReach
                            && !Buildings.inBall(px, py, pz,
                                    MID, SPHERE_Y, MID, SPHERE_RADIUS)) {
                        layout.place(px, py, pz, floorBlock);
                    }
                }
            }
        }

        // Entry block on the north side, hazard-topped.
        Buildings.box(layout, MID - 2, VY0, 1,
                MID + 2, PLINTH_TOP + 1, 3, floorBlock);
        Buildings.slab(layout, MID - 2, 1, MID + 2, 3, PLINTH_TOP + 1, floorEdge);
        // Octagonal shield wall around the vessel, with three doorways.
        for (int level = VY0; level < VY1; level++) {
            Buildings.octagon(layout, VX0 - 2, VZ0 - 2, VX1 + 2, VZ1 + 2,
                    level, 3, floorBlock);
        }
        // The three doorways are two blocks tall, on the south, west and east walls. The east
        // doorway is offset to z = MID - 2.
        Buildings.opening(layout, MID, VY0, VZ1 + 2, MID, VY0 + 1, VZ1 + 2);
        Buildings.opening(layout, VX0 - 2, VY0, MID, VX0 - 2, VY0 + 1, MID);
        Buildings.opening(layout, VX1 + 2, VY0, MID - 2, VX1 + 2,
                VY0 + 1, MID - 2);

        // Vessel: a hollow steel box with walls, floor and head.
        for (int vx = VX0; vx <= VX1; vx++) {
            for (int vy = VY0; vy <= VY1; vy++) {
                for (int vz = VZ0; vz <= VZ1; vz++) {
                    if (vx == VX0 || vx == VX1 || vy == VY0 || vy == VY1
                            || vz == VZ0 || vz == VZ1) {
                        layout.place(vx, vy, vz, vesselBlock);
                    }
                }
            }
        }

        // Core columns from the lattice, full core height; digits set the
        // rod bank.
        BlockState fuelBlock = FUEL_CHANNEL.get().defaultBlockState();
        BlockState blanketBlock = BLANKET_CHANNEL.get().defaultBlockState();
        for (int row = 0; row < LATTICE.length; row++) {
            for (int col = 0; col < LATTICE[row].length(); col++) {
                char ch = LATTICE[row].charAt(col);
                if (ch == '.') {
                    continue;
                }
                // Any character other than '.', 'F' or 'B' is read as a rod bank digit, via ch -
                // '0'. The lattice should therefore hold only single decimal digits besides those
                // letters.
                BlockState state = switch (ch) {
                    case 'F' -> fuelBlock;
                    case 'B' -> blanketBlock;
                    default -> CONTROL_ROD.get().defaultBlockState()
                            .setValue(ControlRodBlock.BANK, ch - '0');
                };
                for (int y = 0; y < HEIGHT; y++) {
                    layout.place(VX0 + 1 + col, VY0 + 1 + y, VZ0 + 1 + row, state);
                }
            }
        }

        // Rotating plug over the vessel head, heat exchangers on the outer
        // ring and the axes, pumps at the corners and on the z axis.
        BlockState plug = ROTATING_PLUG.get().defaultBlockState();
        BlockState exchanger = HEAT_EXCHANGER.get().defaultBlockState();
        BlockState pump = SODIUM_PUMP.get().defaultBlockState();
        // This covers the 9 by 9 square over the core at head level, with ringRadius as the
        // Chebyshev distance from MID. Rings 0..2 become plug. On ring 4, the corners and the two
        // z-axis cells (px == 0) become pumps, and the rest of ring 4 becomes exchangers. On ring
        // 3, only the axis cells become exchangers, and the remaining ring-3 cells keep the vessel
        // head.
        for (int px = -4; px <= 4; px++) {
            for (int pz = -4; pz <= 4; pz++) {
                int ringRadius = Math.max(Math.abs(px), Math.abs(pz));
                BlockState state;
                if (ringRadius <= 2) {
                    state = plug;
                } else if (ringRadius == 4 && (Math.abs(px) == 4 && Math.abs(pz) == 4
                        || px == 0)) {
                    state = pump;
                } else if (ringRadius == 4 || px == 0 || pz == 0) {
                    state = exchanger;
                } else {
                    continue;
                }
                layout.place(MID + px, VY1, MID + pz, state);
            }
        }

        // Access port in the middle of the plug; controller on the
        // vessel's north wall.
        layout.place(MID, VY1, MID, ModStructures.ACCESS_PORT.get().defaultBlockState());
        // The controller is placed after the vessel, so it replaces a wall block rather than being
        // covered by one.
        layout.place(MID, VY0 + 1, VZ0, CONTROLLER.get().defaultBlockState());
        // Coolant in and out and the energy port on the east wall, one
        // more fluid port on the south wall.
        BlockState port = ModStructures.FLUID_PORT.get().defaultBlockState();
        layout.place(VX1, VY0 + 2, VZ0 + 2, port);
        // Both east-wall fluid ports sit at y 3. The one at z 15 is marked as output, and the one
        // at z 9 keeps the default.
        layout.place(VX1, VY0 + 2, VZ1 - 2, port.setValue(StructurePortBlock.OUTPUT, true));
        layout.place(VX1, VY0 + 4, MID, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(MID, VY0 + 2, VZ1, port);
        // Passage through the entry block to the shield wall, lit at the
        // door.
        Buildings.opening(layout, MID, VY0, 1, MID, VY0 + 1, VZ0 - 2);
        layout.place(MID, VY0 + 2, 1, floodlight);
        // Ladder from the floor up to the deck.
        BlockState ladder = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, Direction.NORTH);
        // The ladder rises in the gap between the shield wall at z 5 and the vessel wall at z 7.
        Buildings.column(layout, MID - 1, VZ0 - 1, VY0, VY1, ladder);
        layout.place(MID + 1, VY0 + 3, VZ0 - 2, floodlight);
        layout.place(MID, VY0 + 3, VZ1 + 2, floodlight);
        layout.place(MID - 7, VY0 + 3, MID + 1, floodlight);
        layout.place(MID + 7, VY0 + 3, MID - 1, floodlight);

        // Polar crane runway: a ring of girders just inside the shell at
        // crane level.
        for (int px = 0; px <= 24; px++) {
            for (int pz = 0; pz <= 24; pz++) {
                if (Buildings.inBall(px, CRANE_Y, pz,
                        MID, SPHERE_Y, MID, SPHERE_RADIUS)
                        && !onShell(px, CRANE_Y, pz)
                        && (onShell(px + 1, CRANE_Y, pz)
                        || onShell(px - 1, CRANE_Y, pz)
                        || onShell(px, CRANE_Y, pz + 1)
                        || onShell(px, CRANE_Y, pz - 1))) {
                    layout.place(px, CRANE_Y, pz, truss);
                }
            }
        }
        // Bridge along x: find how far it reaches from the centre before
        // the shell.
        int span = 0;
        while (!onShell(MID + (span + 1), CRANE_Y, MID)) {
            span++;
        }
        // Two bridge girders across the full span, joined at the centre.
        for (int px = MID - span; px <= MID + span; px++) {
            layout.place(px, CRANE_Y, MID - 1, truss);
            layout.place(px, CRANE_Y, MID + 1, truss);
        }
        // A short cross piece at z = MID joins the two bridge girders at the centre.
        for (int px = MID - 1; px <= MID + 1; px++) {
            layout.place(px, CRANE_Y, MID, truss);
        }
        // Hoist hanging from the bridge over the plug.
        for (int py = CRANE_Y - 3; py < CRANE_Y; py++) {
            layout.place(MID, py, MID, truss);
        }
        // The hoist block hangs at y 12, just under the three girders at y 13..15.
        layout.place(MID, CRANE_Y - 4, MID, forging);
        // Floodlights under the bridge, and under the runway along each
        // axis direction.
        for (int px : new int[]{MID - 4, MID + 4}) {
            layout.place(px, CRANE_Y - 1, MID - 1, floodlight);
            layout.place(px, CRANE_Y - 1, MID + 1, floodlight);
        }
        // For each axis direction (dx, dz), this starts 3 blocks to each side of the axis,
        // perpendicular to it. It then walks outward until the next step would hit the shell, and
        // hangs a floodlight one below the runway there.
        for (int[] axis : new int[][]{{-1, 0}, {0, -1}, {1, 0}, {0, 1}}) {
            for (int side : new int[]{-3, 3}) {
                int lightX = MID - side * axis[1];
                int lightZ = MID + side * axis[0];
                while (!onShell(lightX + axis[0], CRANE_Y, lightZ + axis[1])) {
                    lightX += axis[0];
                    lightZ += axis[1];
                }
                layout.place(lightX, CRANE_Y - 1, lightZ, floodlight);
            }
        }

        // Machine house east of the sphere: concrete base, siding walls
        // with windows, and a roof.
        Buildings.cladding(layout, HX0, HZ0, HX1, HZ1,
                VY0, VY0 + 1, 4, 0, -1,
                floorBlock, accentBlock, null);
        Buildings.cladding(layout, HX0, HZ0, HX1, HZ1,
                VY0 + 2, HOUSE_TOP, 4, 6, 7,
                panel, accentBlock, glass);
        Buildings.roof(layout, HX0, HZ0, HX1, HZ1, HOUSE_TOP, 4, truss, shellPlate);
        // Three forged tanks inside the house.
        for (int tankZ : new int[]{HZ0 + 2, HZ0 + 7, HZ0 + 13}) {
            for (int tankY = VY0; tankY <= VY0 + 8; tankY++) {
                Buildings.box(layout, HX0 + 4, tankY, tankZ,
                        HX0 + 5, tankY, tankZ + 1, forging);
            }
        }
        // Duct run along the inside of the west wall.
        for (int pz = HZ0 + 1; pz <= HZ1 - 1; pz++) {
            layout.place(HX0 + 3, VY0 + 6, pz, duct);
        }
        // Doorway in the east wall.
        Buildings.opening(layout, HX1, VY0, MID + 2, HX1, VY0 + 1, MID + 2);
        for (int pz : new int[]{8, 16}) {
            layout.place(HX0 + 2, HOUSE_TOP - 1, pz, floodlight);
        }
        for (int pz : new int[]{7, 17}) {
            layout.place(HX1 + 1, VY0 + 5, pz, floodlight);
        }
        // Gantry with a duct on top, joining the sphere to the house.
        for (int px = VX1 + 2; px <= HX0 - 1; px++) {
            for (int pz = MID - 1; pz <= MID + 1; pz++) {
                layout.place(px, CRANE_Y - 10, pz, truss);
                layout.place(px, CRANE_Y - 9, pz, duct);
            }
        }
        // Coolant pipes and the power cable from the east wall ports out
        // to the edge of the pad.
        for (int px = VX1 + 1; px <= 36; px++) {
            layout.place(px, VY0 + 2, VZ0 + 2, pipe);
            layout.place(px, VY0 + 2, VZ1 - 2, pipe);
            layout.place(px, VY0 + 4, MID, cable);
        }
        // Pipe from the south wall port out to the edge of the pad.
        for (int pz = VZ1 + 1; pz <= 24; pz++) {
            layout.place(MID, VY0 + 2, pz, pipe);
        }
        // Pipe supports.
        for (int pz : new int[]{VZ0 + 2, VZ1 - 2}) {
            Buildings.column(layout, 25, pz, VY0, VY0 + 1, truss);
        }
        Buildings.column(layout, MID, 24, VY0, VY0 + 1, truss);
    }));

    /**
     * This class holds only constants and registrations, so it is never instantiated.
     */
    private SodiumFastReactor() {
    }

    /**
     * This tests whether a block is on the containment shell. The sphere parameters are the same
     * as those used to build it.
     */
    private static boolean onShell(int x, int y, int z) {
        return Buildings.onSphere(x, y, z, MID, SPHERE_Y, MID, SPHERE_RADIUS);
    }

    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops()
                .strength(5.0f, 12.0f)
                .sound(SoundType.METAL);
    }

    /**
     * The body is empty. Calling the method still forces this class to initialise, which runs
     * every static registration above.
     */
    public static void bootstrap() {
    }
}
