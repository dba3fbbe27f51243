/*
 * Defines the TRIGA pool reactor as fixed static data: a physics design, the registered blocks for
 * the pool liner, grating, console, fuel and control rods, a catalogue entry tying them into a
 * reactor type, the console's block entity type, and a 13×7×13 blueprint. The blocks must exist
 * before TYPE and CONTROLLER_TYPE refer to them, and the blueprint lambda only reads them through
 * get(). The pool loop lines the basin and fills it with water. The core pass then puts
 * waterlogged fuel, rods and graphite into that water, and the console, walkway, ladder and light
 * are placed last.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructureGlassBlock;
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.PoolSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.WaterloggedReactorBlock;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

/**
 * The TRIGA pool reactor: an open water pool holding fuel, control rods and a graphite
 * reflector, with a dedicated pulse rod bank.
 */
public final class TrigaReactor {

    /** Reactor physics for the pulsed pool core. */
    public static final ReactorDesign DESIGN = ReactorDesign.builder("triga")
            .loop(LoopKind.POOL)
            .coolant(Coolant.WATER)
            .generationTime(4e-5)
            .neutronSource(1e-7)
            .fuelReactivity(0.080)
            .burnupReactivityLoss(0.030)
            .leakageWorth(0.300)
            .rodWorth(0.100)
            .rodDriveSpeed(0.025)
            .rodScramSpeed(1.0)
            .dopplerCoefficient(-0.00012)
            .moderatorCoefficient(-0.00001)
            .coolantCoefficient(-0.00010)
            .voidCoefficient(-0.200)
            .referenceTemperatures(300, 300, 300)
            .xenon(0.012, 3.8)
            .samarium(0.004, 0.33)
            .boronWorthPerPpm(0.0)
            .shape(2.0, 0.7, 1.0)
            .powerPerFuelBlock(20_000.0)
            .fuelThermal(15.0, 150.0)
            .coolantFlow(10.0, 2.0)
            .naturalCirculation(1.0)
            .pressures(150_000.0, 300_000.0, 1_000_000.0)
            .nominalInletTemperature(Units.fromCelsius(30.0))
            .limits(1423.0, 1223.0, 3.0)
            .fuelLifetime(72_000.0)
            .build();

    /** Rod bank that fires the pulse. */
    public static final int TRANSIENT_BANK = 3;

    /**
     * Serves as both the reactor casing in TYPE and the liner of the pool in BLUEPRINT.
     */
    public static final RegEntry<StructureBlock> POOL_LINER = ModReactors.block("pool_liner",
        () -> new StructureBlock(tiles()));

    /**
     * The grating covers the top of the pool, so it neither blocks view nor suffocates and doesn't
     * conduct redstone. Each tiles() call builds fresh properties, so these extra settings don't
     * reach POOL_LINER.
     */
    public static final RegEntry<StructureGlassBlock> POOL_GRATING = ModReactors.block("pool_grating",
        () -> new StructureGlassBlock(tiles().noOcclusion()
            .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
            .isRedstoneConductor((s, l, p) -> false).sound(SoundType.METAL)));

    /**
     * The block entity type is fetched inside a supplier because CONTROLLER_TYPE is declared
     * further down and its own registration refers back to CONSOLE.
     */
    public static final RegEntry<StructureControllerBlock> CONSOLE = ModReactors.block("triga_console",
        () -> new StructureControllerBlock(steel(), () -> TrigaReactor.CONTROLLER_TYPE.get()));

    /**
     * Block.box works in sixteenths of a block, so this is a full-height column 6×6 pixels wide,
     * centred in the cell. The control rod uses the same shape.
     */
    public static final RegEntry<WaterloggedReactorBlock> FUEL = ModReactors.block("triga_fuel",
        () -> (WaterloggedReactorBlock) new WaterloggedReactorBlock(steel().noOcclusion(),
            "block.criticality.triga_fuel.tooltip")
                .shape(Block.box(5.0, 0.0, 5.0, 11.0, 16.0, 11.0)));

    public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("triga_control_rod",
        () -> (ControlRodBlock) new ControlRodBlock(steel().noOcclusion(),
            "block.criticality.triga_control_rod.tooltip")
                .shape(Block.box(5.0, 0.0, 5.0, 11.0, 16.0, 11.0)));

    /** The complete TRIGA catalogue entry. */
    public static final ReactorType TYPE = ReactorType.builder("triga", DESIGN)
            .cooling(ReactorType.Cooling.POOL, null)
            .size(7, 5, 15, 12)
            .casing(POOL_LINER)
            .controller(CONSOLE)
            .face(POOL_GRATING)
            .column(FUEL, ColumnKind.FUEL)
            .column(CONTROL_ROD, ColumnKind.ROD)
            .column(() -> Blocks.WATER, ColumnKind.CHANNEL)
            .column(() -> ModMaterials.storageBlock(Material.GRAPHITE), ColumnKind.REFLECTOR)
            .air(null)
            .blockFuel()
            .pulse(TRANSIENT_BANK)
            .build();

    /**
     * The factory calls CONTROLLER_TYPE.get() only when a block entity is created, which is after
     * this field has been assigned. Each console gets its own new PoolSink.
     */
    public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
        ModBlockEntities.register("triga_console",
            (pos, state) -> new ReactorControllerBlockEntity(TrigaReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
                new PoolSink()),
            CONSOLE);

    /** Layout of the water-filled pool, its core and the surrounding hall. */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("triga", 13, 7, 13, layout -> {
        BlockState pool = POOL_LINER.get().defaultBlockState();
        BlockState grating = POOL_GRATING.get().defaultBlockState();
        BlockState slab = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        BlockState floor = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        BlockState walkway = ModIndustrial.CATWALK.get().defaultBlockState();
        BlockState girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();

        Buildings.box(layout, 0, 0, 0, 12, 4, 12, slab);
        Buildings.slab(layout, 0, 0, 12, 12, 5, walkway);
        Buildings.ring(layout, 0, 0, 12, 12, 5, slab);

        for (int x = 2; x <= 10; x++) {
            for (int y = 0; y <= 5; y++) {
                for (int z = 2; z <= 10; z++) {
                    // The sum counts how many outer faces of the 9×7×9 basin a cell lies on. For
                    // example, (5,3,5) scores 0 and becomes water, while (5,5,5) scores 1 on the
                    // top face and (2,5,5) scores 2 on a top edge.
                    int boundary = (x == 2 || x == 10 ? 1 : 0) + (y == 0 || y == 5 ? 1 : 0)
                            + (z == 2 || z == 10 ? 1 : 0);
                    if (boundary == 0) {
                        layout.place(x, y, z, Blocks.WATER.defaultBlockState());
                    } else {
                        // Only the inner 7×7 of the top face (x and z from 3 to 9) gets grating.
                        // The top edges and corners, the walls and the floor all get liner.
                        layout.place(x, y, z, boundary == 1 && y == 5 ? grating : pool);
                    }
                }
            }
        }

        // The fuel and rods are waterlogged because they sit inside the water volume the pool loop
        // just placed.
        BlockState fuel = FUEL.get().defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        BlockState rod = CONTROL_ROD.get().defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        BlockState moderator = ModMaterials.storageBlock(Material.GRAPHITE).defaultBlockState();
        // Rod positions within the core as {x, z, bank}.
        int[][] rods = {{2, 2, 0}, {4, 2, 0}, {2, 4, 0}, {4, 4, 1}, {3, 3, 3}};

        for (int level = 1; level <= 4; level++) {
            for (int x = 1; x <= 5; x++) {
                for (int z = 1; z <= 5; z++) {
                    // The +3 offset maps core coordinates 1..5 onto world 4..8. That keeps a
                    // one-block band of water at 3 and 9 inside the liner at 2 and 10.
                    layout.place(x + 3, level, z + 3, fuel);
                }
            }
            // Rods are placed after the fuel on each level, so they take over those five cells.
            // The centre rod {3,3,3} is in bank 3, the same value as TRANSIENT_BANK, which TYPE
            // passes to pulse().
            for (int[] position : rods) {
                layout.place(position[0] + 3, level, position[1] + 3,
                        rod.setValue(ControlRodBlock.BANK, position[2]));
            }
            // Graphite goes at the middle of each side of the core, at world x or z of 3 or 9,
            // inside the water band between the fuel and the liner.
            for (int[] position : new int[][] {{0, 3}, {6, 3}, {3, 0}, {3, 6}}) {
                layout.place(position[0] + 3, level, position[1] + 3, moderator);
            }
        }

        // The console replaces one liner block in the z = 2 wall of the pool, halfway along it at
        // x = 6.
        layout.place(6, 2, 2, CONSOLE.get().defaultBlockState());
        Buildings.ring(layout, 1, 1, 11, 11, 5, floor);
        Buildings.ring(layout, 0, 0, 12, 12, 6, girder);
        Buildings.opening(layout, 6, 6, 0, 6, 6, 0);

        // The ladder stands just outside that wall at z = 1, rising from y = 2 to 5 beside the
        // console column.
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
        for (int y = 2; y <= 5; y++) {
            layout.place(6, y, 1, ladder);
        }
        layout.place(5, 3, 1, ModIndustrial.BAY_LIGHT.get().defaultBlockState());
    }));

    private TrigaReactor() {
    }

    private static BlockBehaviour.Properties tiles() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).requiresCorrectToolForDrops()
                .strength(3.0F, 8.0F).sound(SoundType.STONE);
    }

    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops()
                .strength(3.5F, 6.0F).sound(SoundType.METAL);
    }

    /**
     * Calling this forces the class to load, and loading runs every static initializer above,
     * which registers the blocks, the block entity type and the blueprint.
     */
    public static void bootstrap() {
    }
}
