/*
 * Checks multiblock formation for any blueprint: blueprintForms builds it one block in from the
 * test origin facing south and succeeds once the controller reports it formed. customShellForms
 * builds it, forces checks with formNow, rewrites the casing shell with mixed blocks and then
 * asserts which changes are accepted or refused. Both find the controller at the blueprint's
 * controller offset from the build origin. key and message turn a StructureError, null included,
 * into a translation key or a readable string for the assertions and failure texts.
 */
package dev.criticality.test;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.StructureControllerBlockEntity;
import dev.criticality.multiblock.StructureError;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.Blocks;

/** Multiblock formation, checked on built blueprints. */
public final class StructureTests {
    private StructureTests() {
    }

    /**
     * A blueprint without a controller fails before anything is built; succeedWhen retries its
     * check each tick until formation is seen or the test times out.
     */
    public static void blueprintForms(GameTestHelper helper, Blueprint blueprint) {
        var relative = new BlockPos(1, 1, 1);
        var controller = blueprint.controller();
        if (controller == null) {
            throw new GameTestAssertException(blueprint.id() + " has no controller");
        }
        blueprint.build(helper.getLevel(), helper.absolutePos(relative), Direction.SOUTH);
        var controllerPos = relative.offset(controller);
        helper.succeedWhen(() -> {
            var entity = helper.getBlockEntity(controllerPos);
            if (!(entity instanceof StructureControllerBlockEntity formed) || !formed.isFormed()) {
                helper.fail("the " + blueprint.id() + " blueprint did not form");
            }
        });
    }

    /** A shell of mixed wall blocks forms; a plank or a gap in it is refused. */
    public static void customShellForms(GameTestHelper helper, Blueprint blueprint) {
        var relative = new BlockPos(1, 1, 1);
        blueprint.build(helper.getLevel(), helper.absolutePos(relative), Direction.SOUTH);
        var controllerPos = relative.offset(blueprint.controller());
        // The controller must exist straight after build, since formNow is called on it at once.
        if (!(helper.getBlockEntity(controllerPos) instanceof StructureControllerBlockEntity controller)) {
            throw new GameTestAssertException("no controller");
        }
        // formNow runs the formation check immediately and returns whether it succeeded, with the
        // reason left in formError.
        if (!controller.formNow()) {
            helper.fail("the blueprint does not form as drawn: " + controller.formError());
        }
        var bounds = controller.formedBounds();
        var level = helper.getLevel();
        // The block at the bounds' minimum corner is taken as the casing, and it must be in the
        // mod's namespace.
        var shell = level.getBlockState(bounds.min()).getBlock();
        var shellId = BuiltInRegistries.BLOCK.getKey(shell);
        if (!shellId.getNamespace().equals("criticality")) {
            helper.fail("the corner is not the reactor's casing but " + shell);
        }

        // Swap the casing for stone brick edges and faces of deepslate with some glass.
        BlockPos gap = null;
        int walls = 0;
        int step = 0;
        // Only shell positions still holding that casing are swapped. Edges become stone bricks;
        // on faces, step counts only face blocks (the ternary skips step++ on edges), so face
        // blocks 0, 5, 10 become glass and the rest polished deepslate.
        for (var pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
            if (!bounds.isShell(pos) || !level.getBlockState(pos).is(shell)) continue;
            var next = bounds.isEdge(pos)
                    ? Blocks.STONE_BRICKS.defaultBlockState()
                    : step++ % 5 == 0
                            ? Blocks.GLASS.defaultBlockState()
                            : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            // Flag 3 sends a neighbour update and syncs the change to clients.
            level.setBlock(pos, next, 3);
            // The first face block is glass, so gap lands on the second face block; immutable()
            // copies it, because betweenClosed reuses a single mutable position.
            if (gap == null && !bounds.isEdge(pos) && next.is(Blocks.POLISHED_DEEPSLATE)) gap = pos.immutable();
            walls++;
        }
        // Fewer than 21 swaps, or no face position recorded, means the shell was not rewritten
        // enough for the checks below to mean anything.
        if (walls <= 20 || gap == null) {
            helper.fail("only " + walls + " casing blocks were swapped");
        }
        if (!controller.formNow()) {
            helper.fail("walls of stone, deepslate and glass were refused: "
                    + message(controller.formError()));
        }
        // A plank in the wall is refused.
        level.setBlock(gap, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // The refusal must carry a translation key ending in .wall, meaning a wrong block in the
        // wall, not some other fault.
        if (controller.formNow() || !key(controller.formError()).endsWith(".wall")) {
            helper.fail("a plank in the wall should be refused, not " + message(controller.formError()));
        }

        // A gap in the wall is found.
        level.setBlock(gap, Blocks.AIR.defaultBlockState(), 3);
        // Air at the same spot must be reported under a key ending in .open instead.
        if (controller.formNow() || !key(controller.formError()).endsWith(".open")) {
            helper.fail("a gap in the wall should be found, not " + message(controller.formError()));
        }
        // An iron block at the gap must let the structure form again.
        level.setBlock(gap, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        if (!controller.formNow()) {
            helper.fail("an iron block should close the gap: " + message(controller.formError()));
        }
        helper.succeed();
    }

    /**
     * Gives the translation key of the error's message, or an empty string when there is no error
     * or the message is not translatable, so the endsWith checks above fail in those cases.
     */
    private static String key(StructureError error) {
        return error != null && error.message().getContents() instanceof TranslatableContents tr
                ? tr.getKey() : "";
    }

    /**
     * A null error prints as nothing; otherwise the message text is followed by the position it
     * names.
     */
    private static String message(StructureError error) {
        return error == null ? "nothing" : error.message().getString() + " at " + error.pos();
    }
}
