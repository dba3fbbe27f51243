/*
 * Game tests that build the lead-cooled pool plant from its blueprint at a fixed corner and check
 * that it forms, fuels, runs at power, trips safely when its pump power stops, and freezes and
 * thaws with its heater power. Each helper looks up the controller block entity, its core, its
 * sink or a port capability again on every call, and fails the test with GameTestAssertException
 * when any of them is absent. Each test is a startSequence whose lambdas share state through
 * one-element arrays. The core only exists once the structure has formed, so every sequence first
 * waits on controller(helper).core() before touching the core or plant.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.reactor.LeadFastReactor;
import dev.criticality.core.Units;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.platform.Caps;
import dev.criticality.reactor.LeadPoolSink;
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
 * A 48-assembly lead-cooled pool plant.
 */
public final class LfrTests {

    /**
     * Origin of the built structure: build() is given absolutePos(CORNER) and every port is an
     * offset from it, so moving CORNER moves the structure and the ports together.
     */
    private static final BlockPos CORNER = new BlockPos(1, 1, 1);

    /**
     * These offsets match the blueprint as built facing Direction.SOUTH; if the layout or facing
     * changes, the Caps lookups find nothing and the helpers fail the test.
     */
    private static final BlockPos ACCESS_PORT = CORNER.offset(10, 7, 14);
    private static final BlockPos ENERGY_PORT = CORNER.offset(16, 5, 14);
    private static final BlockPos FEEDWATER_PORT = CORNER.offset(16, 3, 11);
    private static final BlockPos LEAD_PORT = CORNER.offset(10, 3, 20);

    /**
     * Expected core zone and pool heater counts; ASSEMBLIES is also the number loadFuel must
     * report, one assembly per zone.
     */
    private static final int ASSEMBLIES = 48;
    private static final int HEATERS = 12;

    private LfrTests() {
    }

    /**
     * The controller sits at the blueprint's controller offset from CORNER; a missing or different
     * block entity fails the test rather than returning null.
     */
    private static ReactorControllerBlockEntity controller(GameTestHelper helper) {
        BlockEntity be = helper.getBlockEntity(CORNER.offset(LeadFastReactor.BLUEPRINT.controller()));
        if (!(be instanceof ReactorControllerBlockEntity reactor)) {
            throw new GameTestAssertException("no LFR controller");
        }
        return reactor;
    }

    /**
     * core() is null until the multiblock forms, so this is only safe to call after the sequence's
     * first thenWaitUntil.
     */
    private static ReactorCore core(GameTestHelper helper) {
        ReactorCore core = controller(helper).core();
        if (core == null) {
            throw new GameTestAssertException("the LFR has no core yet");
        }
        return core;
    }

    /**
     * The cast assumes the formed controller's sink is a LeadPoolSink; any other sink type throws
     * ClassCastException here.
     */
    private static LeadPoolSink plant(GameTestHelper helper) {
        return (LeadPoolSink) controller(helper).sink();
    }

    /**
     * Fluid ports are reached through a chosen face, and a null handler on that face is turned
     * into a test failure.
     */
    private static FluidHandler port(GameTestHelper helper, BlockPos pos, Direction side) {
        FluidHandler handler = Caps.fluids(helper.getLevel(), helper.absolutePos(pos), side);
        if (handler == null) {
            throw new GameTestAssertException("the port at " + pos + " offers no tanks");
        }
        return handler;
    }

    /** Loads the core through the access port, one assembly per slot; returns how many went in. */
    private static int loadFuel(GameTestHelper helper) {
        // The access port is opened from its UP face.
        ItemHandler port = Caps.items(helper.getLevel(), helper.absolutePos(ACCESS_PORT), Direction.UP);
        if (port == null) {
            throw new GameTestAssertException("the access port offers no slots");
        }
        int loaded = 0;
        // A slot counts only when inserting a single assembly leaves an empty remainder; with 48
        // accepting slots this returns 48, matching ASSEMBLIES.
        for (int slot = 0; slot < port.slots(); slot++) {
            if (port.insert(slot, new ItemStack(LeadFastReactor.FUEL_ASSEMBLY.get()), false).isEmpty()) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Each fill asks for exactly the free space left, in the primary for lead and on the water
     * side for feedwater, so calling this every tick only tops the tanks up; the amount actually
     * filled is not checked.
     */
    private static void fill(GameTestHelper helper) {
        SteamGeneratorSink steam = plant(helper).steam();
        port(helper, LEAD_PORT, Direction.SOUTH)
                .fill(ModFluids.MOLTEN_LEAD.get(), steam.primary().space(), false);
        port(helper, FEEDWATER_PORT, Direction.EAST)
                .fill(ModFluids.DEMINERALIZED_WATER.get(), steam.waterSpace(), false);
    }

    /**
     * Offers the pump power store's full capacity on each call, not just the shortfall.
     */
    private static void power(GameTestHelper helper) {
        EnergyHandler power = Caps.energy(helper.getLevel(), helper.absolutePos(ENERGY_PORT), Direction.EAST);
        if (power == null) {
            throw new GameTestAssertException("the energy port takes no power");
        }
        power.insert(plant(helper).steam().pumpPower().capacity(), false);
    }

    public static void lfrBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, LeadFastReactor.BLUEPRINT);
    }

    /**
     * Runs at full power with the pool, feedwater and pump power supplied, then stops supplying the
     * pump power and checks that the trip keeps the fuel whole and the lead from boiling.
     */
    public static void lfrRunsAndLosesItsPumps(GameTestHelper helper) {
        // Built facing SOUTH, the same facing the port offsets assume.
        LeadFastReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        // One-element arrays let the sequence lambdas write results: peak keeps the highest
        // coolant temperature after the pump power stops, and superheated records whether any tick
        // at power saw superheated steam.
        double[] peak = new double[1];
        boolean[] superheated = new boolean[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the LFR did not form"))
                .thenExecute(() -> {
                    // Zone and heater counts are checked before fueling, so a malformed structure
                    // fails here and not as a later power fault.
                    helper.assertTrue(core(helper).zoneCount() == ASSEMBLIES,
                            "the core has " + core(helper).zoneCount() + " assemblies, not " + ASSEMBLIES);
                    helper.assertTrue(plant(helper).heaters() == HEATERS,
                            "the pool has " + plant(helper).heaters() + " heaters, not " + HEATERS);
                    helper.assertTrue(loadFuel(helper) == ASSEMBLIES, "the fuel did not all go in");
                    fill(helper);
                    power(helper);
                    SteamGeneratorSink steam = plant(helper).steam();
                    // After a single fill the pool must be exactly full, which holds only if fill
                    // asked for the primary's whole free space.
                    helper.assertTrue(steam.primary().amount() == steam.primary().capacity(),
                            "the pool holds " + steam.primary().amount() + " of " + steam.primary().capacity() + " mB");
                })
                /* A couple of ticks on, the pool should read molten before the start. */
                .thenExecuteAfter(2, () -> {
                    ReactorCore core = core(helper);
                    // The lead must be both not flagged frozen and above its freezing point on
                    // average before the start, so a pool that went in solid fails before any
                    // power is drawn.
                    helper.assertTrue(!plant(helper).frozen() && core.averageCoolantTemperature()
                            > Coolant.LEAD.freezingPoint(),
                            "the lead went in frozen, at " + Units.toCelsius(core.averageCoolantTemperature()) + " C");

                    controller(helper).startAt(1.0);
                })
                .thenExecuteFor(400, () -> {
                    // Feedwater and pump power are resupplied on each of the 400 ticks so that
                    // only the reactor's own behaviour can cause a trip.
                    fill(helper);
                    power(helper);
                    SteamGeneratorSink steam = plant(helper).steam();

                    // OR-assignment latches the flag: one tick of superheated steam anywhere in
                    // the run is enough.
                    superheated[0] |= ModFluids.SUPERHEATED_STEAM.is(steam.steam().fluid());
                    /* Empty the steam every tick so the generators never back up. */
                    steam.steam().set(Fluids.EMPTY, 0);
                    helper.assertTrue(!core(helper).tripped(), "tripped at full power on " + core(helper).tripCause());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Tolerance is ±0.1 of full power, so 0.93 passes and 0.89 fails.
                    helper.assertTrue(Math.abs(core.fissionPower() - 1.0) < 0.1,
                            "full power drifted to " + core.fissionPower());
                    helper.assertTrue(superheated[0], "the steam generators made no superheated steam");

                    // The hottest lead must stay at least 1000 degrees below its boiling point at
                    // the core's current pressure.
                    helper.assertTrue(core.maxCoolantTemperature() < Coolant.LEAD.boilingPoint(core.pressure()) - 1000.0, "the lead is at "
                            + Units.toCelsius(core.maxCoolantTemperature()) + " C at full power");
                    helper.assertTrue(core.maxCladdingTemperature() < LeadFastReactor.DESIGN.claddingLimit,
                            "the cladding is over its limit at " + Units.toCelsius(core.maxCladdingTemperature()) + " C");
                    helper.assertTrue(!core.alarms().contains(Alarm.HEAT_SINK_LIMITED),
                            "the steam generators cannot take the core's heat");

                    // The pool loss is divided by 1.0E6 so that it logs in MW.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFR at power: %.2f, lead %.0f -> %.0f C, fuel %.0f C, cladding %.0f C, pool losing %.1f MW",
                            core.fissionPower(),
                            Units.toCelsius(core.inletTemperature()), Units.toCelsius(core.outletTemperature()),
                            Units.toCelsius(core.maxFuelTemperature()), Units.toCelsius(core.maxCladdingTemperature()),
                            plant(helper).loss() / 1.0E6));
                })
                /* The pump power is no longer supplied; track how hot the lead gets. */
                .thenExecuteFor(1200, () -> {
                    // power() is no longer called, so the pump power store is not refilled;
                    // feedwater and steam are still handled so that the pumps are the only thing
                    // lost.
                    SteamGeneratorSink steam = plant(helper).steam();
                    port(helper, FEEDWATER_PORT, Direction.EAST)
                            .fill(ModFluids.DEMINERALIZED_WATER.get(), steam.waterSpace(), false);
                    steam.steam().set(Fluids.EMPTY, 0);
                    // Sampled every tick over the 1200 ticks, so peak is the highest maximum
                    // coolant temperature seen in the whole transient.
                    peak[0] = Math.max(peak[0], core(helper).maxCoolantTemperature());
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // A trip is required, fuel melting and lead voiding must both be exactly zero,
                    // and the peak must stay under the design outlet plus 100.
                    helper.assertTrue(core.tripped(), "losing the pumps did not trip it");
                    helper.assertTrue(core.meltedFraction() == 0.0, "fuel melted");
                    helper.assertTrue(core.maxVoid() == 0.0, "the lead boiled");
                    helper.assertTrue(peak[0] < LeadFastReactor.OUTLET + 100.0,
                            "the lead peaked at " + Units.toCelsius(peak[0]) + " C");

                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFR lost its pumps: tripped on %s, lead peaked at %.0f C, power now %.2e",
                            core.tripCause(), Units.toCelsius(peak[0]), core.fissionPower()));
                })
                .thenSucceed();
    }

    /**
     * Cuts the plant's power until the pool freezes, then gives it back and waits for the heaters to
     * bring the lead 5 K over freezing.
     */
    public static void lfrPoolFreezesAndThaws(GameTestHelper helper) {
        // ticks is used twice: first it counts the ticks until the pool freezes, then it is reset
        // and counts the ticks until it thaws.
        LeadFastReactor.BLUEPRINT.build(helper.getLevel(), helper.absolutePos(CORNER), Direction.SOUTH);
        int[] ticks = new int[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(controller(helper).core() != null, "the LFR did not form"))
                .thenExecute(() -> {
                    // prime() returns the number of assemblies it loaded, which must equal
                    // ASSEMBLIES; the pump power store is then emptied so the plant starts with no
                    // power.
                    ReactorControllerBlockEntity.Primed primed = controller(helper).prime();
                    helper.assertTrue(primed.fuel() == ASSEMBLIES, "primed with " + primed.fuel() + " assemblies");
                    plant(helper).steam().pumpPower().setStored(0L);
                })
                .thenExecuteAfter(2, () -> {
                    // Two ticks after priming the pool must still be molten, so that the freeze
                    // seen later comes from losing heat.
                    helper.assertTrue(!plant(helper).frozen(), "the lead went in frozen");

                    /* Set the whole core to 331 C before the pool starts losing heat. */
                    core(helper).setUniformTemperature(Units.fromCelsius(331.0));
                    // The store is zeroed again after the temperature reset, so the cooldown
                    // begins with no stored energy.
                    plant(helper).steam().pumpPower().setStored(0L);
                })
                .thenWaitUntil(() -> {
                    // thenWaitUntil reruns this lambda each tick until the frozen assertion
                    // passes, so ticks ends up as the number of ticks to freeze.
                    ticks[0]++;
                    helper.assertTrue(plant(helper).frozen(), "the pool is still molten at "
                            + Units.toCelsius(core(helper).averageCoolantTemperature()) + " C");
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // Once frozen, the alarm must be raised, flow must be exactly zero and the
                    // heaters must give nothing without power.
                    helper.assertTrue(core.alarms().contains(Alarm.COOLANT_FROZEN), "no frozen alarm");
                    helper.assertTrue(core.flowFraction() == 0.0,
                            "frozen lead is flowing at " + core.flowFraction());
                    helper.assertTrue(plant(helper).heating() == 0.0, "the heaters worked without power");

                    // Ticks are converted at 0.05 s each, so 600 ticks logs as 30.0 s.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFR pool froze %.1f s after losing its heaters", ticks[0] * 0.05));
                    // Reset here so the thaw phase counts from zero.
                    ticks[0] = 0;
                })
                .thenWaitUntil(() -> {
                    // Power is restored on every tick of the wait, and the count covers the ticks
                    // until the average lead temperature is more than 5 over freezing.
                    power(helper);
                    ticks[0]++;
                    double margin = core(helper).averageCoolantTemperature() - Coolant.LEAD.freezingPoint();

                    // For example, freezing point + 5.2 passes and + 4.9 keeps the wait going.
                    helper.assertTrue(margin > 5.0, "the pool is only " + margin + " K over freezing");
                })
                .thenExecute(() -> {
                    ReactorCore core = core(helper);
                    // After the thaw the frozen flag and alarm must both be clear and the heaters
                    // must be delivering positive power.
                    helper.assertTrue(!plant(helper).frozen(), "the pool still reads frozen");
                    helper.assertTrue(!core.alarms().contains(Alarm.COOLANT_FROZEN), "still alarmed frozen");
                    helper.assertTrue(plant(helper).heating() > 0.0, "the heaters are not giving anything");

                    // heating() is divided by 1.0E6 so that it logs in MW.
                    Criticality.LOG.info(String.format(Locale.ROOT,
                            "[test] LFR pool 5 K over freezing %.1f s after the power came back, heaters giving %.1f MW",
                            ticks[0] * 0.05, plant(helper).heating() / 1.0E6));
                })
                .thenSucceed();
    }
}
