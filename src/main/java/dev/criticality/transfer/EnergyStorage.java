package dev.criticality.transfer;

import net.minecraft.nbt.CompoundTag;

/**
 * A rate-limited energy buffer.
 *
 * <p>External insertion and extraction are capped at {@code maxInsert} and {@code maxExtract},
 * while {@link #generate} and {@link #consume} are how the machine itself fills and drains it
 * and are never rate-limited.
 */
public class EnergyStorage implements EnergyHandler {

	private long capacity;

	private final long maxInsert;

	private final long maxExtract;

	private final Runnable onChange;

	private long stored;

	/**
	 * A maxInsert or maxExtract of 0 closes that direction to outside callers; see canInsert and
	 * canExtract.
	 */
	public EnergyStorage(long capacity, long maxInsert, long maxExtract, Runnable onChange) {
		this.capacity = capacity;
		this.maxInsert = maxInsert;
		this.maxExtract = maxExtract;
		this.onChange = onChange;
	}

	@Override
	public long stored() {
		return stored;
	}

	@Override
	public long capacity() {
		return capacity;
	}

	@Override
	public long insert(long amount, boolean sim) {
		// The outer max(0, ...) keeps a negative amount, or stored above capacity, from giving a
		// negative result. Example: capacity 1000, stored 900, maxInsert 500, amount 300 gives
		// 100.
		var accepted = Math.max(0, Math.min(capacity - stored, Math.min(maxInsert, amount)));
		// onChange fires only when the level really changes, never during a simulation.
		if (!sim && accepted > 0) {
			stored += accepted;
			onChange.run();
		}
		return accepted;
	}

	@Override
	public long extract(long amount, boolean sim) {
		// Example: stored 50, maxExtract 100, amount 80 gives 50.
		var drawn = Math.max(0, Math.min(stored, Math.min(maxExtract, amount)));
		if (!sim && drawn > 0) {
			stored -= drawn;
			onChange.run();
		}
		return drawn;
	}

	@Override
	public boolean canInsert() {
		return maxInsert > 0;
	}

	@Override
	public boolean canExtract() {
		return maxExtract > 0;
	}

	/** Internal generation: unlimited by {@code maxInsert}, still clamped to capacity. */
	public long generate(long amount) {
		var accepted = Math.max(0, Math.min(capacity - stored, amount));
		if (accepted > 0) {
			stored += accepted;
			onChange.run();
		}
		return accepted;
	}

	/** Internal consumption: all-or-nothing. */
	public boolean consume(long amount) {
		// A zero or negative amount always succeeds and leaves the level untouched.
		if (amount <= 0)
			return true;
		if (stored < amount)
			return false;
		stored -= amount;
		onChange.run();
		return true;
	}

	/** Raw level set; clamps into range. */
	public void setStored(long value) {
		// No onChange here, so callers such as load must persist or sync by other means.
		stored = Math.max(0, Math.min(capacity, value));
	}

	/** Resizes the buffer, clamping the stored energy to the new capacity. */
	public void setCapacity(long capacity) {
		this.capacity = Math.max(0, capacity);
		// Shrinking below the current level loses the excess, with no notification.
		stored = Math.min(stored, this.capacity);
	}

	public double fillRatio() {
		return capacity > 0 ? (double) stored / capacity : 0;
	}

	public void save(CompoundTag tag, String name) {
		// Only the level is saved; capacity comes from the constructor or setCapacity.
		tag.putLong(name, stored);
	}

	public void load(CompoundTag tag, String name) {
		setStored(tag.getLong(name));
	}
}
