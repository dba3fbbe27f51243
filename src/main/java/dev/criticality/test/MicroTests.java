/*
 * Gametests that build the microreactor blueprint at a fixed corner, wait for its controller to
 * form a core, and then drive it through timed sequences of steps. Small helpers find the
 * controller block entity, its core and its Stirling sink from fixed offsets, draw energy from the
 * port's west face, and scan the canister box for fuel module blocks. The load test draws without
 * limit, then 1,000 FE/t, then nothing, and stores readings in small arrays that later steps
 * check. The fuel test burns up one column, checks which modules are marked and what they drop,
 * and then refills the column in two ways. Every helper fails the current step by throwing
 * GameTestAssertException, which inside thenWaitUntil just means "not yet" and the step retries.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.reactor.Microreactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SealedFuelBlock;
import dev.criticality.reactor.StirlingSink;
import dev.criticality.transfer.EnergyHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Gametests for the microreactor: it forms, it follows its load, and its sealed fuel modules are marked and drop as
 * spent modules once their column is used up.
 */
public final class MicroTests {

    /** Where the structure builds. */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    /** The energy port the tests draw power from. */
    private static final BlockPos ENERGY_PORT = CORNER.offset(6, 3, 9);

    /** The core's fuel columns and the modules stacked in each. */
    private static final int COLUMNS = 8;
    /**
     * Each column holds this many modules, so a full canister must hold COLUMNS * HEIGHT = 32
     * module blocks.
     */
    private static final int HEIGHT = 4;

    /** The box the fuel modules stand in. */
    private static final BlockPos INSIDE_MIN = CORNER.offset(7, 3, 7);
    /**
     * The box is inclusive, from offset (7,3,7) to (11,6,11): 5 by 4 by 5 cells, and its four
     * layers match HEIGHT.
     */
    private static final BlockPos INSIDE_MAX = CORNER.offset(11, 6, 11);

    /**
     * The class holds only static test methods and helpers, so it is never instantiated.
     */
    private MicroTests() {}

    /**
     * Finds the controller at the blueprint's controller offset from CORNER, and throws if that
     * cell holds no block entity or one of another type.
     */
    private static ReactorControllerBlockEntity controller(final GameTestHelper helper) {
        final BlockEntity blockEntity =
                helper.getBlockEntity(CORNER.offset(Microreactor.BLUEPRINT.controller()));
        if (blockEntity instanceof final ReactorControllerBlockEntity reactor) {
            return reactor;
        }
        throw new GameTestAssertException("no microreactor controller");
    }

    /**
     * The controller's core stays null until the structure has formed, so steps that call this
     * before forming fail instead of working on null.
     */
    private static ReactorCore core(final GameTestHelper helper) {
        final ReactorCore core = controller(helper).core();
        if (core == null) {
            throw new GameTestAssertException("the microreactor has no core yet");
        }
        return core;
    }

    /**
     * The cast assumes the microreactor's sink is a StirlingSink and throws ClassCastException
     * otherwise.
     */
    private static StirlingSink converters(final GameTestHelper helper) {
        return (StirlingSink) controller(helper).sink();
    }

    /** Draws up to {@code feTick} from the energy port and says what it took. */
    private static long draw(final GameTestHelper helper, final long feTick) {
        // The capability is looked up at the port's absolute position on its west face, and a null
        // result means the port offers nothing there.
        final EnergyHandler port =
                Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.WEST);
        if (port == null) {
            throw new GameTestAssertException("the energy port offers no power");
        }
        // A zero or negative request never reaches the port and reports 0.
        return feTick > 0L ? port.extract(feTick, false) : 0L;
    }

    /** The cells where the canister's modules are standing, relative to the test. */
    private static List<BlockPos> modules(final GameTestHelper helper) {
        final List<BlockPos> found = new ArrayList<>();
        // betweenClosed hands back one mutable position that it reuses, so each match is copied
        // with immutable() before it is kept.
        for (final BlockPos pos : BlockPos.betweenClosed(INSIDE_MIN, INSIDE_MAX)) {
            if (helper.getBlockState(pos).is(Microreactor.FUEL_MODULE.get())) {
                found.add(pos.immutable());
            }
        }
        return found;
    }

    /**
     * The spent mark is read from the block state alone, so it is correct only after the core has
     * written it onto that module.
     */
    private static boolean spent(final GameTestHelper helper, final BlockPos pos) {
        return SealedFuelBlock.spent(helper.getBlockState(pos));
    }

    /**
     * Breaks a module with drops and returns the one item it dropped, clearing any item entities around it before and
     * after.
     */
    private static Item breakAndCollect(final GameTestHelper helper, final BlockPos pos) {
        // Drops appear at absolute coordinates, so the test-relative position is converted first.
        final BlockPos absolute = helper.absolutePos(pos);
        // The box is the module's cell widened by 1.5 on every side, which covers where a broken
        // block's drops spawn.
        final AABB around = new AABB(absolute).inflate(1.5);
        // Stray item entities are cleared first so that only this break's drops are counted.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, around).forEach(Entity::discard);
        // The true flag makes the block drop its items like a normal break.
        helper.getLevel().destroyBlock(absolute, true);
        final List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, around);
        // A module must yield exactly one stack, so no drop and several stacks both fail.
        if (drops.size() != 1) {
            throw new GameTestAssertException("breaking the module at " + pos + " dropped " + drops.size()
                    + " stacks");
        }
        final Item item = drops.get(0).getItem().getItem();
        // The drops are discarded so that a later break nearby does not count them again.
        drops.forEach(Entity::discard);
        return item;
    }

    /**
     * Formation is checked by the shared blueprint test.
     */
    public static void microreactorBlueprintForms(final GameTestHelper helper) {
        StructureTests.blueprintForms(helper, Microreactor.BLUEPRINT);
    }

    /**
     * Runs the microreactor at full load, at part load and with no load at all, and checks that the core follows the
     * load through its own feedback while the drums stay put, without tripping or hurting the pipes or the fuel.
     */
    public static void microreactorFollowsItsLoad(final GameTestHelper helper) {
        // The structure is built at the absolute corner, facing south, as in the fuel test.
        Microreactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // The lambdas cannot assign locals, so the readings live in arrays: full and part hold
        // fission fraction, electric watts and drum insertion, and peaks holds the highest coolant
        // and fuel temperatures.
        final Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
        final double[] full = new double[3];
        final double[] part = new double[3];
        final double[] peaks = {0, 0};
        // The part load is in FE per tick.
        final long partLoad = 1_000L;                                          // FE/t
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null,
                        "the microreactor did not form"))
                .thenExecute(() -> {
                    final ReactorCore core = core(helper);
                    helper.assertTrue(core.zoneCount() == COLUMNS,
                            "the core has " + core.zoneCount() + " fuel columns, not " + COLUMNS);
                    helper.assertTrue(core.bankCount() == 2,
                            "the core has " + core.bankCount() + " banks, not the drums and the safety rod");
                    // The roof must carry 12 converters.
                    helper.assertTrue(converters(helper).converters() == 12,
                            "the roof carries " + converters(helper).converters() + " converters, not 12");
                    helper.assertTrue(controller(helper).sink().fluidInputs() == null,
                            "a microreactor has nothing to fill, but its plant takes fluids");
                    // The reactor starts at 1.0 before any energy is drawn.
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(300, () -> {                                   // 15 s under full load.
                    // Asking for Long.MAX_VALUE takes whatever the port will give, which is the
                    // full load.
                    draw(helper, Long.MAX_VALUE);
                    seen.addAll(core(helper).alarms());
                })
                .thenExecute(() -> {
                    final ReactorCore core = core(helper);
                    full[0] = core.fissionPower();
                    full[1] = converters(helper).electricPower();
                    full[2] = core.bank(0).insertion();
                    helper.assertTrue(!core.tripped(), "tripped at full load on " + core.tripCause());
                    // Full load must reach more than 0.9 of full power and more than 1.4 MW from
                    // the converters.
                    helper.assertTrue(full[0] > 0.9, "at full load the core only makes " + full[0]
                            + " of its power");
                    helper.assertTrue(full[1] > 1.4e6, "the converters only make " + full[1] + " W at full load");
                })
                .thenExecuteFor(1_600, () -> {                                 // 80 s at part load.
                    draw(helper, partLoad);
                    seen.addAll(core(helper).alarms());
                })
                .thenExecute(() -> {
                    final ReactorCore core = core(helper);
                    part[0] = core.fissionPower();
                    part[1] = converters(helper).electricPower();
                    part[2] = core.bank(0).insertion();
                    helper.assertTrue(!core.tripped(), "tripped following the load down on " + core.tripCause());
                    helper.assertTrue(part[0] > 0.35 && part[0] < 0.75,
                            "with 60% of the load the core should settle well below full power, not at " + part[0]);
                    // The test counts 1 FE/t as 1 kW, so 1,000 FE/t must match about 1,000,000 W,
                    // and anything from 0.85 to 1.15 MW passes.
                    helper.assertTrue(Math.abs(part[1] - partLoad * 1_000.0) < 150_000.0,
                            "the converters make " + part[1] + " W against a grid taking 1 MW");
                    // The drums may move less than 0.05 between the two loads, so the drop to part
                    // load must come from the core's own feedback.
                    helper.assertTrue(Math.abs(part[2] - full[2]) < 0.05,
                            "the feedback should have done it, but the drums moved from " + full[2] + " to "
                                    + part[2]);
                })
                .thenExecuteFor(1_600, () -> {                                 // and then nothing draws at all.
                    // Nothing is drawn in this phase, and the step only records alarms and the
                    // running peak temperatures on every tick.
                    final ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    peaks[0] = Math.max(peaks[0], core.maxCoolantTemperature());
                    peaks[1] = Math.max(peaks[1], core.maxFuelTemperature());
                })
                .thenExecute(() -> {
                    final ReactorCore core = core(helper);
                    // Locale.ROOT keeps a decimal point in the log whatever the host locale, %%
                    // prints a literal percent sign, watts are divided by 1e6 to give MWe, and
                    // insertion is multiplied by 100.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] microreactor at full load %.2f of full power making %.2f MWe, drums %.0f%% "
                                    + "in; at 60%% load %.2f making %.2f MWe, drums %.0f%% in; with no load "
                                    + "down to %.3f, pipes peaking at %.0f C and fuel at %.0f C; alarms %s",
                            full[0], full[1] / 1e6, full[2] * 100.0,
                            part[0], part[1] / 1e6, part[2] * 100.0,
                            core.fissionPower(), Units.toCelsius(peaks[0]), Units.toCelsius(peaks[1]), seen));
                    helper.assertTrue(!core.tripped(), "tripped when the load went away, on "
                            + core.tripCause());
                    // With no load the core must fall below 0.2 of full power without tripping.
                    helper.assertTrue(core.fissionPower() < 0.2, "with nothing drawing, the core should run"
                            + " down, but is at " + core.fissionPower());
                    // The peak is compared in the core's own units, and Units.toCelsius is used
                    // only for the messages.
                    helper.assertTrue(peaks[0] < Microreactor.DESIGN.heatPipeMaxTemperature,
                            "the pipes reached " + Units.toCelsius(peaks[0]) + " C with the load gone");
                    helper.assertTrue(core.failedPipeZones() == 0, "pipes split");
                    helper.assertTrue(!seen.contains(Alarm.HEAT_PIPE_DRYOUT)
                            && !seen.contains(Alarm.CLADDING_DAMAGE),
                            "the pipes or the fuel suffered: " + seen);
                })
                .thenSucceed();
    }

    /**
     * Burns one column up and checks that its modules are marked spent and drop as spent modules, that a module with
     * life left drops as a fresh one, that one fresh module does not refresh a spent column, and that a whole fresh
     * column does.
     */
    public static void microreactorFuelIsSealedForLife(final GameTestHelper helper) {
        // The same build as the load test, at the same corner and facing.
        Microreactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        final List<BlockPos> column = new ArrayList<>();
        // A one-element array, so that later steps can reach the position of the fresh module
        // broken here.
        final BlockPos[] fresh = new BlockPos[1];
        // The default state is what the test puts back to refill holes in the canister.
        final BlockState module = Microreactor.FUEL_MODULE.get().defaultBlockState();
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null,
                        "the microreactor did not form"))
                .thenExecute(() -> {
                    // All 32 modules must stand, and the reactor type must take no fuel elements
                    // before column 0 is burnt up.
                    helper.assertTrue(modules(helper).size() == COLUMNS * HEIGHT,
                            "the canister holds " + modules(helper).size() + " fuel modules");
                    helper.assertTrue(controller(helper).reactorType().fuelElement() == null,
                            "a sealed core should take no fuel elements");
                    // Burn up the first column.
                    core(helper).refuel(0, 4.0, 1.0, 1.0);
                })
                .thenWaitUntil(() -> helper.assertTrue(modules(helper).stream()
                                .anyMatch(pos -> spent(helper, pos)),
                        "the used-up column's modules were never marked"))
                .thenExecute(() -> {
                    // Every module that now reads spent is collected.
                    for (final BlockPos pos : modules(helper)) {
                        if (spent(helper, pos)) {
                            column.add(pos);
                        }
                    }
                    // Exactly one column's worth, four modules, may be marked.
                    helper.assertTrue(column.size() == HEIGHT,
                            column.size() + " modules were marked spent, not the " + HEIGHT + " of one column");
                    final int x = column.get(0).getX();
                    final int z = column.get(0).getZ();
                    // All of them must share the first module's x and z, which means they form a
                    // single vertical column.
                    helper.assertTrue(column.stream().allMatch(pos -> pos.getX() == x && pos.getZ() == z),
                            "the spent modules are not one column: " + column);
                    // After sorting, column.get(0) is the bottom module, and it is the one broken
                    // and later replaced first.
                    column.sort((a, b) -> Integer.compare(a.getY(), b.getY())); // Bottom first.
                    // The first unspent module in scan order is taken; orElseThrow fails the step
                    // if every module is spent.
                    fresh[0] = modules(helper).stream()
                            .filter(pos -> !spent(helper, pos)).findFirst().orElseThrow();
                    final Item good = breakAndCollect(helper, fresh[0]);
                    helper.assertTrue(good == Microreactor.FUEL_MODULE.get().asItem(),
                            "a module with life left in it came out as " + good);
                    // A module from the spent column must drop the separate spent-module item, not
                    // the fuel module's own item.
                    final Item used = breakAndCollect(helper, column.get(0));
                    helper.assertTrue(used == Microreactor.SPENT_FUEL_MODULE.get(),
                            "a module from the spent column came out as " + used);
                })
                .thenWaitUntil(() -> helper.assertTrue(!controller(helper).isFormed(),
                        "the microreactor is still formed with two modules missing"))
                .thenExecute(() -> {
                    // Both holes get fresh default modules, which leaves the burnt column with
                    // three old modules and one new one.
                    helper.setBlock(fresh[0], module);
                    helper.setBlock(column.get(0), module);
                })
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null,
                        "the microreactor did not form again"))
                .thenIdle(40)
                .thenExecute(() -> {
                    // Zone 0 is the column burnt by refuel(0, ...), so its burnup must still be at
                    // least 1.0 after only one module was replaced.
                    helper.assertTrue(core(helper).zoneBurnup(0) >= 1.0,
                            "one fresh module should not refresh a spent column: burnup "
                                    + core(helper).zoneBurnup(0));
                    for (final BlockPos pos : column) {
                        // The false flag removes the whole column without drops, so no stray items
                        // lie around afterwards.
                        helper.getLevel().destroyBlock(helper.absolutePos(pos), false);
                    }
                })
                .thenWaitUntil(() -> helper.assertTrue(!controller(helper).isFormed(),
                        "the microreactor is still formed with a column missing"))
                .thenExecute(() -> {
                    // All four cells are refilled with fresh default modules.
                    for (final BlockPos pos : column) {
                        helper.setBlock(pos, module);
                    }
                })
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null,
                        "the refuelled microreactor did not form"))
                .thenIdle(40)
                .thenExecute(() -> {
                    final ReactorCore core = core(helper);
                    // A whole fresh column must restart zone 0 almost from zero, below 0.01
                    // burnup.
                    helper.assertTrue(core.zoneBurnup(0) < 0.01,
                            "a whole column of fresh modules should be fresh fuel, not at burnup "
                                    + core.zoneBurnup(0));
                    for (final BlockPos pos : column) {
                        // The new modules must also not carry the spent mark over from the old
                        // column.
                        helper.assertTrue(!spent(helper, pos), "the fresh module at " + pos + " was marked spent");
                    }
                    // The log line records the outcome after every assertion has passed.
                    Criticality.LOG.info("[test] microreactor: a used-up column came out as spent modules,"
                            + " one fresh module did not refresh it, and a whole fresh column did");
                })
                .thenSucceed();
    }
}
