package dev.criticality.transfer;

import net.minecraft.world.level.material.Fluid;

/**
 * A side's view of tanks. Mirrors {@link ItemHandler}. Amounts are millibuckets.
 */
public interface FluidHandler {

	/**
	 * Tank indices run from 0 to tanks() - 1.
	 */
	int tanks();

	FluidAmount fluid(int tank);

	int capacity(int tank);

	/**
	 * Whether fill could ever accept this fluid into the tank, whatever it holds now.
	 */
	boolean isValid(int tank, Fluid fluid);

	/**
	 * @return the amount accepted, or that would be accepted when {@code simulate}.
	 */
	int fill(Fluid fluid, int amount, boolean simulate);

	/**
	 * @return what was removed, or would be removed when {@code simulate}.
	 */
	FluidAmount drain(int amount, boolean simulate);

	/**
	 * Drains only the given substance.
	 *
	 * @return what was removed, or would be removed when {@code simulate}.
	 */
	FluidAmount drain(Fluid fluid, int amount, boolean simulate);
}
