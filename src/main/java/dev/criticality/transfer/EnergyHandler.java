package dev.criticality.transfer;

/**
 * A side's view of an energy buffer.
 */
public interface EnergyHandler {

	long stored();

	long capacity();

	/** @return the amount accepted, or that would be accepted when {@code simulate}. */
	long insert(long amount, boolean simulate);

	/** @return the amount drawn, or that would be drawn when {@code simulate}. */
	long extract(long amount, boolean simulate);

	/**
	 * The default allows both directions; implementations may narrow this.
	 */
	default boolean canInsert() {
		return true;
	}

	default boolean canExtract() {
		return true;
	}
}
