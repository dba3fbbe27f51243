/*
 * Checks the inspection readout and the static blueprint layouts through game tests. The reading
 * tests place blocks or build a full blueprint with CriticalityCommand, then call
 * Inspector.inspect at chosen positions. They search the returned lines by label or value with the
 * line helper and print the whole readout with describe on failure. The two layout tests never
 * touch the world: they walk every blueprint's entries in blueprint coordinates and fail with the
 * offenders. Blueprint builds are anchored so the structure's lowest corner lands at (1, 1, 1)
 * inside the test area.
 */
package dev.criticality.test;

import dev.criticality.command.CriticalityCommand;
import dev.criticality.content.industrial.IndustrialPillarBlock;
import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.reactor.GraphitePile;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.reactor.ControlRodBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tests for what the diagnostic goggles read off machines and multiblocks,
 * and checks on how the blueprints lay out their runs and controllers.
 */
public final class InspectionTests {
    private InspectionTests() {
    }

    /**
     * A water intake feeds a pipe into a tank: the pipe has to read a non-zero
     * water flow and the tank has to read its water.
     */
    public static void gogglesReadAPipeAndATank(GameTestHelper helper) {
        // Surrounds the intake with water on three sides, then stacks the pipe directly above it
        // and the tank above the pipe.
        BlockPos source = new BlockPos(1, 1, 1);
        helper.setBlock(source.north(), Blocks.WATER);
        helper.setBlock(source.south(), Blocks.WATER);
        helper.setBlock(source.west(), Blocks.WATER);
        helper.setBlock(source, ModMachines.WATER_INTAKE.get());
        BlockPos pipe = source.above();
        helper.setBlock(pipe, ModTransport.STEEL_PIPE.get());
        BlockPos tank = pipe.above();
        helper.setBlock(tank, ModMachines.FLUID_TANK.get());

        // Succeeds once water is flowing through the pipe into the tank.
        helper.succeedWhen(() -> {
            // Both readings are taken again on every retry, so the checks follow the network as
            // the water arrives.
            Inspection pipeReading = Inspector.inspect(helper.getLevel(), helper.absolutePos(pipe));
            Inspection.Line flow = line(pipeReading, "#minecraft:water");
            // The flow line's first argument is a reading that begins with a number and a space.
            // Only text starting with "0 " counts as no flow, so "0.5 ..." still passes.
            helper.assertTrue(flow != null && !flow.args()[0].startsWith("0 "),
                    "the pipe reads no flow: " + describe(pipeReading));

            Inspection tankReading = Inspector.inspect(helper.getLevel(), helper.absolutePos(tank));
            helper.assertTrue(line(tankReading, "#minecraft:water") != null,
                    "the tank does not read its water: " + describe(tankReading));
        });
    }

    /**
     * The controller reports the machine's state and power, the fuel channel
     * and rod report their own readings, and a wall names the structure it is
     * part of.
     */
    public static void gogglesReadAReactor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Blueprint blueprint = PressurizedWaterReactor.BLUEPRINT;
        Direction front = Direction.SOUTH;
        // Asks for the bounds the blueprint would occupy with its origin placed from
        // BlockPos.ZERO, so volume.min is the structure's lowest corner relative to a zero anchor.
        Bounds volume = CriticalityCommand.site(blueprint, blueprint.origin(BlockPos.ZERO, front), front);
        // Shifts the anchor so that corner lands at (1, 1, 1). For example, a volume.min of (-3,
        // 0, -2) gives an anchor of (4, 1, 3) before absolutePos.
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1).subtract(volume.min()));
        CriticalityCommand.Outcome built = CriticalityCommand.build(level, blueprint, anchor, front, true);
        helper.assertTrue(built.built(), "the PWR was not built");

        // Converts blueprint positions to world ones with the same origin and facing used for the
        // build, so they land on the placed blocks.
        BlockPos origin = blueprint.origin(anchor, front);
        BlockPos controller = Blueprint.toWorld(blueprint.controller(), origin, front);
        BlockPos channel = null;
        BlockPos rod = null;
        // Keeps the first fuel channel and the first control rod in entry order; later matches are
        // ignored.
        for (Blueprint.Entry entry : blueprint.entries()) {
            if (channel == null && entry.state().is(PressurizedWaterReactor.FUEL_CHANNEL.get())) {
                channel = Blueprint.toWorld(entry.pos(), origin, front);
            }
            if (rod == null && entry.state().getBlock() instanceof ControlRodBlock) {
                rod = Blueprint.toWorld(entry.pos(), origin, front);
            }
        }
        helper.assertTrue(channel != null && rod != null, "the blueprint has no fuel channel or no rod");
        // Climb the rod column to the first block above it.
        BlockPos roof = rod;
        // Stops at the first block above the rod that is not a rod. The check below expects that
        // block to name the structure it belongs to.
        while (level.getBlockState(roof).getBlock() instanceof ControlRodBlock) {
            roof = roof.above();
        }
        // Fresh locals are needed because channel, rod and roof are reassigned above, so the
        // lambda cannot capture them.
        BlockPos wall = roof;
        BlockPos fuel = channel;
        BlockPos bank = rod;

        helper.runAfterDelay(5L, () -> {
            Inspection panel = Inspector.inspect(level, controller);
            // Each check only tests that a line with the given label exists, not what it reads.
            helper.assertTrue(line(panel, "state") != null && line(panel, "power") != null,
                    "the controller reads no state or power: " + describe(panel));

            Inspection column = Inspector.inspect(level, fuel);
            helper.assertTrue(line(column, "channel") != null && line(column, "burnup") != null,
                    "the fuel channel reads nothing of its own: " + describe(column));

            Inspection control = Inspector.inspect(level, bank);
            helper.assertTrue(line(control, "rod") != null, "the rod reads no bank: " + describe(control));

            Inspection casing = Inspector.inspect(level, wall);
            helper.assertTrue(line(casing, "part_of") != null,
                    "a wall does not say whose it is: " + describe(casing));
            helper.succeed();
        });
    }

    /** The pile reads from its controller and from its stack. */
    public static void gogglesReadThePile(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Blueprint blueprint = GraphitePile.BLUEPRINT;
        Direction front = Direction.SOUTH;
        // Uses the same anchoring as the reactor test, putting the pile's lowest corner at (1, 1,
        // 1).
        Bounds volume = CriticalityCommand.site(blueprint, blueprint.origin(BlockPos.ZERO, front), front);
        BlockPos anchor = helper.absolutePos(new BlockPos(1, 1, 1).subtract(volume.min()));
        helper.assertTrue(CriticalityCommand.build(level, blueprint, anchor, front, true).built(), "not built");

        BlockPos controller = Blueprint.toWorld(blueprint.controller(),
                blueprint.origin(anchor, front), front);
        // The stack is one block up and one east of the controller.
        helper.runAfterDelay(5L, () -> {
            Inspection panel = Inspector.inspect(level, controller);
            helper.assertTrue(line(panel, "state") != null, "the pile's panel reads: " + describe(panel));
            Inspection stack = Inspector.inspect(level, controller.above().east());
            helper.assertTrue(line(stack, "part_of") != null,
                    "the pile's stack reads: " + describe(stack));
            helper.succeed();
        });
    }

    /**
     * No pillar block lying on its side has the same block directly above it,
     * and at least one blueprint lays a pillar on its side.
     */
    public static void blueprintsLayRunsAlongTheirLength(GameTestHelper helper) {
        // Counts sideways pillar entries across every blueprint, so the final check fails if no
        // blueprint has one.
        int lying = 0;
        for (Blueprint blueprint : Blueprints.all()) {
            for (Blueprint.Entry entry : blueprint.entries()) {
                // Skips anything that is not an industrial pillar, and pillars whose axis is Y.
                if (!(entry.state().getBlock() instanceof IndustrialPillarBlock)
                        || entry.state().getValue(IndustrialPillarBlock.AXIS) == Direction.Axis.Y) {
                    continue;
                }
                lying++;
                BlockPos above = entry.pos().above();
                // Scans the whole entry list for the same block one step up in blueprint
                // coordinates. The check is per blueprint and ignores blocks outside it.
                helper.assertTrue(blueprint.entries().stream()
                                .noneMatch(other -> other.pos().equals(above)
                                        && other.state().getBlock() == entry.state().getBlock()),
                        blueprint.id() + " lays a run on its side under one standing on it at " + entry.pos());
            }
        }
        helper.assertTrue(lying > 0, "no blueprint has a duct, forging or pillar lying along a run");
        helper.succeed();
    }

    /** No controller in a blueprint faces into a solid block. */
    public static void everyControllerFacesOutward(GameTestHelper helper) {
        // Collects every offender instead of failing on the first, so a single run names all the
        // walled controllers.
        StringBuilder walled = new StringBuilder();
        for (Blueprint blueprint : Blueprints.all()) {
            // Indexes entries by position so the block in front of a controller is one lookup. For
            // a duplicate position, the later entry wins.
            Map<BlockPos, BlockState> blocks = new HashMap<>();
            for (Blueprint.Entry entry : blueprint.entries()) {
                blocks.put(entry.pos(), entry.state());
            }
            for (Blueprint.Entry entry : blueprint.entries()) {
                // Only controllers that carry a FACING property are checked.
                if (!(entry.state().getBlock() instanceof StructureControllerBlock)
                        || !entry.state().hasProperty(MachineBlock.FACING)) {
                    continue;
                }
                Direction facing = entry.state().getValue(MachineBlock.FACING);
                BlockState front = blocks.get(entry.pos().relative(facing));
                // A null front lies outside the blueprint and passes. Inside it, the block in
                // front must not occlude.
                if (front != null && front.canOcclude()) {
                    walled.append(blueprint.id()).append(" (faces ").append(facing.getName())
                            .append(" into ").append(front.getBlock().getDescriptionId()).append(") ");
                }
            }
        }
        helper.assertTrue(walled.isEmpty(), "controllers facing into a wall: " + walled);
        helper.succeed();
    }

    /**
     * Returns the first line whose label equals the text or whose non-null value does. && binds
     * tighter than ||, so the null check guards only the value comparison; null means no line
     * matched.
     */
    private static Inspection.Line line(Inspection inspection, String label) {
        for (Inspection.Line line : inspection.lines()) {
            if (line.label().equals(label) || line.value() != null && line.value().equals(label)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Flattens a readout for failure messages as label=value followed directly by the comma-joined
     * args, with lines separated by "; ". A null value prints as empty.
     */
    private static String describe(Inspection inspection) {
        return inspection.lines().stream()
                .map(line -> line.label() + "=" + (line.value() == null ? "" : line.value())
                        + String.join(",", line.args()))
                .collect(Collectors.joining("; "));
    }
}
