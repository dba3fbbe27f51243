/*
 * Game tests for the thorium breeder salt plant: forming, breeding at full power with the
 * separators in place, the reactivity of the blanket and core over ten minutes after a shutdown
 * without separators, and a run on into meltdown. Each helper looks up the controller, core,
 * BreederSaltSink and access port again on every call and fails the test when one is missing.
 * feed() loads fuel salt and thorium salt through the access port, and runPlant() is repeated on
 * every tick of each powered phase to keep feedwater, steam and pump power steady. Values measured
 * in one sequence step are passed to later steps through small arrays captured by the lambdas.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.LftrReactor;
import dev.criticality.content.reactor.MoltenSaltReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ThoriumBlanket;
import dev.criticality.core.state.MapState;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.BreederSaltSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * Tests for the LFTR: forming, breeding with the separators running, the blanket's reactivity after
 * a scram, and a meltdown with the protection off.
 */
public final class LftrTests {

    /**
     * All port positions and the separator area are offsets from this corner, which is also where
     * the blueprint is built.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    private static final BlockPos ACCESS_PORT = CORNER.offset(6, 2, 5);
    private static final BlockPos ENERGY_PORT = CORNER.offset(13, 6, 10);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(13, 3, 7);

    /**
     * COLUMNS is the expected number of core zones, BLANKET the expected number of blanket cells,
     * and SALT the number of fuel salt pieces feed() inserts.
     */
    private static final int COLUMNS = 40;
    private static final int BLANKET = 32;
    private static final int SALT = 10;

    private LftrTests() {
    }

    /**
     * The controller position comes from the blueprint's controller offset; any other block entity
     * there fails the test.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        BlockEntity be = helper.getBlockEntity(CORNER.offset(LftrReactor.BLUEPRINT.controller()));
        if (!(be instanceof ReactorControllerBlockEntity reactor)) {
            throw new GameTestAssertException("no LFTR controller");
        }
        return reactor;
    }

    /**
     * Null until the structure forms; call it only after the sequence's formation wait.
     */
    private static ReactorCore core(GameTestHelper helper) {
        ReactorCore core = controller(helper).core();
        if (core == null) {
            throw new GameTestAssertException("the LFTR has no core yet");
        }
        return core;
    }

    /**
     * The cast assumes this controller's sink is a BreederSaltSink.
     */
    private static BreederSaltSink plant(GameTestHelper helper) {
        return (BreederSaltSink) controller(helper).sink();
    }

    /**
     * The access port is opened from its NORTH face, and both salts go in through slot 0.
     */
    private static ItemHandler port(GameTestHelper helper) {
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.NORTH);
        if (port == null) {
            throw new GameTestAssertException("the access port offers no slots");
        }
        return port;
    }

    private static void feed(GameTestHelper helper) {
        /* All the fuel salt should go in, and of a full stack of thorium salt exactly what the
           blanket has room for. */
        ItemStack left = port(helper).insert(0, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), SALT), false);
        // Any remainder at all fails the test, so all SALT pieces of fuel salt must be accepted.
        helper.assertTrue(left.isEmpty(), "the port would not take " + left.getCount() + " pieces of fuel salt");

        // The blanket must report room for more than 40 pieces before the stack of thorium salt
        // goes in.
        int room = plant(helper).thoriumRoom();
        helper.assertTrue(room > 40, "the blanket only has room for " + room + " pieces of thorium salt");

        // The blanket must take exactly its free room: with room 50, 14 of the 64 pieces must come
        // back.
        left = port(helper).insert(0, new ItemStack(LftrReactor.THORIUM_SALT.get(), 64), false);
        helper.assertTrue(left.getCount() == 64 - room,
                "the blanket took " + (64 - left.getCount()) + " pieces, not " + room);
    }

    /** Keeps the feedwater topped up, the steam emptied and the pumps powered. */
    private static void runPlant(GameTestHelper helper) {
        // The steam generator is serviced in a fixed order: top up the feedwater, empty the steam,
        // then refill the pump power.
        SteamGeneratorSink steam = plant(helper).steam();

        FluidHandler feedwater = Caps.fluids(helper.getLevel(), helper.absolutePos(FEEDWATER_PORT), Direction.EAST);
        if (feedwater == null) {
            throw new GameTestAssertException("the feedwater port takes nothing");
        }
        // Asks for exactly the water side's free space, so repeated calls only top it up.
        feedwater.fill(ModFluids.DEMINERALIZED_WATER.get(), steam.waterSpace(), false);
        // Steam is discarded every tick so that a full steam tank never limits the heat removal.
        steam.steam().set(Fluids.EMPTY, 0);
        EnergyHandler power = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.EAST);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        // Offers the pump power store's full capacity on each call.
        power.insert(steam.pumpPower().capacity(), false);
    }

    public static void lftrBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, LftrReactor.BLUEPRINT);
    }

    /**
     * With the separators running the plant holds full power, breeds more than it burns and keeps
     * the protactinium in the decay tank, out of the flux.
     */
    public static void lftrBreedsWithItsSeparatorsRunning(GameTestHelper helper) {
        // The structure is built facing SOUTH, which the port offsets assume.
        LftrReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the LFTR did not form"))
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Channel columns, blanket cells and the four separators are all checked
                    // before any fuel goes in.
                    helper.assertTrue(core.zoneCount() == COLUMNS,
                            "the core has " + core.zoneCount() + " channel columns, not " + COLUMNS);
                    helper.assertTrue(core.geometry().blanketCells() == BLANKET,
                            "the core has " + core.geometry().blanketCells()
                                    + " blanket columns, not " + BLANKET);
                    helper.assertTrue(plant(helper).separators() == 4,
                            "the vessel has " + plant(helper).separators() + " separators, not 4");
                    // Fueling and one round of plant servicing happen before startAt, so the core
                    // has salt, feedwater and pump power when it starts.
                    feed(helper);
                    runPlant(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(6000, () -> runPlant(helper))
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    BreederSaltSink plant = plant(helper);
                    ThoriumBlanket blanket = plant.blanket();
                    // The blanket share is blanket flux over fission power times 100, so 0.12 over
                    // 1.0 logs as 12%.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFTR at %.2f of full power: %.0f%% of it leaking into the blanket, breeding %.3f for every core load burnt; protactinium %.4f in the blanket and %.4f in the decay tank; thorium %.3f of %.3f core loads; separators %s",
                            core.fissionPower(), core.blanketFlux() / core.fissionPower() * 100.0,
                            plant.conversion(), blanket.protactinium(), blanket.decaying(),
                            blanket.thorium(), blanket.capacity(),
                            plant.separating() ? "running" : "stopped"));

                    // After the 6000 ticks of running, the plant must be untripped, above 0.9 of
                    // full power, still separating, and producing a conversion ratio above 1.
                    helper.assertTrue(!core.tripped(), "tripped at power on " + core.tripCause());
                    helper.assertTrue(core.fissionPower() > 0.9,
                            "only " + core.fissionPower() + " of full power");
                    helper.assertTrue(plant.separating(), "the separators are not running");
                    helper.assertTrue(plant.conversion() > 1.0,
                            "with its separators running it should breed more than it burns, not "
                                    + plant.conversion());
                    /* More of the protactinium should be decaying in the tank than sitting in the
                       blanket's flux. */
                    helper.assertTrue(blanket.decaying() > blanket.protactinium(),
                            "the protactinium should be out of the flux: " + blanket.protactinium()
                                    + " in the blanket, " + blanket.decaying() + " in the decay tank");
                    // The neutron losses of protactinium must stay under 5% of the breeding rate:
                    // with a breeding rate of 0.02, lossRate must stay below 0.001.
                    helper.assertTrue(blanket.lossRate() < 0.05 * blanket.breedingRate(),
                            "the neutrons are getting " + blanket.lossRate() / blanket.breedingRate()
                                    + " of the protactinium");
                    // Thorium below the blanket's capacity shows that some thorium was actually
                    // consumed during the run.
                    helper.assertTrue(blanket.thorium() < blanket.capacity(), "no thorium was used");
                })
                .thenSucceed();
    }

    /**
     * Scrams with protactinium loaded into the blanket and no separators, then checks over ten
     * minutes that the blanket and the core gain reactivity as the protactinium decays.
     */
    public static void lftrGainsReactivityAfterAShutdown(GameTestHelper helper) {
        LftrReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        /* Replace the separators with plain vessel blocks. */
        for (BlockPos separator : BlockPos.betweenClosed(CORNER.offset(13, 3, 9), CORNER.offset(13, 4, 10))) {
            helper.setBlock(separator, LftrReactor.VESSEL.get().defaultBlockState());
        }
        // Index 0 holds the value measured 200 ticks after the start, and index 1 the value 12,000
        // ticks later, which is ten minutes at 20 ticks a second.
        double[] settled = new double[2];
        double[] blanketWorth = new double[2];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the LFTR did not form"))
                .thenExecute(() -> helper.assertTrue(plant(helper).separators() == 0,
                        "the separators are still in the wall")) // the replaced blocks removed them
                .thenExecute(() -> {
                    feed(helper);
                    runPlant(helper);

                    /* Load the blanket with protactinium and bred uranium. */
                    ThoriumBlanket blanket = plant(helper).blanket();
                    // The blanket's state is saved, two keys are overwritten and the state is
                    // loaded back, so every other saved field keeps its value.
                    MapState state = new MapState();
                    blanket.save(state);
                    state.putDouble("protactinium", 0.034);
                    state.putDouble("uranium", 0.019);
                    blanket.load(state);

                    controller(helper).startAt(1.0);
                    controller(helper).command(2, 0, 0.0);
                })
                .thenExecuteFor(200, () -> runPlant(helper))
                .thenExecute(() -> {
                    // Baseline readings of core settled reactivity and blanket worth for the
                    // design, taken after 200 ticks of servicing.
                    settled[0] = core(helper).settledReactivity();
                    blanketWorth[0] = plant(helper).blanket().reactivity(LftrReactor.DESIGN);
                })
                .thenExecuteFor(12_000, () -> runPlant(helper))
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    settled[1] = core.settledReactivity();
                    ThoriumBlanket blanket = plant(helper).blanket();
                    blanketWorth[1] = blanket.reactivity(LftrReactor.DESIGN);
                    // Reactivities are multiplied by 1e5 so that they log in pcm.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFTR scrammed with protactinium in its blanket: the blanket from %+.0f to %+.0f pcm in ten minutes, the core from %.0f to %.0f pcm with its xenon building; the protactinium down to %.4f and the bred uranium up to %.4f",
                            blanketWorth[0] * 1e5, blanketWorth[1] * 1e5, settled[0] * 1e5, settled[1] * 1e5,
                            blanket.protactinium(), blanket.uranium()));
                    // The run counts as a shutdown only if the core is tripped and fission power
                    // is below 1e-3.
                    helper.assertTrue(core.tripped() && core.fissionPower() < 1e-3,
                            "the reactor is not shut down");
                    // The blanket must gain more than 0.003, i.e. 300 pcm: going from -0.010 to
                    // -0.006 passes, going to -0.008 fails.
                    helper.assertTrue(blanketWorth[1] - blanketWorth[0] > 0.003,
                            "the blanket should gain reactivity as its protactinium decays, but went from "
                                    + blanketWorth[0] + " to " + blanketWorth[1]);
                    // The core's settled reactivity only has to end higher than it started,
                    // whatever the margin.
                    helper.assertTrue(settled[1] > settled[0],
                            "and the core with it, even with its xenon building, but it went from "
                                    + settled[0] + " to " + settled[1]);
                })
                .thenSucceed();
    }

    /**
     * With the protection off the salt must stay in the core while the reactor runs on into a
     * meltdown.
     */
    public static void lftrCanBeDestroyed(GameTestHelper helper) {
        LftrReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Kept as a relative position so that it can be passed to MeltdownTests.defuse.
        BlockPos controllerPos = CORNER.offset(LftrReactor.BLUEPRINT.controller());
        // Holds the game tick at which the commands were issued, which is handed to defuse.
        long[] started = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the LFTR did not form"))
                .thenExecute(() -> {
                    feed(helper);
                    runPlant(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(200, () -> runPlant(helper))
                .thenExecute(() -> {
                    ReactorControllerBlockEntity reactor = controller(helper);
                    reactor.command(6, 0, 0.0);
                    reactor.command(1, 0, 0.0);
                    // The tick is recorded in the same step as the two commands.
                    started[0] = helper.getTick();
                })
                .thenWaitUntil(() -> {
                    // The plant is still serviced on every tick of the wait, and each tick the
                    // fuel level must stay above 0.99; the wait ends only once the controller
                    // reports a running meltdown.
                    runPlant(helper);
                    ReactorCore core = core(helper);
                    helper.assertTrue(core.fuelLevel() > 0.99, "the salt drained with the protection off");
                    helper.assertTrue(controller(helper).meltdown().running(),
                            String.format(Locale.ROOT, "still standing: salt at %.0f C",
                                    Units.toCelsius(core.maxCoolantTemperature())));
                })
                .thenExecute(() -> MeltdownTests.defuse(helper, controllerPos, "LFTR", started[0]))
                .thenSucceed();
    }
}
