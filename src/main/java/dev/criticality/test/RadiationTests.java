/*
 * Game tests for radiation shielding, RTG output and waste reprocessing. Each static method places
 * blocks at positions relative to the test structure through the GameTestHelper, then asserts on
 * what they produce. The shielding test reads the dose at one probe point three times: empty, with
 * corium, and with concrete between them. The RTG and reactor tests seed an item or fluid directly
 * and poll until the expected output appears.
 */
package dev.criticality.test;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.fuel.ChemicalReactorBlockEntity;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.power.HeatSourceItem;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.power.RtgBlockEntity;
import dev.criticality.radiation.Radiation;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Radiation shielding, RTGs and waste recovery. */
public final class RadiationTests {
	/**
	 * The class only holds static test methods, so it is never instantiated.
	 */
	private RadiationTests() {}

	/**
	 * Corium two blocks away, then behind a wall of reinforced concrete. The wall must let
	 * about 15% of the open dose through.
	 */
	public static void concreteShieldsCorium(GameTestHelper helper) {
		var level = helper.getLevel();
		var probe = Vec3.atCenterOf(helper.absolutePos(new BlockPos(2, 1, 1)));
		// The background is read first and subtracted from both later readings, so the checks see
		// only the corium's contribution.
		double background = Radiation.measure(level, probe, null);
		helper.setBlock(new BlockPos(0, 1, 1), ModIndustrial.CORIUM.get());
		double open = Radiation.measure(level, probe, null) - background;
		helper.assertTrue(open > 60 && open < 90, "two blocks from corium reads " + open + " Sv/h");
		// The concrete sits at x=1, on the straight line between the corium at x=0 and the probe
		// at x=2.
		helper.setBlock(new BlockPos(1, 1, 1), ModIndustrial.REINFORCED_CONCRETE.get());
		double shielded = Radiation.measure(level, probe, null) - background;
		// Accepts a transmitted fraction from 0.12 to 0.18; for example, an open dose of 75 needs
		// a shielded dose between 9 and 13.5.
		helper.assertTrue(
			Math.abs(shielded / open - 0.15) < 0.03,
			"concrete let " + (shielded / open) + " of it through"
		);
		helper.succeed();
	}

	/**
	 * A fresh strontium source in the generator makes the nominal power and is a source of
	 * radiation.
	 */
	public static void rtgRunsOnStrontium(GameTestHelper helper) {
		var at = new BlockPos(1, 1, 1);
		helper.setBlock(at, ModPower.RTG.get());
		if (!(helper.getBlockEntity(at) instanceof RtgBlockEntity rtg)) {
			throw new GameTestAssertException("no RTG");
		}
		rtg.fuelSlots().set(0, new ItemStack(ModPower.STRONTIUM_HEAT_SOURCE.get()));
		// The check is retried every tick until both assertions pass or the test times out, which
		// gives the RTG time to build up power and stored energy.
		helper.succeedWhen(() -> {
			// Power must come within 5 of the isotope's electric rating, and some energy must
			// already be stored.
			helper.assertTrue(
				Math.abs(rtg.power() - HeatSourceItem.Isotope.STRONTIUM_90.electric) < 5
					&& rtg.energy().stored() > 0,
				"a fresh strontium source makes " + rtg.power() + " W"
			);
			helper.assertTrue(rtg.sourceStrength() > 0, "an RTG with a source in it gives no radiation");
		});
	}

	/** A powered chemical reactor turns high-level waste and iron into a strontium heat source. */
	public static void strontiumComesOutOfWaste(GameTestHelper helper) {
		var at = new BlockPos(1, 1, 1);
		helper.setBlock(at, ModFuelCycle.CHEMICAL_REACTOR.get());
		// The supply to the west provides the reactor's power.
		helper.setBlock(at.west(), ModMachines.CREATIVE_POWER_SUPPLY.get());
		if (helper.getBlockEntity(at) instanceof ChemicalReactorBlockEntity reactor) {
			// Slot 0 takes the input and slot 1 is read as the output below.
			reactor.tankA().set(ModFluids.HIGH_LEVEL_WASTE.get(), 1000);
			reactor.slots().set(0, new ItemStack(Items.IRON_INGOT));
			helper.succeedWhen(() -> helper.assertTrue(
				reactor.slots().stack(1).is(ModPower.STRONTIUM_HEAT_SOURCE.get()),
				"no strontium heat source out of the waste"
			));
			// Returning here skips the failure thrown when the block entity is not a chemical
			// reactor.
			return;
		}
		throw new GameTestAssertException("no chemical reactor");
	}
}
