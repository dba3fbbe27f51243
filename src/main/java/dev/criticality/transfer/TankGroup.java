package dev.criticality.transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.material.Fluid;

/**
 * A set of tanks presented as one face's {@link FluidHandler}.
 *
 * <p>Input tanks accept {@code fill}, output tanks serve {@code drain}, and a tank may be both.
 * A fill goes to the first input tank that accepts it; a drain comes from the first output tank
 * that can serve it.
 */
public class TankGroup implements FluidHandler {

	private final List<FluidTank> tanks = new ArrayList<>();

	/**
	 * inputs and outputs run parallel to tanks by index, and add keeps them in step.
	 */
	private final List<Boolean> inputs = new ArrayList<>();

	private final List<Boolean> outputs = new ArrayList<>();

	public TankGroup input(FluidTank tank) {
		return add(tank, true, false);
	}

	public TankGroup output(FluidTank tank) {
		return add(tank, false, true);
	}

	public TankGroup both(FluidTank tank) {
		return add(tank, true, true);
	}

	private TankGroup add(FluidTank tank, boolean input, boolean output) {
		tanks.add(tank);
		inputs.add(input);
		outputs.add(output);
		return this;
	}

	@Override
	public int tanks() {
		return tanks.size();
	}

	@Override
	public FluidAmount fluid(int tank) {
		return tanks.get(tank).fluid(0);
	}

	@Override
	public int capacity(int tank) {
		return tanks.get(tank).capacity();
	}

	@Override
	public boolean isValid(int tank, Fluid fluid) {
		// Output-only tanks report invalid, so outside callers do not try to fill them.
		return inputs.get(tank) && tanks.get(tank).isValid(0, fluid);
	}

	@Override
	public int fill(Fluid fluid, int amount, boolean sim) {
		for (var i = 0; i < tanks.size(); i++) {
			if (!inputs.get(i))
				continue;
			// Fills one tank at most; if the first match accepts only part, the rest is not
			// offered to later tanks.
			var accepted = tanks.get(i).fill(fluid, amount, sim);
			if (accepted > 0)
				return accepted;
		}
		return 0;
	}

	@Override
	public FluidAmount drain(int maxDrain, boolean sim) {
		for (var i = 0; i < tanks.size(); i++) {
			// The first non-empty output tank serves the drain, whatever substance it holds.
			if (outputs.get(i) && !tanks.get(i).isEmpty())
				return tanks.get(i).drain(maxDrain, sim);
		}
		return FluidAmount.EMPTY;
	}

	@Override
	public FluidAmount drain(Fluid fluid, int maxDrain, boolean sim) {
		for (var i = 0; i < tanks.size(); i++) {
			if (!outputs.get(i))
				continue;
			var drained = tanks.get(i).drain(fluid, maxDrain, sim);
			if (!drained.isEmpty())
				return drained;
		}
		return FluidAmount.EMPTY;
	}
}
