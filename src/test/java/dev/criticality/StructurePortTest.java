package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A player's hand on a built PWR's fluid and access ports, through the server's use of a block. */
class StructurePortTest {
    private static final BlockPos ANCHOR = new BlockPos(1400, 64, 0);

    /**
     * Maps the first blueprint entry of this block to the world for a PWR anchored at ANCHOR
     * facing north; it must match the build command below.
     */
    private static BlockPos part(Block block) {
        Blueprint pwr = Blueprints.byId("pwr");
        BlockPos origin = pwr.origin(ANCHOR, Direction.NORTH);
        for (Blueprint.Entry entry : pwr.entries()) {
            if (entry.state().is(block)) return Blueprint.toWorld(entry.pos(), origin, Direction.NORTH);
        }
        throw new AssertionError("no " + block + " in the PWR");
    }

    /** The player right-clicks the block with the main hand; returns the line it was shown, if any. */
    private static String use(ServerPlayer player, BlockPos pos) {
        List<Component> messages = player.messages();
        int before = messages.size();
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // "(nothing)" stands for no new line, so an assertion shows the absence as text.
        return messages.size() > before ? messages.get(messages.size() - 1).getString() : "(nothing)";
    }

    @Test
    void handOnThePortsCyclesLoadsAndUnloadsUntilTheReactorRuns() {
        MinecraftServer server = Launcher.boot(false);
        ServerLevel level = server.overworld();
        // A result of 1 means the build succeeded.
        assertEquals(1, CommandJobsTest.type("/criticality build pwr 1400 64 0 north fuelled").result());
        BlockPos fluidPort = part(ModStructures.FLUID_PORT.get());
        BlockPos accessPort = part(ModStructures.ACCESS_PORT.get());
        // The player is never placed in the player list; the block use is driven on it directly.
        ServerPlayer player = new ServerPlayer(server, level, "Operator");

        // Sneaking with an empty hand: the fluid port steps to its first output channel, the access
        // port gives up an element; standing with an element in hand loads it.
        player.setShiftKeyDown(true);
        assertEquals("Port mode: output (Steam)", use(player, fluidPort));
        assertTrue(level.getBlockState(fluidPort).getValue(StructurePortBlock.OUTPUT));
        assertEquals("Port mode: input", use(player, fluidPort)); // a PWR has one channel, so back to input
        assertEquals("Took out fuel at 0% burnup", use(player, accessPort));
        ItemStack fresh = player.getMainHandItem();
        FuelElementItem element = (FuelElementItem) fresh.getItem();
        // The same element with its quality kept and burnup set to 0.5, which the port later
        // reports as 50%.
        player.setItemInHand(InteractionHand.MAIN_HAND, element.create(FuelElementItem.quality(fresh), 0.5));
        player.setShiftKeyDown(false);
        // The element taken out left one channel empty; loading it back fills all 36.
        assertEquals("Loaded: 36 of 36 channels", use(player, accessPort));
        assertTrue(player.getMainHandItem().isEmpty());
        player.setShiftKeyDown(true);
        assertEquals("Took out fuel at 50% burnup", use(player, accessPort)); // the most burnt comes out first

        // Rods raised, the reactor runs: a PWR does not refuel at power, so the port refuses both ways.
        Blueprint pwr = Blueprints.byId("pwr");
        BlockPos controller = Blueprint.toWorld(pwr.controller(), pwr.origin(ANCHOR, Direction.NORTH), Direction.NORTH);
        ((ReactorControllerBlockEntity) level.getBlockEntity(controller))
                .command(ReactorControllerBlockEntity.COMMAND_ALL_RODS, 0, 0.5);
        // 20 ticks, one second, with the rods raised before the port is tried again.
        for (int i = 0; i < 20; i++) server.tickServer();
        player.setShiftKeyDown(false);
        assertEquals("Insert the rods and shut down first", use(player, accessPort));
        // The refused element stays in the hand.
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        assertEquals("Insert the rods and shut down first", use(player, accessPort));
        assertTrue(player.getMainHandItem().isEmpty());
    }
}
