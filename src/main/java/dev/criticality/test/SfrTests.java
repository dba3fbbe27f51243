/*
 * Game tests for the sodium fast reactor: each test builds the SFR blueprint at CORNER facing
 * south, waits in a GameTest sequence for the controller to report a core, and then drives the
 * plant through its ports before asserting on core and plant readings. Small helpers find the
 * controller block entity, its core, its FastBreederSink plant and the port capabilities, and turn
 * any missing piece into a GameTestAssertException. fillAndPower runs on every tick of each
 * powered phase to keep sodium, feedwater and pump energy topped up, and those phases empty the
 * steam tank each tick. Values that must outlive one step sit in one-element arrays, because the
 * lambdas can only capture effectively final locals.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.SodiumFastReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.NbtState;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

/** The sodium fast reactor under the GameTest server. */
public final class SfrTests {
    /** Where the blueprint lands. */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    /** The ports, relative to {@link #CORNER}. */
    private static final BlockPos ACCESS_PORT = CORNER.offset(12, 8, 12);

    private static final BlockPos ENERGY_PORT = CORNER.offset(17, 5, 12);

    private static final BlockPos FEEDWATER_PORT = CORNER.offset(17, 3, 9);

    private static final BlockPos SODIUM_PORT = CORNER.offset(12, 3, 17);

    /**
     * Fuel subassemblies the formed core must report as zones; loadFuel and prime must each place
     * exactly this many.
     */
    private static final int SUBASSEMBLIES = 29;

    /**
     * Blanket assemblies the plant must hold right after priming, with no room left for more.
     */
    private static final int BLANKET = 32;

    private SfrTests() {
    }

    /**
     * Reads the block entity at the blueprint's controller offset from CORNER; a missing block
     * entity or one of another type fails the test.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        var blockEntity = helper.getBlockEntity(CORNER.offset(SodiumFastReactor.BLUEPRINT.controller()));
        if (blockEntity instanceof ReactorControllerBlockEntity reactor) return reactor;
        throw new GameTestAssertException("no SFR controller");
    }

    /**
     * The core is null until the structure forms, so steps that run earlier poll
     * controller(helper).core() in thenWaitUntil instead of calling this.
     */
    private static ReactorCore core(GameTestHelper helper) {
        var core = controller(helper).core();
        if (core == null) throw new GameTestAssertException("the SFR has no core yet");
        return core;
    }

    /**
     * Casts the controller's sink to FastBreederSink, the plant type these tests read steam,
     * blanket and conversion from.
     */
    private static FastBreederSink plant(GameTestHelper helper) {
        return (FastBreederSink) controller(helper).sink();
    }

    /**
     * The access port's item slots are asked for through its top face.
     */
    private static ItemHandler accessPort(GameTestHelper helper) {
        var port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.UP);
        if (port == null) throw new GameTestAssertException("the access port offers no slots");
        return port;
    }

    private static FluidHandler port(GameTestHelper helper, BlockPos pos, Direction side) {
        var handler = Caps.fluids(helper.getLevel(), helper.absolutePos(pos), side);
        if (handler == null) throw new GameTestAssertException("the port at " + pos + " offers no tanks");
        return handler;
    }

    /**
     * Offers one new fuel assembly to every slot for real (not simulated) and counts the slots
     * whose remainder came back empty. A slot that refuses, such as the blanket slot that
     * sfrBreeds shows turning fuel away, adds nothing, so a complete load returns SUBASSEMBLIES.
     */
    private static int loadFuel(GameTestHelper helper) {
        var port = accessPort(helper);
        int loaded = 0;
        for (int slot = 0; slot < port.slots(); slot++) {
            if (port.insert(slot, new ItemStack(SodiumFastReactor.FUEL_ASSEMBLY.get()), false).isEmpty()) loaded++;
        }
        return loaded;
    }

    /** Tops up the sodium pool and the feedwater and powers the pumps through the energy port. */
    private static void fillAndPower(GameTestHelper helper) {
        // Each fill offers exactly the free space of its tank (the primary tank for sodium,
        // waterSpace for feedwater), so a call only tops up. The battery is offered the pump power
        // store's whole capacity; the port decides how much it takes.
        var plant = plant(helper).steam();
        port(helper, SODIUM_PORT, Direction.SOUTH)
                .fill(ModFluids.SODIUM.get(), plant.primary().space(), false);
        port(helper, FEEDWATER_PORT, Direction.EAST)
                .fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        var battery = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.EAST);
        if (battery == null) throw new GameTestAssertException("the energy port takes no power");
        battery.insert(plant.pumpPower().capacity(), false);
    }

    /** The blueprint forms as drawn. */
    public static void sfrBlueprintForms(GameTestHelper helper) {
        // The shared formation check builds at the same one-in offset and facing as the tests
        // below, so the controller lookups line up.
        StructureTests.blueprintForms(helper, SodiumFastReactor.BLUEPRINT);
    }

    /** The whole loop at power - liquid sodium through superheated steam - then the pumps stop. */
    public static void sfrRunsAndLosesItsPumps(GameTestHelper helper) {
        SodiumFastReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // peak carries the highest coolant temperature across the 1200 unpowered ticks to the
        // final step.
        double[] peak = new double[1];
        // superheated latches true once superheated steam is seen on any powered tick.
        boolean[] superheated = new boolean[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        controller(helper).core() != null, "the SFR did not form"))
                .thenExecute(() -> {
                    // The core must have one zone per subassembly before fuel goes in, and every
                    // fuel slot must take an assembly.
                    var core = core(helper);
                    helper.assertTrue(core.zoneCount() == SUBASSEMBLIES,
                            "the core has " + core.zoneCount() + " subassemblies, not " + SUBASSEMBLIES);
                    helper.assertTrue(loadFuel(helper) == SUBASSEMBLIES,
                            "the fuel did not all go in");
                    fillAndPower(helper);
                    var plant = plant(helper).steam();
                    // After fillAndPower, the sodium pool must be exactly full; it is filled once
                    // here before startup.
                    helper.assertTrue(plant.primary().amount() == plant.primary().capacity(),
                            "the pool holds " + plant.primary().amount() + " of "
                                    + plant.primary().capacity() + " mB");
                    // The start-up level of 1.0 is the same full-power level the later step
                    // compares fissionPower against.
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(400, () -> {
                    // Keep everything supplied and lead off the steam the generators make.
                    fillAndPower(helper);
                    var plant = plant(helper).steam();
                    // Checked before the next line empties the tank; |= keeps a single tick of
                    // superheated steam counted for the rest of the run.
                    superheated[0] |= ModFluids.SUPERHEATED_STEAM.is(plant.steam().fluid());
                    plant.steam().set(Fluids.EMPTY, 0);
                    // Any trip during the 400 powered ticks fails at once and reports the trip
                    // cause.
                    helper.assertTrue(!core(helper).tripped(),
                            "tripped at full power on " + core(helper).tripCause());
                })
                .thenExecute(() -> {
                    var core = core(helper);
                    // The power must end within 0.1 of full: 0.93 passes, 1.12 fails.
                    helper.assertTrue(Math.abs(core.fissionPower() - 1.0) < 0.1,
                            "full power drifted to " + core.fissionPower());
                    helper.assertTrue(superheated[0], "the steam generators made no superheated steam");
                    // A max void of zero means no sodium boiled anywhere in the core.
                    helper.assertTrue(core.maxVoid() == 0,
                            "sodium is boiling at full power");
                    helper.assertTrue(core.maxCladdingTemperature() < SodiumFastReactor.DESIGN.claddingLimit,
                            "the cladding is over its limit at "
                                    + Units.toCelsius(core.maxCladdingTemperature()) + " C");
                    // The log line reports inlet and outlet sodium, peak fuel and cladding in
                    // Celsius, and the blanket's conversion ratio.
                    Criticality.LOG.info(String.format(Locale.ROOT, "[test] SFR at power: %.2f,"
                                    + " sodium %.0f -> %.0f C, fuel %.0f C, cladding %.0f C, conversion %.2f",
                            core.fissionPower(), Units.toCelsius(core.inletTemperature()),
                            Units.toCelsius(core.outletTemperature()),
                            Units.toCelsius(core.maxFuelTemperature()),
                            Units.toCelsius(core.maxCladdingTemperature()),
                            plant(helper).conversion()));
                })
                .thenExecuteFor(1200, () -> {
                    // No more sodium and no more power, so the pumps stop; feedwater still
                    // comes in and the steam is still led off.
                    var plant = plant(helper).steam();
                    // Only feedwater is refilled here; with no sodium top-up and no pump energy,
                    // the pumps stop while the steam generators keep taking water.
                    port(helper, FEEDWATER_PORT, Direction.EAST)
                            .fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
                    plant.steam().set(Fluids.EMPTY, 0);
                    // The peak is sampled every tick, because the transient's hottest moment falls
                    // somewhere inside the 1200 ticks.
                    peak[0] = Math.max(peak[0], core(helper).maxCoolantTemperature());
                })
                .thenExecute(() -> {
                    var core = core(helper);
                    // The pump loss must have tripped the core, with no fuel melted.
                    helper.assertTrue(core.tripped(), "losing the pumps did not trip it");
                    helper.assertTrue(core.meltedFraction() == 0, "fuel melted");
                    // The margin is 250 below sodium's boiling point at the core's current
                    // pressure, in the core's own temperature unit: a boiling point of 1100 would
                    // cap the peak below 850.
                    helper.assertTrue(peak[0] < Coolant.SODIUM.boilingPoint(core.pressure()) - 250,
                            "the sodium peaked at " + Units.toCelsius(peak[0]) + " C");
                    Criticality.LOG.info(String.format(Locale.ROOT, "[test] SFR lost its pumps:"
                                    + " tripped on %s, sodium peaked at %.0f C, power now %.2e",
                            core.tripCause(), Units.toCelsius(peak[0]), core.fissionPower()));
                })
                .thenSucceed();
    }

    /** The blanket breeds at power, and irradiated assemblies leave through the access port only before start-up. */
    public static void sfrBreeds(GameTestHelper helper) {
        SodiumFastReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        controller(helper).core() != null, "the SFR did not form"))
                .thenExecute(() -> {
                    // prime loads the core in one call instead of through the access port, and
                    // reports how many fuel subassemblies went in.
                    var primed = controller(helper).prime();
                    helper.assertTrue(primed.fuel() == SUBASSEMBLIES,
                            "primed with " + primed.fuel() + " subassemblies");
                    var plant = plant(helper);
                    helper.assertTrue(plant.assemblyPieces() == BLANKET
                                    && plant.assemblyRoom() == 0,
                            "the blanket holds " + plant.assemblyPieces()
                                    + " assemblies, room for " + plant.assemblyRoom());
                    // Set the blanket's uranium so that three irradiated assemblies are ready.
                    var blanketState = new CompoundTag();
                    // The blanket saves its whole state into a new tag, only the uranium key is
                    // overwritten, and the tag is loaded back, so every other field keeps its
                    // value. The value is chosen so that exactly three irradiated assemblies are
                    // ready, which the next assertion checks.
                    plant.blanket().save(new NbtState(blanketState));
                    blanketState.putDouble("uranium", 0.1206896551724138);
                    plant.blanket().load(new NbtState(blanketState));
                    helper.assertTrue(plant.irradiatedReady() == 3,
                            plant.irradiatedReady() + " irradiated ready");
                    // The last slot of the access port is the blanket's.
                    var port = accessPort(helper);
                    // The access port's last slot belongs to the blanket; the fuel slots come
                    // before it.
                    int last = port.slots() - 1;
                    // The extraction is real and asks for up to 64, so a passing result proves the
                    // slot hands out exactly the three ready assemblies and no more.
                    var drawn = port.extract(last, 64, false);
                    helper.assertTrue(drawn.is(SodiumFastReactor.IRRADIATED_BLANKET.get())
                                    && drawn.getCount() == 3,
                            "the port handed out " + drawn);
                    // Drawing the assemblies must bring the ready count back to zero.
                    helper.assertTrue(plant.irradiatedReady() == 0, "irradiated left behind");
                    // The insert is simulated, so the blanket is not changed; a remainder of one
                    // means the slot refused the fuel assembly.
                    helper.assertTrue(port.insert(last,
                            new ItemStack(SodiumFastReactor.FUEL_ASSEMBLY.get()), true).getCount() == 1,
                            "the blanket slot took a fuel assembly");
                    fillAndPower(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(200, () -> {
                    fillAndPower(helper);
                    // Only the steam tank is emptied during the 200 powered ticks; feed, sodium
                    // and pump energy are refilled by fillAndPower.
                    plant(helper).steam().steam().set(Fluids.EMPTY, 0);
                })
                .thenExecute(() -> {
                    var plant = plant(helper);
                    // A conversion above 1.0 means more fuel was bred than burnt over the run.
                    helper.assertTrue(plant.conversion() > 1.0,
                            "breeding " + plant.conversion() + " core loads for every one burnt");
                    helper.assertTrue(plant.blanket().protactinium() > 0, "no neptunium in the blanket");
                    // Make irradiated assemblies ready again.
                    var blanketState = new CompoundTag();
                    // Assemblies are made ready again with a second uranium value, so the empty
                    // result below can come only from the reactor being at power, not from an
                    // empty blanket.
                    plant.blanket().save(new NbtState(blanketState));
                    blanketState.putDouble("uranium", 0.08620689655172414);
                    plant.blanket().load(new NbtState(blanketState));
                    // Removal is refused at power.
                    var port = accessPort(helper);
                    // The extraction is real; anything handed out at power fails the test.
                    helper.assertTrue(port.extract(port.slots() - 1, 64, false).isEmpty(),
                            "the port handed out irradiated assemblies at power");
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] SFR breeding %.2f at power", plant.conversion()));
                })
                .thenSucceed();
    }
}
