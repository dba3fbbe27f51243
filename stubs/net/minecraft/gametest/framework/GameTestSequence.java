// Stand-in for Minecraft's GameTestSequence (the host is not available here): steps run one after another,
// as many in a tick as can complete. waitUntil steps retry every tick (an exception means "not yet");
// an exception from any other step fails the test.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private interface Step {
        /** Runs on the current tick; true when done. ticksIn counts the ticks spent on this step so far. */
        boolean run(int ticksIn);
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int current;
    private int ticksIn;
    private String lastWaitMessage;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(t -> {
            try {
                condition.run();
                lastWaitMessage = null;
                return true;
            } catch (GameTestAssertException e) {
                lastWaitMessage = e.getMessage();
                return false;
            }
        });
        return this;
    }

    public GameTestSequence thenExecute(Runnable task) {
        steps.add(t -> {
            task.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable task) {
        steps.add(t -> {
            if (t < ticks) return false;
            task.run();
            return true;
        });
        return this;
    }

    /** Runs the task once in each of the next {@code ticks} ticks. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable task) {
        steps.add(t -> {
            if (t >= ticks) return true;
            task.run();
            return false;
        });
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(t -> t >= ticks);
        return this;
    }

    public void thenSucceed() {
        steps.add(t -> {
            helper.succeed();
            return true;
        });
    }

    /** Advances the sequence by one tick. */
    void tick() {
        while (current < steps.size() && !helper.isDone()) {
            boolean done = steps.get(current).run(ticksIn);
            if (!done) {
                ticksIn++;
                return;
            }
            current++;
            ticksIn = 0;
        }
    }

    /** Why the step being waited on has not passed yet, or null. */
    String lastWaitMessage() {
        return lastWaitMessage;
    }
}
