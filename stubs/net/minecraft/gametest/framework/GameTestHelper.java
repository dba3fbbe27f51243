// Stand-in for Minecraft's GameTestHelper (the host is not available here): what a test sees: its level,
// positions relative to its origin, blocks, assertions, delayed tasks and sequences.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private record Delayed(long tick, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    /** Made by the stand-in's test runner: the level and where the template's (0,0,0) lies. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        return (T) level.getBlockEntity(absolutePos(relative));
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    /** Succeeds on the first tick the check runs without throwing. */
    public void succeedWhen(Runnable check) {
        startSequence().thenWaitUntil(check).thenSucceed();
    }

    public void runAfterDelay(long ticks, Runnable task) {
        delayed.add(new Delayed(tick + ticks, task));
    }

    /** Ticks since the test started. */
    public long getTick() {
        return tick;
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    // ---- driven by the runner ----

    /** Whether the test has succeeded (read by the stand-in's runner). */
    public boolean isDone() {
        return succeeded;
    }

    /** One test tick after the game tick: due delayed tasks, then each sequence. Throws on failure. */
    public void tick() {
        tick++;
        for (Delayed d : List.copyOf(delayed)) {
            if (d.tick() <= tick && !succeeded) {
                delayed.remove(d);
                d.task().run();
            }
        }
        for (GameTestSequence s : List.copyOf(sequences)) {
            if (!succeeded) s.tick();
        }
    }

    /** The reason a sequence is still waiting, if any (the runner's timeout message). */
    public String pendingMessage() {
        for (GameTestSequence s : sequences) if (s.lastWaitMessage() != null) return s.lastWaitMessage();
        return null;
    }
}
