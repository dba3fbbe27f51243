/*
 * Defines the advanced gas-cooled reactor: a physics profile (DESIGN), its registered blocks and
 * fuel element, a ReactorType that assigns those blocks and shared Magnox and PWR parts to roles,
 * a controller block entity, and the multiblock BLUEPRINT. Static fields initialise top to bottom,
 * so DESIGN and the blocks exist before TYPE is built, and TYPE exists before the block entity
 * factory captures it. CONTROLLER and CONTROLLER_TYPE refer to each other only inside lambdas
 * through get(), so that cycle is resolved when the lambdas run, not during class initialisation.
 * The controller entity pairs TYPE with a once-through SteamGeneratorSink giving superheated steam
 * from a gas loop. Calling bootstrap() loads the class and so runs all of these registrations.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorDesign;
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
 * The Advanced Gas-cooled Reactor (AGR): graphite-moderated and
 * carbon-dioxide-cooled, with 2.8% enriched fuel elements, a 13×13 core
 * lattice and a concrete pressure vessel.
 */
public final class AdvancedGasReactor {

    /** The reactor's physics profile. */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("agr")
            .loop(LoopKind.GAS)
            .coolant(MagnoxReactor.CARBON_DIOXIDE)
            .generationTime(0.0007)
            .neutronSource(1e-7)
            .fuelReactivity(0.082)
            .burnupReactivityLoss(0.018)
            .leakageWorth(0.11)
            .rodWorth(0.3)
            .rodDriveSpeed(0.004166666666666667)
            .rodScramSpeed(0.1)
            .dopplerCoefficient(-2.2e-5)
            .moderatorCoefficient(1.2e-5)
            .coolantCoefficient(-1e-6)
            .voidCoefficient(0.0)
            .referenceTemperatures(1150.0, 780.0, 745.0)
            .xenon(0.024, 4.0)
            .samarium(0.006, 0.33)
            .shape(3.0, 0.38, 4.0)
            .powerPerFuelBlock(130_000.0)
            .fuelThermal(10.0, 380.0)
            .coolantFlow(375.0, 1.0)
            .nominalInletTemperature(Units.fromCelsius(290.0))
            .flowSensitivity(0.8)
            .moderator(0.05, 400.0, 30.0)
            .loopTransitTime(5.0)
            .naturalCirculation(0.04)
            .pumps(12.0, 40.0)
            .pressures(4.2e6, 4.7e6, 5.4e6)
            .limits(3120.0, 1173.0, 2.0)
            .claddingFailureTime(40.0)
            .fuelLifetime(18_000.0)
            .build();

    // ---- Blocks --------------------------------------------------------

    /** Concrete pressure vessel. */
    public static final RegEntry<StructureBlock> PRESSURE_VESSEL = ModReactors.block("agr_pressure_vessel",
            () -> new StructureBlock(concrete(), "block.criticality.agr_pressure_vessel.tooltip"));
    /** A fuel channel column. */
    public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("agr_fuel_channel",
            () -> new StructureBlock(steel(), "block.criticality.agr_fuel_channel.tooltip"));
    /** A control rod column. */
    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("agr_control_rod",
            () -> new ControlRodBlock(steel(), "block.criticality.agr_control_rod.tooltip"));
    /** The boilers, which raise steam from the gas heat. */
    public static final RegEntry<StructureBlock> BOILER = ModReactors.block("agr_boiler",
            () -> new StructureBlock(steel(), "block.criticality.agr_boiler.tooltip"));
    /** The reactor controller. */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("agr_controller",
            () -> new StructureControllerBlock(concrete(),
                    () -> AdvancedGasReactor.CONTROLLER_TYPE.get()));

    /** Enriched fuel element, 2.8%. */
    public static final RegEntry<FuelElementItem> FUEL_ELEMENT = ModReactors.item("agr_fuel_element",
            () -> new FuelElementItem(new Item.Properties().stacksTo(16), 2.8));

    // ---- Structure -----------------------------------------------------

    /**
     * The AGR reactor type: steam-generator cooling producing superheated
     * steam, with online refuelling.
     */
    public static final ReactorType TYPE = ReactorType.builder("agr", DESIGN)
            .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
            .size(11, 8, 17, 14)
            .casing(PRESSURE_VESSEL)
            .controller(CONTROLLER)
            .part(BOILER, ReactorType.Part.STEAM_GENERATOR, true)
            .part(MagnoxReactor.GAS_CIRCULATOR, ReactorType.Part.PUMP, true)
            .part(MagnoxReactor.CHARGE_MACHINE, ReactorType.Part.FUELLING_MACHINE, true)
            .part(PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP, ReactorType.Part.AUXILIARY_FEEDWATER, false)
            .column(FUEL_CHANNEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .column(MagnoxReactor.GRAPHITE_MODERATOR, ColumnKind.MODERATOR)
            .air(null)
            .fuelElements(FUEL_ELEMENT)
            .onlineRefuelling(0.35)
            .build();

    // ---- Controller block entity --------------------------------------

    /** The AGR controller block entity type. */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("agr_controller",
                    (pos, state) -> new ReactorControllerBlockEntity(AdvancedGasReactor.CONTROLLER_TYPE.get(), pos, state,
                            TYPE, new SteamGeneratorSink(
                                    SteamGrade.SUPERHEATED,
                                    SteamGeneratorSink.Loop.gas()).onceThrough()),
                    CONTROLLER);

    /** 13×13 AGR lattice (F fuel channel, M graphite, digits control rod bank). */
    public static final String[] LATTICE = {
            "MMMFFFFFFFMMM",
            "MMF1F2F0F1FMM",
            "MFFFFFFFFFFFM",
            "F1F2F0F1F2F0F",
            "FFFFFFFFFFFFF",
            "F2F0F1F2F0F1F",
            "FFFFFFFFFFFFF",
            "F0F1F2F0F1F2F",
            "FFFFFFFFFFFFF",
            "F1F2F0F1F2F0F",
            "MFFFFFFFFFFFM",
            "MMF0F1F2F0FMM",
            "MMMFFFFFFFMMM"
    };

    /**
     * Each LATTICE row is WIDTH characters and each lattice column is HEIGHT blocks tall. The
     * vessel interior is exactly 13×10×13 (x and z 3..15, y 2..11), so the core fills it with no
     * gap.
     */
    private static final int WIDTH = 13, HEIGHT = 10;
    /**
     * The vessel runs from 2 to 16 inclusive, 15 blocks. Its shell takes the outer layer, which
     * leaves the 13 interior cells that the lattice needs.
     */
    private static final int V0 = 2, V1 = 16;          // vessel x (and z) range
    /**
     * The top layer, y = 12, is shared with the fuelling machines, the access port and the girder
     * ring. Many other heights are derived from Y_TOP; for example, Y_TOP - 8 = 4 is the port and
     * controller level.
     */
    private static final int Y_BOTTOM = 1, Y_TOP = 12; // vessel y range
    /**
     * With origin 3, lattice index k maps to x = 3 + k and i maps to z = 3 + i, so indices 0..12
     * land on 3..15, just inside the shell.
     */
    private static final int X0 = 3, Y0 = 2, Z0 = 3;   // lattice origin
    /**
     * The centre line of the vessel on x and z. Boilers, circulators, ports and fuelling machines
     * are placed at symmetric offsets from it.
     */
    private static final int MID = (V0 + V1) / 2;      // 9
    /**
     * The frame sits one block outside the vessel (1 and 17), inside the hazard rim at 0 and 18.
     */
    private static final int B0 = 1, B1 = 17;          // building frame x (and z) range

    /** The AGR multiblock: hazard-rimmed pad, pressure vessel, lattice core and plant building. */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("agr", 19, 21, 19, b -> {
        // Block states are read from the registry entries inside the builder lambda. This happens
        // when the blueprint runs, not when the class loads.
        BlockState vessel = PRESSURE_VESSEL.get().defaultBlockState();
        BlockState rc = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        BlockState haz = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        BlockState walk = ModIndustrial.CATWALK.get().defaultBlockState();
        BlockState siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
        BlockState window = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
        BlockState pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
        BlockState girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        BlockState light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
        BlockState pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();

        // Concrete pad with a hazard rim and an inner hazard ring.
        for (int x = 0; x <= 18; x++) for (int z = 0; z <= 18; z++)
            b.place(x, 0, z, (x == 0 || z == 0 || x == 18 || z == 18) ? haz : rc);
        // The ring is drawn on the y = 0 layer after the pad loop, on cells at 1 and 17 that the
        // loop had set to reinforced concrete.
        Buildings.ring(b, 1, 1, 17, 17, 0, haz);

        // Pressure vessel shell.
        for (int x = V0; x <= V1; x++) for (int y = Y_BOTTOM; y <= Y_TOP; y++) for (int z = V0; z <= V1; z++)
            if (x == V0 || x == V1 || y == Y_BOTTOM || y == Y_TOP || z == V0 || z == V1)
                b.place(x, y, z, vessel);

        // 13×13 lattice.
        BlockState fuel = FUEL_CHANNEL.get().defaultBlockState();
        // Graphite moderator blocks come from MagnoxReactor, the same block TYPE registers as its
        // MODERATOR column.
        BlockState mod = MagnoxReactor.GRAPHITE_MODERATOR.get().defaultBlockState();
        // i picks the LATTICE row and becomes z; k picks the character within the row and becomes
        // x.
        for (int i = 0; i < WIDTH; i++) for (int k = 0; k < WIDTH; k++) {
            BlockState col;
            char c = LATTICE[i].charAt(k);
            // Any character other than F or M is read as a digit bank number. For example, '2' -
            // '0' gives bank 2 in the BANK property.
            if (c == 'F')      col = fuel;
            else if (c == 'M') col = mod;
            else               col = CONTROL_ROD.get().defaultBlockState().setValue(ControlRodBlock.BANK, c - '0');
            // Each lattice cell is repeated over HEIGHT layers, y = 2..11, forming a full-height
            // column.
            for (int y = 0; y < HEIGHT; y++) b.place(X0 + k, Y0 + y, Z0 + i, col);
        }

        // Boilers on each face with two gas circulators below them;
        // fuelling machines on the vessel top.
        BlockState boiler = AdvancedGasReactor.BOILER.get().defaultBlockState();
        // Offsets -3, 0 and 3 give positions 6, 9 and 12, and y runs from 5 to 7. That makes a 3×3
        // patch of boilers set into each of the four vessel faces, 36 placements in all, replacing
        // shell blocks there.
        for (int off : new int[] { -3, 0, 3}) for (int y = Y_TOP - 7; y <= Y_TOP - 5; y++) {
            b.place(MID + off, y, V0,   boiler); b.place(MID + off, y, V1,   boiler);
            b.place(V0,   y, MID + off, boiler); b.place(V1,   y, MID + off, boiler);
        }
        BlockState gasc = MagnoxReactor.GAS_CIRCULATOR.get().defaultBlockState();
        // Offsets -2 and 2 give positions 7 and 11 at y = 3, below the boiler patch. That is two
        // circulators per face, eight in all.
        for (int off : new int[] { -2, 2 }) {
            b.place(MID + off, Y_BOTTOM + 2, V0,   gasc); b.place(MID + off, Y_BOTTOM + 2, V1,   gasc);
            b.place(V0,   Y_BOTTOM + 2, MID + off, gasc); b.place(V1,   Y_BOTTOM + 2, MID + off, gasc);
        }
        BlockState charge = MagnoxReactor.CHARGE_MACHINE.get().defaultBlockState();
        // This places four charge machines on the vessel top, at (6,12,9), (12,12,9), (9,12,6) and
        // (9,12,12), three blocks from the centre.
        for (int off : new int[] { -3, 3 }) {
            b.place(MID + off, Y_TOP, MID, charge); b.place(MID, Y_TOP, MID + off, charge);
        }
        // The access port takes the centre of the vessel top, between the four fuelling machines.
        b.place(MID, Y_TOP, MID, ModStructures.ACCESS_PORT.get().defaultBlockState());
        // Fluid ports: inlets on the west face, outlets on the east face.
        BlockState portIn  = ModStructures.FLUID_PORT.get().defaultBlockState();
        // Outlets are the same fluid port block with OUTPUT set to true, so one registered block
        // serves both directions.
        BlockState portOut = portIn.setValue(StructurePortBlock.OUTPUT, true);
        for (int off : new int[] { -2, 2 }) {
            // Ports sit at y = 4 and z = 7 or 11. Outlets go on x = 16, which is the east face
            // since +x is east, and inlets go on x = 2, the west face.
            b.place(V1, Y_TOP - 8, MID + off, portOut);
            b.place(V0, Y_TOP - 8, MID + off, portIn);
        }
        // Controller and energy port on the south face.
        b.place(MID, Y_TOP - 8, V1,
                AdvancedGasReactor.CONTROLLER.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.SOUTH));
        // The energy port sits three blocks east of the controller on the south face (z = 16), at
        // the same y = 4.
        b.place(MID + 3, Y_TOP - 8, V1, ModStructures.ENERGY_PORT.get().defaultBlockState());
        // Pipe runs outside the fluid ports.
        for (int off : new int[] { -2, 2 }) {
            // These pipe columns sit one block outside each port (x = 17 and x = 1), at the same
            // z, rising from y = 1 to the port level at 4.
            Buildings.column(b, V1 + 1, MID + off, Y_BOTTOM, Y_TOP - 8, pipe);
            Buildings.column(b, V0 - 1, MID + off, Y_BOTTOM, Y_TOP - 8, pipe);
        }

        // Service levels and framing.
        Buildings.ring(b, B0, B0, B1, B1, Y_TOP - 3, girder);
        Buildings.ring(b, B0, B0, B1, B1, Y_TOP - 2, walk);          // service deck
        Buildings.ring(b, B0, B0, B1, B1, Y_TOP,     girder);        // vessel-top ring
        // Offsets -5 and 5 give pillars at positions 4 and 14 along each side of the frame,
        // running full height from y = 1 to 12.
        for (int off : new int[] { -5, 5 }) {
            Buildings.column(b, MID + off, B0, Y_BOTTOM, Y_TOP, pillar);
            Buildings.column(b, MID + off, B1, Y_BOTTOM, Y_TOP, pillar);
            Buildings.column(b, B0, MID + off, Y_BOTTOM, Y_TOP, pillar);
            Buildings.column(b, B1, MID + off, Y_BOTTOM, Y_TOP, pillar);
        }
        // Corner pillars complete the frame. With the side pillars there are twelve columns in
        // all.
        for (int[] c : new int[][] { { B0, B0 }, { B0, B1 }, { B1, B0 }, { B1, B1 } })
            Buildings.column(b, c[0], c[1], Y_BOTTOM, Y_TOP, pillar);
        // The cladding encloses the vessel footprint (2..16) from y = 13 to 18, the building
        // storey above the vessel top.
        Buildings.cladding(b, V0, V0, V1, V1, Y_TOP + 1, Y_TOP + 6, 4, 15, 16, siding, pillar, window);
        // The roof sits at y = 19, one layer above the cladding and inside the blueprint's
        // 21-block height.
        Buildings.roof(b, V0, V0, V1, V1, Y_TOP + 7, 4, girder, siding);
        for (int ox : new int[] { MID - 3, MID + 3 }) for (int oz : new int[] { MID - 3, MID + 3 })
            b.place(ox, Y_TOP + 7, oz, light);
        // Five bay lights hang at roof level: four at the (6/12, 6/12) corners of a square and one
        // at the centre.
        b.place(MID, Y_TOP + 7, MID, light);

        // Entrance shaft on the north side with a ladder up the building.
        for (int x = V0; x <= V1; x++) b.place(x, Y_TOP + 6, MID, girder);
        // The shaft is a siding box five wide (x 7..11) and two deep (z 0..1) on the north side,
        // since -z is north, reaching y = 17.
        Buildings.box(b, MID - 2, Y_BOTTOM, 0, MID + 2, Y_TOP + 5, 1, siding);
        // This hollows the inner row z = 1 for x 8..10 and y 2..16, leaving the z = 0 wall and the
        // side walls standing.
        Buildings.opening(b, MID - 1, Y_BOTTOM + 1, 1, MID + 1, Y_TOP + 4, 1);
        // This cuts a two-high doorway at (9, 1..2, 0) in the outer shaft wall.
        Buildings.opening(b, MID, Y_BOTTOM, 0, MID, Y_BOTTOM + 1, 0);
        // This cuts a two-high gap at (9, 13..14, 2) in the cladding face. It joins the top of the
        // shaft to the building storey above the vessel.
        Buildings.opening(b, MID, Y_TOP + 1, 2, MID, Y_TOP + 2, 2);
        Buildings.slab(b, MID - 1, Y_BOTTOM, MID + 1, Y_BOTTOM, Y_BOTTOM, walk);
        // The ladder runs along x = 8, z = 1, from y = 2 to 16 inside the hollowed shaft, facing
        // north.
        Buildings.column(b, MID - 1, 1, Y_BOTTOM + 1, Y_TOP + 4,
                Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH));
        // Catwalk landings at z = 1 sit at y = 5, 10 and 16. The y = 10 landing lines up with the
        // service deck.
        for (int y : new int[] { Y_BOTTOM + 4, Y_TOP - 2, Y_TOP + 4 }) b.place(MID, y, V0 - 1, walk);
        // This steps y by 3 from 3 to 15, giving five windows on the outer shaft wall.
        for (int y = Y_BOTTOM + 2; y <= Y_TOP + 3; y += 3) b.place(MID, y, 0, window);
    }));

    /**
     * The class holds only static content and is never instantiated.
     */
    private AdvancedGasReactor() {}

    /**
     * Each call builds a new properties object, with hardness 6 and blast resistance 60. It is
     * used by the pressure vessel and the controller.
     */
    private static BlockBehaviour.Properties concrete() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops()
                .strength(6.0f, 60.0f).sound(SoundType.STONE);
    }

    /**
     * This is the metal counterpart of concrete(), with hardness 5 and blast resistance 12. It is
     * used by the fuel channel, the control rod and the boiler.
     */
    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).requiresCorrectToolForDrops()
                .strength(5.0f, 12.0f).sound(SoundType.METAL);
    }

    /** Loads this class, which registers this reactor's content. */
    public static void bootstrap() {}
}
