package dev.criticality.content.reactor;

import dev.criticality.content.industrial.IndustrialPillarBlock;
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
import dev.criticality.reactor.LeadPoolSink;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.core.BlockPos;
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
 * The pool-type lead-cooled fast reactor: its design parameters, blocks,
 * items, reactor type and the plant blueprint (the hall, the vessel and the
 * travelling overhead crane beside it).
 */
public final class LeadFastReactor {

    private LeadFastReactor() {}

    public static final double INLET = Units.fromCelsius(420);
    public static final double OUTLET = Units.fromCelsius(580);

    public static final ReactorDesign DESIGN = ReactorDesign.builder("lfr")
            .loop(LoopKind.LOW_PRESSURE_LIQUID)
            .coolant(Coolant.LEAD)
            .generationTime(6.0e-7)
            .freshFissionFractions(ReactorDesign.Builder.fractions(0.01, 0.0, 0.78, 0.06, 0.15))
            .spentFissionFractions(ReactorDesign.Builder.fractions(0.01, 0.0, 0.76, 0.08, 0.15))
            .neutronSource(1.0e-6)
            .fuelReactivity(0.040)
            .burnupReactivityLoss(0.004)
            .leakageWorth(0.30)
            .rodWorth(0.14)
            .rodDriveSpeed(1.0 / 120.0)
            .rodScramSpeed(1.0 / 1.5)
            .dopplerCoefficient(-5.0e-6)
            .moderatorCoefficient(0.0)
            .coolantCoefficient(-1.0e-6)
            // A small positive void coefficient, as in a fast spectrum.
            .voidCoefficient(0.005)
            .referenceTemperatures(1100, 768, 768)
            .xenon(0.001, 3.8)
            .samarium(0.0005, 0.33)
            .shape(1.0, 0.7, 1.0)
            .powerPerFuelBlock(500_000)
            .fuelThermal(4.0, 350)
            .coolantFlow(OUTLET - INLET, 1.5)
            .loopTransitTime(20)
            .nominalInletTemperature(INLET)
            .naturalCirculation(0.12)
            .pumps(10, 20)
            .pressures(100_000, 300_000, 600_000)
            .limits(Units.fromCelsius(2780), Units.fromCelsius(800), 2.0)
            .claddingFailureTime(60)
            .claddingPosition(0.05)
            .fuelLifetime(43_200)
            .compaction(0.02)
            .poolConvection()
            .build();

    // --- the building -----------------------------------------------------

    public static final RegEntry<StructureBlock> VESSEL = ModReactors.block("lfr_vessel",
            () -> new StructureBlock(concrete(), "block.criticality.lfr_vessel.tooltip"));
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("lfr_fuel_channel",
            () -> new StructureBlock(steel(), "block.criticality.lfr_fuel_channel.tooltip"));
    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("lfr_control_rod",
            () -> new ControlRodBlock(steel(), "block.criticality.lfr_control_rod.tooltip"));
    public static final RegEntry<StructureBlock> STEAM_GENERATOR = ModReactors.block("lead_steam_generator",
            () -> new StructureBlock(steel(), "block.criticality.lead_steam_generator.tooltip"));
    public static final RegEntry<StructureBlock> LEAD_PUMP = ModReactors.block("lead_pump",
            () -> new StructureBlock(steel(), "block.criticality.lead_pump.tooltip"));
    public static final RegEntry<StructureBlock> POOL_HEATER = ModReactors.block("pool_heater",
            () -> new StructureBlock(steel(), "block.criticality.pool_heater.tooltip"));
    /** Steel head plating over the pool. */
    public static final RegEntry<StructureBlock> HEAD = ModReactors.block("lfr_head",
            () -> new StructureBlock(steel(), "block.criticality.lfr_head.tooltip"));
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("lfr_controller",
            () -> new StructureControllerBlock(steel(),
                    () -> LeadFastReactor.CONTROLLER_TYPE.get()));

    public static final RegEntry<TooltipItem> SPENT_FUEL =
            ModReactors.item("spent_lfr_fuel", () -> new TooltipItem(new Item.Properties().stacksTo(16)));
    public static final RegEntry<FuelElementItem> FUEL_ASSEMBLY =
            ModReactors.item("lfr_fuel_assembly",
                    () -> new FuelElementItem(new Item.Properties().stacksTo(16), 14).spentForm(SPENT_FUEL));

    public static final ReactorType TYPE = ReactorType.builder("lfr", DESIGN)
            // Superheated steam from the steam generators.
            .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
            .size(9, 5, 15, 12)
            .casing(VESSEL)
            .controller(CONTROLLER)
            .face(HEAD)
            .part(STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
            .part(LEAD_PUMP, ReactorType.Part.PUMP, true)
            .part(POOL_HEATER, ReactorType.Part.POOL_HEATER, false)
            .column(FUEL_CHANNEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .air(ColumnKind.CHANNEL)
            .fuelElements(FUEL_ASSEMBLY)
            .build();

    /**
     * This must follow TYPE, since TYPE is captured in the factory.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("lfr_controller",
                    (pos, state) -> new ReactorControllerBlockEntity(LeadFastReactor.CONTROLLER_TYPE.get(), pos, state,
                            TYPE, new LeadPoolSink()),
                    CONTROLLER);

    /**
     * The core map, one character per column. {@code F} is a fuel channel,
     * a digit is a control rod of that bank, and {@code .} is left empty.
     */
    public static final String[] LATTICE = {
            "...........",
            "....FFF....",
            "...FF1FF...",
            "..F0FFF0F..",
            ".FFFFFFFFF.",
            ".F1FF1FF1F.",
            ".FFFFFFFFF.",
            "..F0FFF0F..",
            "...FF1FF...",
            "....FFF....",
            "..........."
    };

    // --- blueprint --------------------------------------------------------

    private static final int HEIGHT = 5;
    private static final int VX0 = 4, VX1 = 16;
    private static final int VY0 = 1, VY1 = 7;
    private static final int VZ0 = 8, VZ1 = 20;
    private static final int MX = 10, MZ = 14;

    // The building — all coordinates footprint-local.
    private static final int HX0 = 1, HX1 = 19;
    private static final int HZ0 = 4, HZ1 = 24;
    private static final int HALL_TOP = 15;
    // The crane: two runway rails, a gantry that travels along them, a
    // bridge across them, and a hoist.
    private static final int RAIL_NORTH = 2, RAIL_SOUTH = 26;
    private static final int LEG_WEST = 26, LEG_EAST = 32;
    private static final int CARRIAGE_Y = 20;
    private static final int BRIDGE_Y = 21;
    private static final int HOOK_X = 29, HOOK_Z = 21;

    /**
     * The footprint is 37 by 29 with x running 0 to 36 and z 0 to 28, the same bounds the pad loop
     * uses. The height of 24 covers y 0 to 23, where the top is the crab house roof at BRIDGE_Y +
     * 2 = 23. Anything placed outside these bounds falls off the blueprint.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("lfr", 37, 24, 29, layout -> {
        var vessel = VESSEL.get().defaultBlockState();
        var wall = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        var hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        var pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
        var siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
        var glass = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
        var girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        var plate = ModIndustrial.SHELL_PLATING.get().defaultBlockState();
        var shield = ModIndustrial.SHIELD_PLUG.get().defaultBlockState();
        var bayLight = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
        var hoistGear = ModIndustrial.VESSEL_FORGING.get().defaultBlockState();
        var rail = ModIndustrial.CRANE_GIRDER.get().defaultBlockState();
        // Crane members laid along the X and Z axes.
        var railX = rail.setValue(IndustrialPillarBlock.AXIS, Direction.Axis.X);
        var railZ = rail.setValue(IndustrialPillarBlock.AXIS, Direction.Axis.Z);
        // Services: steel pipe for coolant, copper cable for power.
        var pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();
        var wire = ModTransport.COPPER_CABLE.get().defaultBlockState();

        // --- the hall: a walled, roofed bay around the vessel ---
        // Pad: hazard striping on the rim and along both crane runways.
        for (int x = 0; x <= 36; x++) {
            for (int z = 0; z <= 28; z++) {
                boolean perimeter = x == 0 || x == 36 || z == 0 || z == 28;
                boolean runway = z == RAIL_NORTH || z == RAIL_SOUTH;
                layout.place(x, 0, z, perimeter || runway ? hazard : wall);
            }
        }
        // The crane runway: girders along both rail lines.
        for (int x = 0; x <= 36; x++) {
            layout.place(x, 1, RAIL_NORTH, girder);
            layout.place(x, 1, RAIL_SOUTH, girder);
        }
        Buildings.walls(layout, HX0, HZ0, HX1, HZ1, 1, HEIGHT + 1, wall);
        // The step of 6 from HX0 = 1 puts pillars at x 1, 7, 13 and 19, so the last one meets the
        // east wall HX1 exactly. Changing the step or the hall width will leave the corner without
        // a pillar.
        for (int x = HX0; x <= HX1; x += 6) {
            Buildings.column(layout, x, HZ0 - 1, 1, HEIGHT + 2, pillar);
            Buildings.column(layout, x, HZ1 + 1, 1, HEIGHT + 2, pillar);
        }
        // This opens a two-block-high doorway at x = MX in the north wall.
        Buildings.opening(layout, MX, 1, HZ0, MX, 2, HZ0);

        // --- the reactor: the vessel shell, a hollow box ---
        for (int x = VX0; x <= VX1; x++) {
            for (int y = VY0; y <= VY1; y++) {
                for (int z = VZ0; z <= VZ1; z++) {
                    if (x == VX0 || x == VX1 || y == VY0 || y == VY1
                            || z == VZ0 || z == VZ1) {
                        layout.place(x, y, z, vessel);
                    }
                }
            }
        }

        // Fuel channels and control rods from the core map, full core height.
        var channel = FUEL_CHANNEL.get().defaultBlockState();
        for (int row = 0; row < LATTICE.length; row++) {
            for (int col = 0; col < LATTICE[row].length(); col++) {
                char cell = LATTICE[row].charAt(col);
                if (cell == '.') {
                    continue;
                }
                // Any character other than '.' or 'F' is read as a digit, and cell - '0' becomes
                // its rod bank. The lattice uses only banks 0 and 1.
                var block = cell == 'F'
                        ? channel
                        : CONTROL_ROD.get().defaultBlockState()
                                .setValue(ControlRodBlock.BANK, cell - '0');
                // The +1 sets the 11 by 11 lattice inside the shell, so x runs 5 to 15 and z runs
                // 9 to 19, against shell walls at 4/16 and 8/20. The centre cell (col 5, row 5)
                // lands on MX = 10, MZ = 14, which is where the head ring and the access port are
                // centred, so changing the lattice size or the vessel bounds breaks that
                // alignment.
                int wx = VX0 + 1 + col;
                int wz = VZ0 + 1 + row;
                // The columns fill y 2 to 6, the full interior between the shell floor at VY0 = 1
                // and the head at VY1 = 7, so HEIGHT must stay VY1 - VY0 - 1.
                for (int y = 0; y < HEIGHT; y++) {
                    layout.place(wx, VY0 + 1 + y, wz, block);
                }
            }
        }

        // --- plant: steam generator ring, lead pumps, pool heaters ---
        var head = HEAD.get().defaultBlockState();
        var sg = STEAM_GENERATOR.get().defaultBlockState();
        var pump = LEAD_PUMP.get().defaultBlockState();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                int r2 = dx * dx + dz * dz;
                BlockState block;
                // r2 <= 17 reaches the (4, 1) cells, which makes a round head of plating. The band
                // up to 34 takes in the (4, 4) diagonals at r2 = 32 and the axis points at r2 = 25
                // but leaves the corners out.
                if (r2 <= 17) {
                    block = head;
                } else if (r2 <= 34) {
                    // Pumps on the four axes at radius 5 and on the four diagonals.
                    boolean isPump = (dx == 0 || dz == 0) && r2 == 25
                            || Math.abs(dx) == 4 && Math.abs(dz) == 4;
                    block = isPump ? pump : sg;
                } else {
                    continue;
                }
                // The ring replaces the top of the vessel shell at y = VY1. With radius 5 around
                // (10, 14) it spans x 5 to 15 and z 9 to 19, which is exactly the shell interior,
                // so the shell rim stays vessel casing.
                layout.place(MX + dx, VY1, MZ + dz, block);
            }
        }
        // This goes after the ring so the port replaces the head block at the centre.
        layout.place(MX, VY1, MZ, ModStructures.ACCESS_PORT.get().defaultBlockState());

        var heater = POOL_HEATER.get().defaultBlockState();
        for (int d : new int[]{-4, -2, 2, 4}) {
            // Heaters sit at y 4 on the north, south and west faces only, at offsets of ±2 and ±4
            // from the centre, so they miss the controller at (10, 2, 8) and the south port at
            // (10, 3, 20). The east face is left for the coolant and power ports.
            layout.place(MX + d, VY0 + 3, VZ0, heater);
            layout.place(MX + d, VY0 + 3, VZ1, heater);
            layout.place(VX0, VY0 + 3, MZ + d, heater);
        }

        layout.place(MX, VY0 + 1, VZ0, CONTROLLER.get().defaultBlockState());
        var port = ModStructures.FLUID_PORT.get().defaultBlockState();
        // Coolant in and out on the east face, power out above them.
        layout.place(VX1, VY0 + 2, MZ - 3, port);
        layout.place(VX1, VY0 + 2, MZ + 3, port.setValue(StructurePortBlock.OUTPUT, true));
        layout.place(VX1, VY0 + 4, MZ, ModStructures.ENERGY_PORT.get().defaultBlockState());
        // A third fluid port on the far side of the vessel.
        layout.place(MX, VY0 + 2, VZ1, port);

        // --- the operating deck around the vessel head ---
        for (int x = HX0; x <= HX1; x++) {
            for (int z = HZ0; z <= HZ1; z++) {
                // The vessel footprint is skipped so the deck at y = VY1 does not overwrite the
                // head ring and the shell top.
                if (x >= VX0 && x <= VX1 && z >= VZ0 && z <= VZ1) {
                    continue;
                }
                layout.place(x, VY1, z, wall);
            }
        }
        // A ladder up to the deck.
        var ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH);
        Buildings.column(layout, 8, VZ0 - 1, VY0, VY1, ladder);

        // Wall lights around the hall.
        for (var p : new BlockPos[]{new BlockPos(MX + 2, VY0 + 3, HZ0),
                new BlockPos(MX, VY0 + 3, HZ1), new BlockPos(HX0, VY0 + 3, MZ),
                new BlockPos(HX1, VY0 + 3, MZ - 1)}) {
            layout.place(p.getX(), p.getY(), p.getZ(), bayLight);
        }
        // The walls are dressed in the hall's own vocabulary: concrete
        // skirt below, windowed plating above, rib columns between bays.
        Buildings.cladding(layout, HX0, HZ0, HX1, HZ1, 8, 9, 6, 0, -1, wall, pillar, null);
        Buildings.cladding(layout, HX0, HZ0, HX1, HZ1, HALL_TOP - HEIGHT, HALL_TOP - 1,
                6, HALL_TOP - 4, HALL_TOP - 3, siding, pillar, glass);
        Buildings.roof(layout, HX0, HZ0, HX1, HZ1, HALL_TOP, 4, girder, plate);
        // A strip of shield plugs along the roof over the vessel.
        for (int x = MX - 1; x <= MX + 1; x++) {
            for (int z = VZ0 - 3; z <= VZ1 + 3; z++) {
                layout.place(x, HALL_TOP + 1, z, shield);
            }
        }
        // Ceiling lights in the hall's bays, staggered row by row.
        for (int z = HZ0 + 4; z < HZ1; z += 4) {
            // Rows fall at z 8, 12, 16 and 20. The rows at z 8 and 16 get three lights and the
            // rows at 12 and 20 get two, which staggers them.
            int[] xs = ((z - HZ0) % 8 == 4)
                    ? new int[]{HX0 + 3, MX, HX1 - 3}
                    : new int[]{HX0 + 6, HX1 - 6};
            for (int x : xs) {
                layout.place(x, HALL_TOP - 1, z, bayLight);
            }
        }

        // --- the crane: gantry frames, bridge, hoist ---
        for (int z : new int[]{RAIL_NORTH, RAIL_SOUTH}) {
            // Sill and top beam of the gantry frame, solid at the legs and
            // at the bridge bearings.
            for (int x = LEG_WEST - 1; x <= LEG_EAST + 1; x++) {
                // The legs stand at x 26 and 32, inside the sill, which runs from 25 to 33. The
                // gussets at 28 and 30 line up with the bridge girders below them.
                boolean leg = x == LEG_WEST || x == LEG_EAST;
                boolean gusset = x == LEG_WEST + 2 || x == LEG_EAST - 2;
                layout.place(x, VY0 + 1, z, leg ? rail : railX);
                layout.place(x, CARRIAGE_Y, z, gusset ? rail : railX);
            }
            // The gantry legs.
            for (int x : new int[]{LEG_WEST, LEG_EAST}) {
                Buildings.column(layout, x, z, 3, BRIDGE_Y - 2, rail);
            }
            // A crossbeam between the legs at mid-height.
            for (int x = LEG_WEST + 1; x < LEG_EAST; x++) {
                layout.place(x, HALL_TOP - HEIGHT + 1, z, railX);
            }
        }
        // The bridge: two girders (x=28, 30) spanning from one runway to the other.
        for (int bx : new int[]{28, 30}) {
            for (int z = RAIL_NORTH; z <= RAIL_SOUTH; z++) {
                layout.place(bx, BRIDGE_Y, z, railZ);
            }
        }
        // The crab house on the bridge, windowed at both ends.
        Buildings.box(layout, LEG_WEST + 1, BRIDGE_Y + 1, HOOK_Z - 1,
                LEG_EAST - 1, BRIDGE_Y + 2, HOOK_Z + 1, siding);
        // CARRIAGE_Y + 2 = 22 is the lower course of the crab house. The glass goes in after the box so it replaces siding at both ends.
        layout.place(LEG_EAST - 1, CARRIAGE_Y + 2, HOOK_Z, glass);
        layout.place(LEG_WEST + 1, CARRIAGE_Y + 2, HOOK_Z, glass);
        // A concrete pad under the hook.
        Buildings.slab(layout, HOOK_X - 1, HOOK_Z - 1, HOOK_X + 1, HOOK_Z + 1, VY0, wall);
        // A vessel forging on the pad, the hook above it, and the chain up to the bridge.
        Buildings.column(layout, HOOK_X, HOOK_Z, VY0 + 1, VY0 + 4, hoistGear);
        layout.place(HOOK_X, VY0 + 5, HOOK_Z, rail);
        // The chain runs from y 7 up to the bridge at 21, above the hook block at 6 and the
        // forging at 2 to 5.
        Buildings.column(layout, HOOK_X, HOOK_Z, VY0 + 6, BRIDGE_Y,
                Blocks.CHAIN.defaultBlockState());
        // A ladder up the east leg.
        var climb = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST);
        Buildings.column(layout, LEG_EAST + 1, RAIL_NORTH, 3, BRIDGE_Y - 2, climb);
        // Lamps at the foot of each leg.
        for (int z : new int[]{3, 25}) {
            layout.place(LEG_WEST, VY0, z, bayLight);
            layout.place(LEG_EAST, VY0, z, bayLight);
        }

        // --- the hall's services ---
        for (int x = MX + 7; x <= MX + 26; x++) {
            layout.place(x, VY0 + 2, MZ - 3, pipe);
            layout.place(x, VY0 + 2, MZ + 3, pipe);
            layout.place(x, VY0 + 4, MZ, wire);
        }
        // From the south port out to the edge of the pad.
        for (int z = VZ1 + 1; z <= 28; z++) {
            layout.place(MX, VY0 + 2, z, pipe);
        }
        // Girder supports under the pipe and cable runs.
        for (int cx : new int[]{HX1 + 4, 35}) {
            for (int cz : new int[]{MZ - 3, MZ + 3}) {
                Buildings.column(layout, cx, cz, VY0, VY0 + 1, girder);
            }
            Buildings.column(layout, cx, MZ, VY0, VY0 + 3, girder);
        }
        Buildings.column(layout, MX, 27, VY0, VY0 + 1, girder);
    }));

    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops()
                .strength(5f, 12f)
                .sound(SoundType.METAL);
    }

    private static BlockBehaviour.Properties concrete() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .requiresCorrectToolForDrops()
                .strength(6f, 18f)
                .sound(SoundType.STONE);
    }

    /**
     * The body is empty because calling this only forces the class to load, which runs every
     * static registration above.
     */
    public static void bootstrap() {
        // Linkage so init has a hook to force.
    }
}
