package dev.criticality.transfer;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A stack of fluid: substance plus amount. */
public record FluidAmount(Fluid fluid, int amount) {

	public static final FluidAmount EMPTY = new FluidAmount(Fluids.EMPTY, 0);

	/** Normalises bad input to {@link #EMPTY}, so a result is never a ghost of nothing. */
	public static FluidAmount of(Fluid fluid, int amount) {
		// Both a non-positive amount and the EMPTY fluid collapse to the shared EMPTY instance.
		return amount <= 0 || fluid == Fluids.EMPTY ? EMPTY : new FluidAmount(fluid, amount);
	}

	public boolean isEmpty() {
		return amount <= 0 || fluid == Fluids.EMPTY;
	}

	public FluidAmount withAmount(int newAmount) {
		return of(fluid, newAmount);
	}

	/** Whether this stack is the given substance, flowing or still. */
	public boolean is(Fluid other) {
		// isSame treats the flowing and still forms of a fluid as the same substance.
		return !isEmpty() && fluid.isSame(other);
	}
}
