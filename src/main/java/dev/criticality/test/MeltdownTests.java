package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.reactor.MagnoxReactor;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.reactor.RbmkReactor;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.reactor.Meltdown;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Game tests for reactor failure: arming and running a meltdown, shielding
 * against a blast, and which tier each reactor fails at.
 */
public final class MeltdownTests {
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    private MeltdownTests() {
    }

    /**
     * Asserts that the controller at {@code controllerPos} has armed a meltdown,
     * logs what armed it, and removes the controller before the blast.
     */
    static void defuse(GameTestHelper helper, BlockPos controllerPos, String reactor, long startedAt) {
        // Looks up the block entity at the given position rather than at a fixed corner, so any
        // reactor's controller can be passed in.
        BlockEntity be = helper.getBlockEntity(controllerPos);
        if (!(be instanceof ReactorControllerBlockEntity controller) || !controller.meltdown().running()) {
            throw new GameTestAssertException(reactor + " has not earned a detonation");
        }
        Meltdown.Tier tier = controller.meltdown().tier();
        ReactorCore core = controller.core();
        Criticality.LOG.info(String.format(Locale.ROOT,
                "[test] %s armed a %s detonation %.1f s in: %.0f%% of its fuel lost%s",
                reactor, tier, (helper.getTick() - startedAt) / 20.0,
                core == null ? 0.0 : core.meltedFraction() * 100.0,
                core != null && core.breached() ? ", pressure boundary gone" : ""));
        // Removing the controller ends the sequence.
        helper.setBlock(controllerPos, Blocks.AIR.defaultBlockState());
    }

    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        // This helper only finds an RBMK controller, since it uses the RBMK blueprint offset.
        BlockEntity be = helper.getBlockEntity(CORNER.offset(RbmkReactor.BLUEPRINT.controller()));
        if (be instanceof ReactorControllerBlockEntity controller) {
            return controller;
        }
        throw new GameTestAssertException("no reactor controller");
    }

    /**
     * Arm the sequence by hand, wait out the countdown, and find the crater and
     * the controller gone.
     */
    public static void aMeltdownCratersAndTakesTheControllerWithIt(GameTestHelper helper) {
        RbmkReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        BlockPos controllerPos = CORNER.offset(RbmkReactor.BLUEPRINT.controller());
        int[] countdown = new int[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        controller(helper).core() != null, "the reactor did not form"))
                .thenExecute(() -> {
                    // Nothing is running yet: placing the reactor did not start it.
                    Meltdown meltdown = controller(helper).meltdown();
                    helper.assertTrue(!meltdown.running(), "a healthy reactor is not melting down");
                    // STEAM is armed by hand, so the test does not wait for the reactor to fail on
                    // its own.
                    controller(helper).forceMeltdown(Meltdown.Tier.STEAM);
                    helper.assertTrue(meltdown.running(), "the sequence did not arm");
                    helper.assertTrue(meltdown.tier() == Meltdown.Tier.STEAM,
                            "armed as " + meltdown.tier() + ", not STEAM");
                })
                // During the countdown the controller is still here.
                .thenExecuteFor(20, () -> {
                    helper.assertTrue(!helper.getBlockState(controllerPos).isAir(),
                            "the controller went before the blast");
                    // Keeps the value from the last tick of the window; after 20 ticks it must
                    // still be above 0 and below 60.
                    countdown[0] = controller(helper).meltdown().countdown();
                })
                .thenExecute(() -> helper.assertTrue(countdown[0] > 0 && countdown[0] < 60,
                        "the countdown is not running: " + countdown[0]))
                .thenIdle(280)
                .thenExecute(() -> {
                    helper.assertTrue(helper.getBlockState(controllerPos).isAir(),
                            "the controller survived its own meltdown");
                    // The middle of the interior should no longer be reactor.
                    BlockPos middle = CORNER.offset(9, 5, 9);
                    BlockState left = helper.getBlockState(middle);
                    helper.assertTrue(!left.is(RbmkReactor.FUEL_CHANNEL.get())
                                    && !left.is(RbmkReactor.GRAPHITE_STACK.get())
                                    && !left.is(RbmkReactor.CONTROL_ROD.get()),
                            "the middle of the reactor is still reactor: " + left);
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] steam explosion cratered the reactor over %d ticks and took the controller",
                            280));
                })
                .thenSucceed();
    }

    /**
     * A hydrogen burst between a row of reinforced concrete and a row of dirt must
     * leave more concrete standing than dirt, and must still reach the dirt.
     */
    public static void shieldingSoaksUpABlast(GameTestHelper helper) {
        var level = helper.getLevel();
        BlockPos centre = new BlockPos(10, 6, 10);
        var concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        var dirt = Blocks.DIRT.defaultBlockState();
        // Concrete east, dirt west, three to seven blocks from the burst.
        for (int reach = 3; reach <= 7; reach++) {
            helper.setBlock(centre.offset(reach, 0, 0), concrete);
            helper.setBlock(centre.offset(-reach, 0, 0), dirt);
        }
        // The burst is given a strength of 6 and a null source. The rows reach from 3 to 7 blocks
        // out, so some blocks lie beyond 6.
        Meltdown.hydrogenBurst(level, helper.absolutePos(centre), 6, null);

        int concreteLeft = 0;
        int dirtLeft = 0;
        for (int reach = 3; reach <= 7; reach++) {
            if (helper.getBlockState(centre.offset(reach, 0, 0)).is(ModIndustrial.REINFORCED_CONCRETE.get())) {
                concreteLeft++;
            }
            if (helper.getBlockState(centre.offset(-reach, 0, 0)).is(Blocks.DIRT)) {
                dirtLeft++;
            }
        }

        helper.assertTrue(concreteLeft > dirtLeft,
                "shielding did not help: " + concreteLeft + " of 5 concrete left against "
                        + dirtLeft + " of 5 dirt");
        // The burst must have reached the unshielded side.
        helper.assertTrue(dirtLeft < 5, "the burst did not reach the dirt at all");
        Criticality.LOG.info(String.format(Locale.ROOT,
                "[test] a hydrogen burst left %d of 5 reinforced concrete standing and %d of 5 dirt",
                concreteLeft, dirtLeft));
        helper.succeed();
    }

    /**
     * The tier a reactor fails at follows its coolant: water can flash, the
     * Magnox's carbon dioxide cannot.
     */
    public static void theTierFollowsTheCoolant(GameTestHelper helper) {
        helper.assertTrue(PressurizedWaterReactor.DESIGN.coolant.canBoil(),
                "a PWR's coolant should flash when the loop bursts");
        helper.assertTrue(RbmkReactor.DESIGN.coolant.canBoil(), "and an RBMK's");
        helper.assertTrue(!MagnoxReactor.DESIGN.coolant.canBoil(),
                "a Magnox's carbon dioxide has nothing to flash");
        helper.assertTrue(PressurizedWaterReactor.TYPE.meltdown == Meltdown.Tier.NUCLEAR,
                "the PWR's core tier is " + PressurizedWaterReactor.TYPE.meltdown);
        helper.assertTrue(MagnoxReactor.TYPE.meltdown == Meltdown.Tier.NUCLEAR,
                "the Magnox's core tier is " + MagnoxReactor.TYPE.meltdown);
        // Only a nuclear detonation leaves contaminated ground behind.
        helper.assertTrue(Meltdown.Tier.NUCLEAR.fallout() && !Meltdown.Tier.STEAM.fallout(),
                "only the nuclear tiers leave the ground contaminated");
        // The tiers escalate in range.
        helper.assertTrue(Meltdown.Tier.SUPERNOVA.radius() > Meltdown.Tier.NUCLEAR.radius()
                && Meltdown.Tier.NUCLEAR.radius() > Meltdown.Tier.STEAM.radius(),
                "the tiers should escalate");
        helper.succeed();
    }
}
