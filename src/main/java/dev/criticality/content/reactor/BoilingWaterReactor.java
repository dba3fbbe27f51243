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
 * The boiling water reactor: its design parameters, blocks, reactor type and the blueprint of the plant.
 * <p>
 * The turbines are fed {@linkplain SteamGrade#HIGH_PRESSURE high-pressure} steam straight from the vessel through a
 * {@link DirectCycleSink}.
 */
public final class BoilingWaterReactor {

    public static final ReactorDesign DESIGN = ReactorDesign.builder("bwr")
            .loop(LoopKind.BOILING).coolant(Coolant.WATER)
            .generationTime(4.0e-5).neutronSource(1.0e-7)
            .fuelReactivity(0.19).burnupReactivityLoss(0.03).leakageWorth(0.28).rodWorth(0.30)
            .rodDriveSpeed(1.0 / 90.0).rodScramSpeed(0.35)
            .dopplerCoefficient(-2.5e-5).moderatorCoefficient(0.0).coolantCoefficient(-6.0e-5)
            // A negative void coefficient: boiling takes moderator out of the core, so rising power lowers reactivity.
            .voidCoefficient(-0.12)
            .referenceTemperatures(900.0, 555.0, 555.0)
            .xenon(0.025, 3.8).samarium(0.005, 0.33)
            .shape(2.5, 0.6, 3.0)
            .powerPerFuelBlock(160_000.0).fuelThermal(5.0, 320.0).coolantFlow(8.0, 1.2)
            // The inlet is subcooled; the quality is the one at the core exit.
            .nominalInletTemperature(Units.fromCelsius(278.0)).nominalQuality(0.12).slip(1.4)
            .loopTransitTime(2.0).naturalCirculation(0.25).pumps(10.0, 20.0)
            .pressures(7.0e6, 7.8e6, 8.6e6)
            .limits(3120.0, 1478.0, 4.0)
            .fuelLifetime(14_400.0)
            .build();

    public static final RegEntry<StructureBlock> VESSEL =
            ModReactors.block("reactor_vessel", () -> new StructureBlock(steel(),
                    "block.criticality.reactor_vessel.tooltip"));
    public static final RegEntry<StructureBlock> FUEL_CHANNEL =
            ModReactors.block("bwr_fuel_channel", () -> new StructureBlock(steel(),
                    "block.criticality.bwr_fuel_channel.tooltip"));
    public static final RegEntry<ControlRodBlock> CONTROL_BLADE =
            ModReactors.block("bwr_control_blade", () -> new ControlRodBlock(steel(),
                    "block.criticality.bwr_control_blade.tooltip"));
    public static final RegEntry<StructureBlock> STEAM_SEPARATOR =
            ModReactors.block("steam_separator", () -> new StructureBlock(steel(),
                    "block.criticality.steam_separator.tooltip"));
    /**
     * The block entity type is fetched lazily because CONTROLLER_TYPE is declared further down and
     * is still null while this field initialises.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("bwr_controller", () ->
            new StructureControllerBlock(steel(), () -> BoilingWaterReactor.CONTROLLER_TYPE.get()));
    public static final RegEntry<FuelElementItem> FUEL_BUNDLE =
            ModReactors.item("bwr_fuel_bundle", () -> new FuelElementItem(new Item.Properties().stacksTo(16), 3.5));

    /**
     * The casing, parts, columns and fuel fields are read here, so they must be declared above
     * this one or they would still be null.
     */
    public static final ReactorType TYPE = ReactorType.builder("bwr", DESIGN)
            .cooling(ReactorType.Cooling.DIRECT_CYCLE, SteamGrade.HIGH_PRESSURE)
            .size(9, 8, 17, 24)
            .casing(VESSEL).controller(CONTROLLER)
            .part(STEAM_SEPARATOR, ReactorType.Part.STEAM_SEPARATOR, true)
            .part(PressurizedWaterReactor.COOLANT_PUMP, ReactorType.Part.PUMP, true)
            .column(FUEL_CHANNEL, ColumnKind.FUEL).column(CONTROL_BLADE, ColumnKind.ROD)
            .fuelElements(FUEL_BUNDLE)
            .flowControl()
            .build();

    /**
     * This field must follow TYPE, which the factory captures; a null TYPE would reach every
     * controller built here.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("bwr_controller", (pos, state) -> new ReactorControllerBlockEntity(
                    BoilingWaterReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
                    new DirectCycleSink(SteamGrade.HIGH_PRESSURE)),
                    CONTROLLER);

    /**
     * The core cross-section, one string per z row: {@code F} is a fuel channel, a digit is a control blade in that
     * bank, and {@code .} is left empty. Every core layer uses the same lattice.
     */
    public static final String[] LATTICE = {
            "..FFFFF..",
            ".FF0F0FF.",
            "FF0FFF0FF",
            "F0FF1FF0F",
            "FFF1F1FFF",
            "F0FF1FF0F",
            "FF0FFF0FF",
            ".FF0F0FF.",
            "..FFFFF.."
    };

    /**
     * The full plant: the vessel with its core, separators, pumps and ports, and the building around it.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("bwr",
            17, 19, 17,
            layout -> {
                final var vessel = VESSEL.get().defaultBlockState();
                final var lining = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
                final var stripe = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
                final var walkway = ModIndustrial.CATWALK.get().defaultBlockState();

                // The vessel shell: the faces of the box x,z 3..13, y 1..12.
                for (int x = 3; x <= 13; x++) {
                    for (int y = 1; y <= 12; y++) {
                        for (int z = 3; z <= 13; z++) {
                            // Only cells on one of the six faces are placed, leaving the inside of
                            // the box free for the core.
                            if (x == 3 || x == 13 || y == 1 || y == 12 || z == 3 || z == 13) {
                                layout.place(x, y, z, vessel);
                            }
                        }
                    }
                }

                // The core: the lattice repeated on every layer from y 2 to 11.
                for (int y = 2; y <= 11; y++) {
                    for (int z = 0; z < LATTICE.length; z++) {
                        // The lattice is 9 by 9 and offset by 4, so it fills x,z 4..12, exactly
                        // the inside of the vessel shell at 3..13.
                        for (int x = 0; x < LATTICE[z].length(); x++) {
                            final char c = LATTICE[z].charAt(x);
                            if (c == 'F') {
                                layout.place(x + 4, y, z + 4, FUEL_CHANNEL.get().defaultBlockState());
                            } else if (c >= '0' && c <= '3') {
                                layout.place(x + 4, y, z + 4, CONTROL_BLADE.get().defaultBlockState()
                                        .setValue(ControlRodBlock.BANK, c - '0'));
                            }
                        }
                    }
                }

                // The separators, set into the vessel walls at y 11.
                final var separator = STEAM_SEPARATOR.get().defaultBlockState();
                // i runs 5, 7, 9, 11, giving four separators on each of the four walls; they
                // replace shell blocks placed earlier, so this must come after the shell loop.
                for (int i = 5; i <= 11; i += 2) {
                    layout.place(i, 11, 3, separator);
                    layout.place(i, 11, 13, separator);
                    layout.place(3, 11, i, separator);
                    layout.place(13, 11, i, separator);
                }

                // The recirculation pumps, in the bottom course of the x = 3 and x = 13 walls.
                final var coolantPump = PressurizedWaterReactor.COOLANT_PUMP.get().defaultBlockState();
                // The pumps replace shell blocks in the bottom wall course, so this must also
                // follow the shell loop.
                for (int z : new int[]{6, 10}) {
                    layout.place(3, 2, z, coolantPump);
                    layout.place(13, 2, z, coolantPump);
                }

                // The fittings: three outlet ports high on the x = 13 wall, two inlet ports low on the x = 3 wall.
                final var fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
                final BlockState output = fluidPort.setValue(StructurePortBlock.OUTPUT, true);
                // The outlet z positions 6, 8 and 10 must match the steam pipe run further down,
                // which leaves the x = 13 wall at the same z values.
                for (int z : new int[]{6, 8, 10}) {
                    layout.place(13, 10, z, output);
                }
                // The inlets at z 7 and 9, y 4, line up with the feedwater pipes laid from x 0 to
                // 2.
                layout.place(3, 4, 7, fluidPort);
                layout.place(3, 4, 9, fluidPort);

                layout.place(5, 2, 3, ModStructures.ENERGY_PORT.get().defaultBlockState());
                layout.place(8, 12, 8, ModStructures.ACCESS_PORT.get().defaultBlockState());

                // The controller, in the middle of the z = 3 wall.
                layout.place(8, 4, 3, CONTROLLER.get().defaultBlockState());

                // ---- the plant --------------------------------------------------------------------------------
                // The floor slab around the vessel.
                for (int x = 1; x <= 15; x++) {
                    for (int z = 1; z <= 15; z++) {
                        // The slab skips the vessel footprint x,z 3..13, where the vessel floor at
                        // y 1 stands over an empty y 0.
                        if (x < 3 || x > 13 || z < 3 || z > 13) {
                            layout.place(x, 0, z, lining);
                        }
                    }
                }

                // A hazard stripe at y 1 and a catwalk at y 12, around the vessel.
                for (int i = 2; i <= 14; i++) {
                    // Each i places a block on all four sides of the square from 2 to 14; the
                    // corners get placed twice with the same state.
                    for (int[] c : new int[][]{{i, 2}, {i, 14}, {2, i}, {14, i}}) {
                        layout.place(c[0], 1, c[1], stripe);
                        layout.place(c[0], 12, c[1], walkway);
                    }
                }

                // The lower walls, with a hazard stripe at y 3.
                final var wall = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
                final var post = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
                final var glazing = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
                final var beam = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
                // The ring at y 3 splits the lower walls, so walls fill y 1..2 and 4..8 and the
                // stripe goes between them.
                Buildings.walls(layout, 1, 1, 15, 15, 1, 2, lining);
                Buildings.ring(layout, 1, 1, 15, 15, 3, stripe);
                Buildings.walls(layout, 1, 1, 15, 15, 4, 8, lining);

                // Lights at the middle of each wall.
                final var strobe = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
                for (int[] c : new int[][]{{1, 8}, {15, 8}, {8, 1}, {8, 15}}) {
                    layout.place(c[0], 6, c[1], strobe);
                }

                // ---- the hall ---------------------------------------------------------------------------------
                // The clad upper walls and the deck at y 13.
                Buildings.cladding(layout, 1, 1, 15, 15, 9, 16, 7, 10, 11, wall, post, glazing);
                Buildings.slab(layout, 2, 2, 14, 14, 13, walkway);

                // A hazard ring around the opening in the deck above the vessel.
                Buildings.ring(layout, 5, 5, 11, 11, 13, stripe);
                // The opening clears x,z 6..10 at y 13, inside the ring at 5..11, so the ring
                // stays as a border around the hole above the vessel.
                Buildings.opening(layout, 6, 13, 6, 10, 13, 10);

                // The girder across the hall at y 15, on two columns.
                for (int x = 2; x <= 14; x++) {
                    layout.place(x, 15, 8, beam);
                }
                for (int z : new int[]{2, 14}) {
                    Buildings.column(layout, 8, z, 14, 15, beam);
                }

                // Two lights in the girder.
                for (int x : new int[]{5, 11}) {
                    // These lights replace girder blocks placed at y 15 by the loop above, so the
                    // order matters.
                    layout.place(x, 15, 8, ModIndustrial.BAY_LIGHT.get().defaultBlockState());
                }

                // ---- the shell --------------------------------------------------------------------------------
                // The roof and the entrance.
                Buildings.roof(layout, 1, 1, 15, 15, 17, 7, beam, wall);
                // The entrance clears x 7..9, y 1..3 in the z = 1 wall after the walls are built;
                // placed earlier, it would be filled again.
                Buildings.opening(layout, 7, 1, 1, 9, 3, 1);

                // Pipes out of the steam outlets at y 10 and into the feedwater inlets at y 4.
                final var plumbing = ModTransport.STEEL_PIPE.get().defaultBlockState();
                // The steam pipes run from x 14 to 16 through the outer wall at x 15 to the
                // blueprint edge, since the width is 17 (x 0..16).
                for (int x = 14; x <= 16; x++) {
                    for (int z : new int[]{6, 8, 10}) {
                        layout.place(x, 10, z, plumbing);
                    }
                }
                for (int x = 0; x <= 2; x++) {
                    layout.place(x, 4, 7, plumbing);
                    layout.place(x, 4, 9, plumbing);
                }

                // A ladder facing east from y 2 up to the deck.
                final BlockState rung = Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, Direction.EAST);
                for (int y = 2; y <= 13; y++) {
                    // The cell is cleared first because the ladder lies on the stripe, catwalk and
                    // deck positions at x = 2, which were filled before this loop.
                    layout.clear(2, y, 12);
                    layout.place(2, y, 12, rung);
                }
            }));

    /**
     * Only static members; no instances.
     */
    private BoilingWaterReactor() {
    }

    /**
     * All vessel and core blocks share these properties; a new Properties object is built for each
     * call.
     */
    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .requiresCorrectToolForDrops().strength(5.0f, 12.0f).sound(SoundType.METAL);
    }

    /** Loads the class so that the static registrations run. */
    public static void bootstrap() {
    }
}
