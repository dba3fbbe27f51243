package dev.criticality.test;

import dev.criticality.command.CriticalityCommand;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureControllerBlockEntity;
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.LeadPoolSink;
import dev.criticality.reactor.MoltenSaltSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.transfer.FluidTank;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tests that build machines through {@link CriticalityCommand}, the same logic the command runs.
 */
public final class CommandTests {

    /** Rotate through every facing, so each blueprint is not only ever built one way round. */
    private static final Direction[] FACINGS =
            {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    private CommandTests() {}

    /**
     * Every blueprint in {@link Blueprints} must <em>build</em>, and on build come up <em>ready</em>:
     * not merely formed, but with everything a player would have had to remember already inside it.
     *
     * <p>Adding a blueprint to the registry adds it here.
     */
    public static void everyBlueprintBuildsReady(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        List<Blueprint> all = Blueprints.all();
        for (int i = 0; i < all.size(); i++) {
            Blueprint blueprint = all.get(i);
            // Blueprint i is built facing i mod 4, so the facings cycle through the registry.
            Direction facing = FACINGS[i % FACINGS.length];

            // Place the anchor so the built site's lowest corner lands at CORNER.
            Bounds relative = CriticalityCommand.site(blueprint, blueprint.origin(BlockPos.ZERO, facing), facing);
            // The site bounds are worked out against a zero anchor first; subtracting their
            // minimum shifts the real anchor so the lowest corner lands at CORNER whatever the
            // facing.
            BlockPos anchor = helper.absolutePos(CORNER.subtract(relative.min()));

            CriticalityCommand.Outcome outcome =
                    CriticalityCommand.build(level, blueprint, anchor, facing, true);
            String what = blueprint.id() + " facing " + facing.getName();
            helper.assertTrue(outcome.built(), what + " was not built: " + text(outcome.lines()));

            BlockPos controllerPos = Blueprint.toWorld(blueprint.controller(), blueprint.origin(anchor, facing), facing);
            BlockEntity be = level.getBlockEntity(controllerPos);
            helper.assertTrue(be instanceof StructureControllerBlockEntity controller && controller.isFormed(),
                    what + " did not form: " + text(outcome.lines()));

            // Only reactor controllers have cores, rods and loops to check; other structures need
            // only form.
            if (be instanceof ReactorControllerBlockEntity reactor) {
                checkReady(helper, what, reactor);
            }
        }

        helper.succeed();
    }

    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    /** Ready to run: full rods, full sodium, full lead, full water. */
    private static void checkReady(GameTestHelper helper, String what, ReactorControllerBlockEntity reactor) {
        ReactorCore core = reactor.core();
        helper.assertTrue(core != null, what + " has no core");
        ReactorType type = reactor.reactorType();

        // All rod banks fully inserted.
        for (int bank = 0; bank < core.bankCount(); bank++) {
            helper.assertTrue(core.bank(bank).insertion() > 0.999,
                    what + ": bank " + bank + " is not all the way in");
        }

        // And fuelled: salt up to the brim.
        if (type.circulatingFuel) {
            MoltenSaltSink salt = (MoltenSaltSink) reactor.sink();
            helper.assertTrue(salt.totalSalt() >= salt.loopCapacity(), what + ": only "
                    + salt.totalSalt() + " mB of salt for a loop of " + salt.loopCapacity());
        } else if (type.pebbleBed) {
            // A ready pebble bed is expected to hold exactly 32 charges.
            helper.assertTrue(reactor.pebblesInHopper() == 32,
                    what + ": " + reactor.pebblesInHopper() + " charges in the hopper");
        } else if (type.fuelElement() != null) {
            helper.assertTrue(reactor.loadedElements() == core.zoneCount(),
                    what + ": " + reactor.loadedElements() + " of " + core.zoneCount() + " columns loaded");
        }

        // And it can move its own heat: its loops start full.
        if (reactor.sink() instanceof FastBreederSink breeder) {
            full(helper, what + " sodium pool", breeder.steam().primary());
            full(helper, what + " feedwater", breeder.steam().feedwater());
            // The blanket is full too.
            helper.assertTrue(breeder.assemblyPieces() > 0 && breeder.assemblyRoom() == 0,
                    what + ": the blanket holds " + breeder.assemblyPieces()
                            + " assemblies with room for " + breeder.assemblyRoom());
        } else if (reactor.sink() instanceof LeadPoolSink lead) {
            full(helper, what + " lead pool", lead.steam().primary());
            full(helper, what + " feedwater", lead.steam().feedwater());
            helper.assertTrue(!lead.frozen(), what + ": the lead pool went in frozen");
        } else if (reactor.sink() instanceof SteamGeneratorSink plant) {
            full(helper, what + " primary loop", plant.primary());
            full(helper, what + " feedwater", plant.feedwater());
        } else if (reactor.sink() instanceof MoltenSaltSink salt) {
            full(helper, what + " feedwater", salt.steam().feedwater());
        }
    }

    private static void full(GameTestHelper helper, String what, FluidTank tank) {
        // A zero-capacity tank fails too, so a loop that never sized its tank does not pass as
        // full.
        helper.assertTrue(tank.capacity() > 0 && tank.amount() == tank.capacity(),
                what + " holds " + tank.amount() + " of " + tank.capacity() + " mB");
    }

    private static String text(List<Component> lines) {
        StringBuilder out = new StringBuilder();
        for (Component line : lines) {
            out.append(line.getString()).append(' ');
        }
        return out.toString().trim();
    }
}
