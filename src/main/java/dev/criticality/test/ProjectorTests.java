package dev.criticality.test;

import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.projector.BlueprintProjectorBlockEntity;
import dev.criticality.content.projector.ModProjector;
import dev.criticality.content.tool.ModTools;
import dev.criticality.content.tool.StructureProjectorItem;
import dev.criticality.content.turbine.TurbineBlueprints;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Projection;
import dev.criticality.multiblock.StructureControllerBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Game tests for the Blueprint Projector: the hand-held projector only shows a projection once it has copied a
 * Blueprint, and the placed projector builds the small turbine from a chest beside it.
 */
public final class ProjectorTests {
    private static final BlockPos PROJECTOR = new BlockPos(10, 1, 6);

    private ProjectorTests() {
    }

    /** A hand Projector with an anchor and facing shows nothing until it has copied a Blueprint into its library. */
    public static void handProjectorNeedsBlueprint(GameTestHelper helper) {
        var projector = new ItemStack(ModTools.STRUCTURE_PROJECTOR.get());
        // Anchor and facing, but no Blueprint yet.
        dev.criticality.platform.ItemData.update(projector, data -> {
            // The anchor is stored as an absolute position, since the item has no tie to the
            // test's relative coordinates.
            data.putLong("Anchor", helper.absolutePos(PROJECTOR).asLong());
            data.putInt("Facing", Direction.SOUTH.get2DDataValue());
        });
        helper.assertTrue(StructureProjectorItem.projection(projector) == null,
                "a projector with no Blueprint loaded shows a hologram");
        // Copy the small turbine's Blueprint into its library.
        dev.criticality.platform.ItemData.update(projector, data -> {
            var library = new net.minecraft.nbt.ListTag();
            library.add(net.minecraft.nbt.StringTag.valueOf(TurbineBlueprints.SMALL.id()));
            data.put("Library", library);
        });
        var shown = StructureProjectorItem.projection(projector);
        // Checked by identity, so the lookup by id must give back the same SMALL instance.
        helper.assertTrue(shown != null && shown.blueprint() == TurbineBlueprints.SMALL,
                "a projector that has copied the small turbine's Blueprint does not show it");
        helper.succeed();
    }

    /** The placed projector, given the small turbine's Blueprint, builds it from the chest beside it. */
    public static void projectorBuildsTurbine(GameTestHelper helper) {
        // A Projector facing north, a chest to its west and a creative Power Supply to its east.
        helper.setBlock(PROJECTOR, ModProjector.BLUEPRINT_PROJECTOR.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        helper.setBlock(PROJECTOR.west(), Blocks.CHEST);
        helper.setBlock(PROJECTOR.east(), ModMachines.CREATIVE_POWER_SUPPLY.get());

        var blueprint = TurbineBlueprints.SMALL;
        // Stock the chest with exactly what the Blueprint needs.
        Map<Item, Integer> needed = new LinkedHashMap<>();
        // Tally the items the Blueprint asks for, block by block.
        for (var entry : blueprint.entries()) {
            // Counts one item per Blueprint entry, keyed by the item Projection maps each state
            // to; LinkedHashMap keeps the chest layout in first-seen order.
            needed.merge(Projection.itemFor(entry.state()), 1, Integer::sum);
        }
        if (!(helper.getBlockEntity(PROJECTOR.west()) instanceof ChestBlockEntity chest)) {
            throw new GameTestAssertException("no chest");
        }
        // Slots fill in order with no bound check, so the tally must fit in the chest's slots or
        // setItem is handed an index past the end.
        int slot = 0;
        for (var entry : needed.entrySet()) {
            int left = entry.getValue();
            while (left > 0) {
                // Each stack is capped at the item's own max stack size, so a count above it
                // spills into the next slot; 20 of a 16-stack item fills two slots, 16 and 4.
                int stack = Math.min(left, new ItemStack(entry.getKey()).getMaxStackSize());
                chest.setItem(slot++, new ItemStack(entry.getKey(), stack));
                left -= stack;
            }
        }
        // Hand it the Blueprint item, then issue command 7 with no player behind it.
        BlueprintProjectorBlockEntity projector = projector(helper);
        // Gate: a Projector with no Blueprint set on it shows nothing.
        helper.assertTrue(projector.projection() == null, "a projector with no Blueprint set on it shows something");
        projector.setDrawing(new ItemStack(dev.criticality.content.projector.ModBlueprints.item(blueprint.id())));
        // The null player is the point of this step: the command must work with no one issuing it.
        projector.command(null, 7, 0);
        Projection projection = projector.projection();
        // The projector faces north, so a south-running projection extends away from its front
        // face.
        helper.assertTrue(projection != null && projection.facing() == Direction.SOUTH,
                "the projection should run south, away from the projector's face");
        // The Blueprint's controller offset is turned into a world position with the same origin
        // and facing the projection uses, so the formed check looks at the right block.
        BlockPos controller = Blueprint.toWorld(blueprint.controller(), projection.origin(), projection.facing());

        // Passes once the turbine has formed, every projected block is in place and the chest is empty.
        helper.succeedWhen(() -> {
            // Name the first block standing in the way of the projection, for the failure message.
            String inTheWay = "";
            // Only the first WRONG block is reported; the loop breaks so the failure message names
            // a single culprit.
            for (var entry : projection.blocks().entrySet()) {
                BlockState there = helper.getLevel().getBlockState(entry.getKey());
                if (Projection.status(there, entry.getValue()) == Projection.Status.WRONG) {
                    inTheWay = "; " + there + " is in the way of " + entry.getValue()
                            + " at " + helper.relativePos(entry.getKey());
                    break;
                }
            }
            // succeedWhen reruns this check each tick until it passes or the test times out, so a
            // failed assertion here only means not yet.
            helper.assertTrue(helper.getLevel().getBlockEntity(controller) instanceof StructureControllerBlockEntity t
                            && t.isFormed(),
                    "the turbine has not formed; the projector is " + projector.status() + " with "
                            + projector.done() + " of " + projector.total() + " in place" + inTheWay);
            // Every projected block in place; the chest empty.
            for (var entry : projection.blocks().entrySet()) {
                // Only the block type is compared, not the full state, so a placed block whose
                // properties differ still counts as in place.
                helper.assertTrue(helper.getLevel().getBlockState(entry.getKey()).is(entry.getValue().getBlock()),
                        "nothing right at " + entry.getKey());
            }
            // An empty chest shows the projector took exactly the tallied items, no more and no
            // fewer.
            helper.assertTrue(chest.isEmpty(), "the chest still holds blocks the turbine needed");
        });
    }

    private static BlueprintProjectorBlockEntity projector(GameTestHelper helper) {
        // Throwing rather than returning null makes a missing or wrong block entity fail the test
        // at once.
        if (!(helper.getBlockEntity(PROJECTOR) instanceof BlueprintProjectorBlockEntity projector)) {
            throw new GameTestAssertException("no projector");
        }
        return projector;
    }
}
