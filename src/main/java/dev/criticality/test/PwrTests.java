/*
 * Game tests that build the pressurized water reactor multiblock at a fixed corner and drive it
 * only through its ports, by capability lookups, and through console commands, then check how it
 * responds. The helpers find the controller, its core and its steam-generator sink on each call,
 * so a plant that has not formed makes them throw. Each test is a tick sequence: wait for
 * formation, load fuel, fill water, power the pumps, start, then poll or run for a fixed number of
 * ticks while checking the core. Values that one step records and a later step checks sit in
 * one-element arrays or sets that the lambdas capture. Polling steps re-power the pumps on every
 * tick.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.content.turbine.TurbineBlueprints;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The pressurized water reactor, end to end: the plant is built for real, fueled through its
 * access port, filled through its input port and powered through its energy port by capabilities,
 * as automation would, and then started, run, tripped and destroyed.
 */
public final class PwrTests {
    /**
     * Structure-relative origin of every build. The port offsets below hold only for the SOUTH
     * facing that every test passes to build.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);
    /**
     * Each port position is relative to CORNER. A port is reached from the side named in its
     * helper (UP, NORTH or WEST), and each helper throws when no handler is found there.
     */
    private static final BlockPos ACCESS_PORT = CORNER.offset(7, 7, 7);
    private static final BlockPos ENERGY_PORT = CORNER.offset(5, 2, 3);
    private static final BlockPos INPUT_PORT = CORNER.offset(3, 2, 7);

    private PwrTests() {}

    /** The plant's controller where it stands, for the script to read and command. */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        // The controller sits at the blueprint's controller offset from CORNER. A missing or wrong
        // block entity throws, and inside a thenWaitUntil step that throw makes the step retry on
        // the next tick instead of failing at once.
        BlockEntity be = helper.getBlockEntity(CORNER.offset(PressurizedWaterReactor.BLUEPRINT.controller()));
        if (be instanceof ReactorControllerBlockEntity controller) return controller;
        throw new GameTestAssertException("no PWR controller");
    }

    private static ReactorCore core(GameTestHelper helper) {
        // The core stays null until the multiblock has formed, so every use after formation goes
        // through here and fails loudly if the structure broke.
        ReactorCore core = controller(helper).core();
        if (core == null) throw new GameTestAssertException("the PWR has no core yet");
        return core;
    }

    private static SteamGeneratorSink plant(GameTestHelper helper) {
        // A hard cast: any other kind of sink throws ClassCastException here rather than an
        // assertion failure.
        return (SteamGeneratorSink) controller(helper).sink();
    }

    /** The access port's slot handler, the way automation sees it. */
    private static ItemHandler accessPort(GameTestHelper helper) {
        // Looked up fresh on each call at the absolute position, so a port that is replaced or
        // unformed shows up as null.
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.UP);
        if (port == null) throw new GameTestAssertException("the access port offers no fuel slots");
        return port;
    }

    private static int loadFuel(GameTestHelper helper) {
        ItemHandler port = accessPort(helper);
        // Tries one fresh assembly per slot and counts only the slots that return an empty
        // remainder. Every test expects 36, so a partly taken or refused insert lowers the count
        // and fails the check.
        int loaded = 0;
        for (int slot = 0; slot < port.slots(); slot++) {
            // A new stack for each slot, because a failed insert may hand back the same stack as
            // its remainder.
            ItemStack fresh = new ItemStack(PressurizedWaterReactor.FUEL_ASSEMBLY.get());
            if (port.insert(slot, fresh, false).isEmpty()) loaded++;
        }
        return loaded;
    }

    private static void fillWater(GameTestHelper helper) {
        FluidHandler input = Caps.fluids(helper.getLevel(), helper.absolutePos(INPUT_PORT), Direction.WEST);
        if (input == null) throw new GameTestAssertException("the input port offers no tanks");
        SteamGeneratorSink plant = plant(helper);
        // the primary and the feedwater in one go
        input.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.primary().space() + plant.feedwater().space(), false);
    }

    /** Fills every water tank of the plant through the input port in one go. */
    private static void fillEverything(GameTestHelper helper) {
        FluidHandler input = Caps.fluids(helper.getLevel(), helper.absolutePos(INPUT_PORT), Direction.WEST);
        if (input == null) throw new GameTestAssertException("the input port offers no tanks");
        // Asks for the whole water space, which the auxiliary feedwater test later requires to
        // reach zero. That shows this total includes the reserve tank.
        input.fill(ModFluids.DEMINERALIZED_WATER.get(), plant(helper).waterSpace(), false);
    }

    private static void powerPumps(GameTestHelper helper) {
        EnergyHandler port = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.NORTH);
        if (port == null) throw new GameTestAssertException("the energy port takes no power");
        // Offers one full pump-power buffer per call. The port may take less, so callers repeat
        // this every tick to keep the pumps running.
        port.insert(plant(helper).pumpPower().capacity(), false);
    }

    /**
     * A cold plant is fueled, filled, powered and started from the console; it must pressurize and
     * settle at low power with the second bank out and no emergency alarm.
     */
    public static void pwrStartsUpFromCold(GameTestHelper helper) {
        Blueprint pwr = PressurizedWaterReactor.BLUEPRINT;
        // Only the reactor is built here, with no turbine, so the script reads nothing about the
        // steam side.
        pwr.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Before any fuel goes in, the core must already report NO_FUEL, which proves
                    // the alarm comes from the empty core and not from the later steps.
                    helper.assertTrue(core.alarms().contains(Alarm.NO_FUEL), "a new PWR should have no fuel");
                    ReactorControllerBlockEntity controller = controller(helper);
                    // with a bank half out the access port must refuse fuel
                    core.bank(1).setState(0.5, 0.5, false, false);
                    helper.assertTrue(loadFuel(helper) == 0, "fuel went in with a rod bank half out");
                    // Bank 2 goes back fully in before the real load, or the 36-assembly check
                    // would fail for the same reason the refusal check passed.
                    core.bank(1).setState(1.0, 1.0, false, false);

                    // Both the port's own count and the controller's element count must reach 36,
                    // so a slot that accepts an item without the core registering it is caught.
                    int loaded = loadFuel(helper);
                    helper.assertTrue(loaded == 36 && controller.loadedElements() == 36,
                            "loaded " + loaded + " assemblies, the core counts " + controller.loadedElements());
                    // Extraction is not simulated here, so a port that allowed it would really
                    // lose an assembly and the check would fail.
                    helper.assertTrue(accessPort(helper).extract(0, 1, false).isEmpty(),
                            "automation took a fresh assembly out");

                    fillWater(helper);
                    powerPumps(helper);
                    // Three console commands by number. The last one passes 0.0001, which the
                    // later power window brackets by a factor of two each way (0.00005 to 0.0002).
                    controller.command(0, 1, 0.0);
                    controller.command(4, 0, 1.0);
                    controller.command(5, 0, 0.0001);
                })
                .thenWaitUntil(() -> {
                    // The pumps must be re-powered on every retry, or they would run down while
                    // the plant heats and pressurizes.
                    powerPumps(helper);
                    ReactorCore core = core(helper);
                    helper.assertTrue(!core.tripped(),
                            "tripped on " + core.tripCause() + " at power " + core.fissionPower());
                    // Pressure must reach 97 % of the design value; for a design of, say, 15 MPa
                    // that means above 14.55 MPa.
                    helper.assertTrue(core.pressure() > 0.97 * PressurizedWaterReactor.DESIGN.nominalPressure,
                            "not pressurized yet: " + core.pressure() + " Pa");
                    // holding low power: a small, steady rate with the second bank fully out
                    helper.assertTrue(core.fissionPower() > 0.00005 && core.fissionPower() < 0.0002
                            && Math.abs(core.startupRate()) < 0.3
                            && core.bank(1).insertion() < 1.0e-6,
                            "not holding low power yet: power " + core.fissionPower()
                                    + ", rate " + core.startupRate() + " DPM, bank 1 at "
                                    + core.bank(0).insertion() + ", bank 2 at "
                                    + core.bank(1).insertion());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Lower-severity alarms may remain; only an EMERGENCY alarm fails the
                    // start-up.
                    helper.assertTrue(core.alarms().stream().noneMatch(alarm -> alarm.severity() == Alarm.Severity.EMERGENCY),
                            "alarms at low power: " + core.alarms());
                    Criticality.LOG.info("[test] PWR critical at {} of full power, bank 1 at {}",
                            core.fissionPower(),
                            core.bank(0).insertion());
                }).thenSucceed();
    }

    /**
     * The plant started to three quarters power drives a large turbine over steel pipes, holds its
     * power with the condensate coming back, and a manual scram takes it down to decay heat.
     */
    public static void pwrDrivesTurbineAndScrams(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // The turbine corner lies 16 blocks along x and 4 along z from the reactor corner. The two
        // pipes sit in the column just before it, at heights 2 and 5, to close the gap.
        BlockPos turbineCorner = CORNER.offset(16, 0, 4);
        Blueprint turbineBlueprint = TurbineBlueprints.LARGE;
        turbineBlueprint.build(helper.getLevel(), helper.absolutePos(turbineCorner), Direction.SOUTH);
        // the steam run between the PWR and the turbine
        helper.setBlock(CORNER.offset(15, 2, 7), ModTransport.STEEL_PIPE.get());
        helper.setBlock(CORNER.offset(15, 5, 7), ModTransport.STEEL_PIPE.get());
        BlockPos turbinePos = turbineCorner.offset(turbineBlueprint.controller());
        double[] steady = new double[3]; // turbine power, thermal power

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Both checks are in one assertion, so the wait keeps retrying until the
                    // reactor has a core and the turbine entity exists and reports formed.
                    helper.assertTrue(controller(helper).core() != null
                            && helper.getBlockEntity(turbinePos) instanceof TurbineControllerBlockEntity turbine
                                    && turbine.isFormed(),
                            "the PWR or the turbine did not form");
                })
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == 36,
                            "the fuel did not all go in");
                    fillWater(helper);
                    powerPumps(helper);
                    // Unlike the first test, start-up goes through startAt with a target fraction,
                    // and 0.75 is the power the later window is centred on.
                    controller(helper).startAt(0.75);
                })
                .thenWaitUntil(() -> {
                    TurbineControllerBlockEntity turbine =
                            helper.getBlockEntity(turbinePos);
                    runGrid(helper, turbine);
                    ReactorCore core = core(helper);
                    helper.assertTrue(!core.tripped(), "the PWR tripped on " + core.tripCause());
                    // RUNNING alone is not enough: the turbine must also make more than 5 MW, so
                    // spinning without load does not pass.
                    helper.assertTrue(turbine.status() == TurbineControllerBlockEntity.Status.RUNNING
                            && turbine.power() > 5.0e6,
                            "the turbine is " + turbine.status() + " at "
                                    + Math.round(turbine.rpm()) + " rpm making " + turbine.power()
                                    + " W; PWR steam " + plant(helper).steam().amount()
                                    + " mB, feedwater " + plant(helper).feedwater().amount() + " mB");
                })
                .thenExecuteFor(200, () ->
                        runGrid(helper, helper.getBlockEntity(turbinePos)))
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    SteamGeneratorSink plant = plant(helper);
                    TurbineControllerBlockEntity turbine =
                            helper.getBlockEntity(turbinePos);
                    helper.assertTrue(!core.tripped(), "the PWR tripped on " + core.tripCause());
                    // A window of 0.6 to 0.9 around the 0.75 start target.
                    helper.assertTrue(core.fissionPower() > 0.6 && core.fissionPower() < 0.9,
                            "the PWR drifted to " + core.fissionPower());
                    // the steam is being condensed and the water is coming back
                    helper.assertTrue(plant.feedwater().fillRatio() > 0.5,
                            "the condensate is not coming back: feedwater at "
                                    + plant.feedwater().amount() + " mB");
                    steady[0] = turbine.power();
                    steady[1] = core.thermalPower();
                    Criticality.LOG.info(
                            "[test] PWR at {} of full power, {} W of heat; turbine {} W at {} rpm",
                            core.fissionPower(), core.thermalPower(), turbine.power(),
                            Math.round(turbine.rpm()));
                    controller(helper).command(2, 0, 0.0); // the SCRAM button
                })
                .thenWaitUntil(() -> {
                    runGrid(helper, helper.getBlockEntity(turbinePos));
                    ReactorCore core = core(helper);
                    // All three must hold together: the core tripped, the cause is the manual
                    // scram and fission power has fallen below 5 %.
                    helper.assertTrue(core.tripped() && core.tripCause() == Alarm.MANUAL_SCRAM
                            && core.fissionPower() < 0.05,
                            "the scram did not shut the PWR down: " + core.fissionPower());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Thermal power is normalised by the core's nominal heat. For example, 60 MW
                    // of a 1000 MW nominal gives 0.06, which sits inside the 1 % to 20 % window.
                    double heat = core.thermalPower() / core.nominalHeat();
                    helper.assertTrue(heat > 0.01 && heat < 0.2,
                            "decay heat after the scram is " + heat + " of full power");
                }).thenSucceed();
    }

    /** Borax through the access port fills the boric acid tank, and borating draws on it until it runs dry. */
    public static void pwrBoratesWithBorax(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        double[] tank = new double[1];

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == 36,
                            "the fuel did not all go in");
                    fillWater(helper);
                    powerPumps(helper);
                    // the borax goes into the last slot of the access port
                    ItemHandler port = accessPort(helper);
                    // The borax goes into the last slot. The insert returns what the port did not
                    // take, so the failure message reports how many of the 4 were accepted.
                    ItemStack rest = port.insert(port.slots() - 1, new ItemStack(ModMaterials.gem(Material.BORAX), 4), false);
                    helper.assertTrue(rest.isEmpty(),
                            "the access port took " + (4 - rest.getCount()) + " of 4 borax");
                    tank[0] = controller(helper).boricAcid();
                    // 4 borax must yield exactly 2.0 kg in the boric acid tank, that is 0.5 kg
                    // each, with a tolerance of 1e-9 for floating-point error.
                    helper.assertTrue(Math.abs(tank[0] - 2.0) < 1.0e-9,
                            "4 borax made " + tank[0] + " kg of boron");
                    // Command 9 with 200.0; the next step waits for loop boron to pass 199 ppm.
                    controller(helper).command(9, 0, 200.0);
                })
                .thenWaitUntil(() -> {
                    powerPumps(helper);
                    helper.assertTrue(core(helper).boronPpm() > 199.0,
                            "boron at " + core(helper).boronPpm() + " ppm");
                })
                .thenExecute(() -> {
                    // the boron in the loop must have come out of the tank
                    double spent = tank[0] - controller(helper).boricAcid();
                    // ppm times loop mass times 1e-6 gives kilograms of boron. For example, 200
                    // ppm in a 5000 kg loop is 1.0 kg, and the tank must have lost that within
                    // 0.01 kg.
                    double expected = core(helper).boronPpm() * plant(helper).loopMass() * 1.0e-6;
                    helper.assertTrue(Math.abs(spent - expected) < 0.01,
                            "borating spent " + spent + " kg, not " + expected);
                    // The same command asks for 2000.0, ten times the first value, and the next
                    // step waits for the tank to run empty on the way.
                    controller(helper).command(9, 0, 2000.0);
                })
                .thenWaitUntil(() -> {
                    powerPumps(helper);
                    helper.assertTrue(controller(helper).boricAcid() < 1.0e-6,
                            "the tank still holds " + controller(helper).boricAcid()
                                    + " kg at " + core(helper).boronPpm() + " ppm");
                })
                .thenIdle(40)
                .thenExecute(() -> {
                    // Read after the 40 idle ticks. By the relation above, 2 kg in the loop gives
                    // 2 / (loop mass × 1e-6) ppm, so the 400 to 420 window corresponds to a loop
                    // of about 4760 to 5000 kg.
                    double boron = core(helper).boronPpm();
                    helper.assertTrue(boron > 400.0 && boron < 420.0,
                            "the tank ran dry at " + boron + " ppm");
                    Criticality.LOG.info(
                            "[test] PWR borated to {} ppm on 4 borax", boron);
                }).thenSucceed();
    }

    /**
     * With no turbine on the steam line, a plant held at thirty per cent power must dump its steam
     * rather than trip, and keep its power.
     */
    public static void pwrDumpsSteamWithNowhereToSendIt(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == 36, "the fuel did not all go in");
                    fillWater(helper);
                    powerPumps(helper);
                    // No turbine or pipe is built in this test, so the steam produced at 30 % has
                    // no consumer.
                    controller(helper).startAt(0.3);
                })
                .thenExecuteFor(600, () -> {
                    // Pumps and water are kept up on every one of the 600 ticks, so a trip can
                    // come only from the steam side.
                    powerPumps(helper);
                    fillWater(helper);
                    ReactorCore core = core(helper);
                    helper.assertTrue(!core.tripped(),
                            "tripped on " + core.tripCause() + " with steam in the line: "
                                    + plant(helper).steam().amount() + " mB");
                })
                .thenExecute(() -> {
                    SteamGeneratorSink plant = plant(helper);
                    // Dumping must actually be happening (venting above zero) while the steam line
                    // is more than 80 % full.
                    helper.assertTrue(plant.venting() > 0 && plant.steam().fillRatio() > 0.8,
                            "no steam dumped: steam line at " + plant.steam().amount()
                                    + " of " + plant.steam().capacity());
                    // Power must stay between 0.25 and 0.35.
                    helper.assertTrue(Math.abs(core(helper).fissionPower() - 0.3) < 0.05,
                            "power drifted to " + core(helper).fissionPower());
                    Criticality.LOG.info(
                            "[test] PWR at 30% dumping {} mB/t of steam", plant.venting());
                }).thenSucceed();
    }

    /** Stands in for the grid: powers the pumps, tops up the turbine's cooling water and takes all its energy. */
    private static void runGrid(GameTestHelper helper, TurbineControllerBlockEntity turbine) {
        powerPumps(helper);
        // The turbine's cooling water is set straight to its capacity, bypassing any port, so
        // cooling never limits it.
        turbine.coolingWater().set(net.minecraft.world.level.material.Fluids.WATER,
                turbine.coolingWater().capacity());
        // Stored energy is zeroed each tick, so the turbine's output always has somewhere to go.
        turbine.energy().setStored(0);
    }

    /**
     * The steam line emptied every tick at full power with no feedwater coming back: the plant must
     * trip on a protective limit without damage.
     */
    public static void pwrTripsOnLossOfFeedwater(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Collects every alarm raised from the wait for the trip to the end, so damage alarms that
        // clear again are still caught.
        Set<Alarm> seen = EnumSet.noneOf(Alarm.class);

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == 36, "the fuel did not all go in");
                    fillWater(helper);
                    powerPumps(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(100, () -> {
                    // For 100 ticks water is topped up while the steam is emptied, so full power
                    // holds on a plant that still has feedwater.
                    powerPumps(helper);
                    fillWater(helper);
                    // Emptying the steam tank to EMPTY with amount 0 takes away all steam as if a
                    // consumer drew it instantly.
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    ReactorCore core = core(helper);
                    helper.assertTrue(!core.tripped(),
                            "tripped at full power on " + core.tripCause());
                })
                .thenExecute(() -> helper.assertTrue(
                        Math.abs(core(helper).fissionPower() - 1.0) < 0.05,
                        "full power drifted to " + core(helper).fissionPower()))
                .thenWaitUntil(() -> {
                    // From here fillWater is no longer called, which is what turns the emptied
                    // steam line into a loss of feedwater.
                    powerPumps(helper);
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    ReactorCore core = core(helper);
                    // Alarms are gathered on each retry before the trip check, so those raised on
                    // the way to the trip are kept.
                    seen.addAll(core.alarms());
                    helper.assertTrue(core.tripped(),
                            "no trip yet: power " + core.fissionPower() + ", pressure "
                                    + core.pressure() + ", feedwater "
                                    + plant(helper).feedwater().amount() + " mB");
                })
                .thenExecuteFor(200, () -> {
                    // Two hundred ticks after the trip, still gathering alarms, to see whether any
                    // damage follows.
                    powerPumps(helper);
                    seen.addAll(core(helper).alarms());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // The trip must come from one of these four protective limits and not from a
                    // damage alarm.
                    helper.assertTrue(EnumSet.of(Alarm.HIGH_PRESSURE, Alarm.HIGH_COOLANT_TEMPERATURE,
                            Alarm.LOW_DNBR, Alarm.HIGH_FUEL_TEMPERATURE).contains(core.tripCause()),
                            "tripped on " + core.tripCause());
                    // the damage ladder must not have been touched
                    helper.assertTrue(!seen.contains(Alarm.CLADDING_DAMAGE)
                            && !seen.contains(Alarm.FUEL_MELT)
                            && !seen.contains(Alarm.PRESSURE_BOUNDARY_BREACH),
                            "the plant was damaged: " + seen);
                    Criticality.LOG.info("[test] PWR lost its feedwater and tripped on {}; alarms {}",
                            core.tripCause(), seen);
                }).thenSucceed();
    }

    /**
     * The same loss of feedwater with the reserve tank filled: after the trip the auxiliary
     * feedwater must cool the loop down without damage and with at most one relief valve lift.
     */
    public static void pwrAuxiliaryFeedwaterCoolsTheTrippedPlant(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        Set<Alarm> seen = EnumSet.noneOf(Alarm.class);
        int[] reserve = new int[1];
        int[] lifts = new int[1];

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    // The reserve must hold 512000 mB.
                    helper.assertTrue(plant(helper).reserve().capacity() == 512000,
                            "the reserve holds " + plant(helper).reserve().capacity() + " mB");
                    helper.assertTrue(loadFuel(helper) == 36, "the fuel did not all go in");
                    // Unlike the other tests, the reserve is filled too, through the same input
                    // port.
                    fillEverything(helper);
                    // the ports must fill the plant exactly, the reserve included
                    helper.assertTrue(plant(helper).waterSpace() == 0,
                            "the ports left " + plant(helper).waterSpace() + " mB unfilled");
                    powerPumps(helper);
                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(100, () -> {
                    powerPumps(helper);
                    // As in the loss-of-feedwater test, the feedwater is held up during these 100
                    // ticks and dropped from the trip wait onward.
                    fillWater(helper);
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    ReactorCore core = core(helper);
                    helper.assertTrue(!core.tripped(),
                            "tripped at full power on " + core.tripCause());
                })
                .thenExecute(() -> {
                    // Auxiliary feed must stay off while the main feedwater is still being topped
                    // up.
                    helper.assertTrue(!plant(helper).auxiliaryFeeding(),
                            "auxiliary feedwater running at full power");
                    // Reserve level at the moment feedwater is lost, the baseline for how much the
                    // auxiliary feed used.
                    reserve[0] = plant(helper).reserve().amount();
                })
                .thenWaitUntil(() -> {
                    // No fillWater from here, so after the trip the only water source is the
                    // reserve.
                    powerPumps(helper);
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    helper.assertTrue(core(helper).tripped(), "no trip yet: feedwater "
                            + plant(helper).feedwater().amount() + " mB");
                })
                // three minutes after the trip with nobody touching it
                .thenExecuteFor(3600, () -> {
                    powerPumps(helper);
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    ReactorCore core = core(helper);
                    seen.addAll(core.alarms());
                    // Counts each tick whose events include a relief valve lift, over the whole
                    // run after the trip.
                    if (core.events().contains(ReactorCore.Event.RELIEF_VALVE_LIFT)) lifts[0]++;
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    SteamGeneratorSink plant = plant(helper);
                    // Positive only if the reserve was actually drawn after the baseline was
                    // taken.
                    int used = reserve[0] - plant.reserve().amount();
                    helper.assertTrue(plant.auxiliaryFeeding() && used > 0,
                            "the auxiliary feedwater did not run");
                    // The auxiliary feed must keep the feedwater above 20 % full.
                    helper.assertTrue(plant.feedwater().fillRatio() > 0.2,
                            "the feedwater fell to " + plant.feedwater().amount() + " mB with "
                                    + plant.reserve().amount() + " mB in reserve");
                    // Average coolant temperature converted to Celsius must have fallen below 300
                    // °C by the end.
                    double average = Units.toCelsius(core.averageCoolantTemperature());
                    helper.assertTrue(average < 300.0, "the loop is still at " + average + " °C");
                    helper.assertTrue(lifts[0] <= 1,
                            "the relief valve lifted " + lifts[0] + " times after the trip");
                    helper.assertTrue(!seen.contains(Alarm.CLADDING_DAMAGE)
                            && !seen.contains(Alarm.FUEL_MELT)
                            && !seen.contains(Alarm.PRESSURE_BOUNDARY_BREACH),
                            "the plant was damaged: " + seen);
                    Criticality.LOG.info("[test] PWR on auxiliary feedwater: loop at {} °C, {} mB"
                                    + " of reserve used, relief lifts after the trip {}",
                            String.format(java.util.Locale.ROOT, "%.1f", average), used,
                            lifts[0]);
                }).thenSucceed();
    }

    /**
     * The destruction path: a plant at full power with its steam line emptied every tick runs on
     * until its meltdown starts, and the meltdown is then defused.
     */
    public static void pwrCanBeDestroyed(GameTestHelper helper) {
        PressurizedWaterReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // Kept for the defuse step, which takes the controller's position rather than the entity.
        BlockPos controllerPos = CORNER.offset(PressurizedWaterReactor.BLUEPRINT.controller());
        long[] started = new long[1];

        helper.startSequence()
                .thenWaitUntil(
                        () -> helper.assertTrue(controller(helper).core() != null, "the PWR did not form"))
                .thenExecute(() -> {
                    helper.assertTrue(loadFuel(helper) == 36, "the fuel did not all go in");
                    fillWater(helper);
                    powerPumps(helper);
                    ReactorControllerBlockEntity controller = controller(helper);
                    controller.startAt(1.0);
                    // Two more console commands by number, each with 0.0, sent straight after
                    // startAt(1.0).
                    controller.command(6, 0, 0.0);
                    controller.command(1, 0, 0.0);
                    // Tick of start-up, handed to the defuse step.
                    started[0] = helper.getTick();
                })
                .thenWaitUntil(() -> {
                    powerPumps(helper);
                    // Water keeps being topped up and the steam emptied on every retry, until the
                    // controller reports a running meltdown.
                    fillWater(helper);
                    plant(helper).steam().set(
                            net.minecraft.world.level.material.Fluids.EMPTY, 0);
                    ReactorCore core = core(helper);
                    // The failure message reports power, hottest fuel in °C, the molten share in
                    // percent and pressure in MPa, showing how far the plant got before the
                    // timeout.
                    helper.assertTrue(controller(helper).meltdown().running(),
                            String.format(java.util.Locale.ROOT,
                                    "still standing: power %.2f, fuel %.0f C, %.0f%% melted, %.1f MPa",
                                    core.fissionPower(), Units.toCelsius(core.maxFuelTemperature()),
                                    core.meltedFraction() * 100.0, core.pressure() / 1.0e6));
                })
                .thenExecute(() -> MeltdownTests.defuse(helper, controllerPos, "PWR",
                        started[0]))
                .thenSucceed();
    }
}
