package dev.criticality.test;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.machine.engine.SteamEngineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

/** The steam plant wiring: a boiler drives the steam engine set on top of it. */
public final class SteamPlantTests {
    private SteamPlantTests() {
    }

    /** A fuelled, watered boiler drives the engine sitting on it to make energy. */
    public static void boilerDrivesEngine(GameTestHelper helper) {
        var boiler = new BlockPos(1, 1, 1);
        // The engine must sit directly above the boiler to be driven by it.
        var engine = boiler.above();
        helper.setBlock(boiler, ModMachines.COMBUSTION_BOILER.get());
        helper.setBlock(engine, ModMachines.STEAM_ENGINE.get());

        var entity = helper.getBlockEntity(boiler);
        if (!(entity instanceof CombustionBoilerBlockEntity burner)) {
            helper.fail("no boiler block entity");
            return;
        }
        // Load the tanks directly.
        burner.water().set(Fluids.WATER, 8000);
        // Eight coal in the fuel slot keeps the boiler burning long enough to raise steam.
        burner.fuel().set(0, new ItemStack(Items.COAL, 8));

        // Retried every tick until the test times out, so the boiler has time to heat before the
        // engine shows energy.
        helper.succeedWhen(() -> {
            var on = helper.getBlockEntity(engine);
            if (!(on instanceof SteamEngineBlockEntity driven) || driven.energy().stored() <= 0) {
                helper.fail("the steam engine has not made any energy yet (boiler at "
                        + burner.temperature() + " K, " + burner.status() + ")");
            }
        });
    }
}
