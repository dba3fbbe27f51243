package dev.criticality.transfer;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

/**
 * Something that exposes handlers per side. Every accessor defaults to {@code null}: expose only
 * what you have.
 */
public interface CapabilityHost {

	/**
	 * Side may be null; implementations must handle a request that is not tied to a face.
	 */
	@Nullable default EnergyHandler energyHandler(@Nullable Direction side) {
		return null;
	}

	@Nullable default FluidHandler fluidHandler(@Nullable Direction side) {
		return null;
	}

	@Nullable default ItemHandler itemHandler(@Nullable Direction side) {
		return null;
	}

	@Nullable default HeatHandler heatHandler(@Nullable Direction side) {
		return null;
	}
}
