package dev.criticality.transfer;

/**
 * A side's view of a body's thermal state.
 */
public interface HeatHandler {

	double temperature();

	/**
	 * Together with temperature, this lets callers turn an amount of heat into a temperature
	 * change.
	 */
	double heatCapacity();

	/** The part's own inverse conduction, as seen through this face. */
	double inverseConduction();

	void addHeat(double amount);
}
