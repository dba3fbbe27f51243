/*
 * Keeps one tank of a single fluid plus an amount, serving as its own one-tank FluidHandler. fill
 * and drain apply the filter and the one-substance rule and run onChange only when contents really
 * change. set, setCapacity and load change contents without running onChange. save and load store
 * the fluid by its registry id.
 */
package dev.criticality.transfer;

import dev.criticality.platform.Ids;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A single fluid tank. Implements both {@link FluidHandler} and the internal side of things used
 * by machines: mix check on fill, direct setting, and (de)serialisation.
 */
public class FluidTank implements FluidHandler {

	private int capacity;

	private final Predicate<Fluid> filter;

	private final Runnable onChange;

	private Fluid fluid = Fluids.EMPTY;

	private int amount;

	public FluidTank(int capacity, Predicate<Fluid> filter, Runnable onChange) {
		this.capacity = capacity;
		this.filter = filter;
		this.onChange = onChange;
	}

	@Override
	public int tanks() {
		return 1;
	}

	@Override
	public FluidAmount fluid(int tank) {
		return FluidAmount.of(fluid, amount);
	}

	@Override
	public int capacity(int tank) {
		return capacity;
	}

	@Override
	public boolean isValid(int tank, Fluid fluidToCheck) {
		return fluidToCheck != Fluids.EMPTY && filter.test(fluidToCheck);
	}

	@Override
	public int fill(Fluid incoming, int requested, boolean sim) {
		// Empty fluids and fluids the filter rejects take nothing. Example: capacity 1000 holding
		// 800 water, fill water 500 gives min(200, 500) = 200 accepted.
		if (requested <= 0 || !isValid(0, incoming))
			return 0;
		// a tank holds one substance at a time
		if (amount > 0 && !fluid.isSame(incoming))
			return 0;
		var accepted = Math.min(capacity - amount, requested);
		if (!sim && accepted > 0) {
			// The incoming fluid is stored each time, so an empty tank takes the new substance,
			// and a same-substance fill records the variant just poured in.
			fluid = incoming;
			amount += accepted;
			onChange.run();
		}
		return accepted;
	}

	@Override
	public FluidAmount drain(int requested, boolean sim) {
		if (requested <= 0 || amount <= 0)
			return FluidAmount.EMPTY;
		var removed = Math.min(amount, requested);
		// The result is built before subtracting, so it reports exactly what left the tank.
		var result = FluidAmount.of(fluid, removed);
		if (!sim) {
			amount -= removed;
			// Clearing the fluid at zero lets the next fill take any substance.
			if (amount == 0)
				fluid = Fluids.EMPTY;
			onChange.run();
		}
		return result;
	}

	@Override
	public FluidAmount drain(Fluid wanted, int requested, boolean sim) {
		// The substance is checked with isSame, so a flowing or still variant matches; the rest
		// delegates to the plain drain.
		if (amount <= 0 || !fluid.isSame(wanted))
			return FluidAmount.EMPTY;
		return drain(requested, sim);
	}

	public Fluid fluid() {
		return fluid;
	}

	public int amount() {
		return amount;
	}

	public int capacity() {
		return capacity;
	}

	/** Resizes the tank, cutting the contents down to the new capacity. */
	public void setCapacity(int capacity) {
		this.capacity = Math.max(0, capacity);
		// Trimming goes through set, so no onChange runs here.
		if (amount > this.capacity)
			set(fluid, this.capacity);
	}

	public int space() {
		return capacity - amount;
	}

	public boolean isEmpty() {
		return amount <= 0;
	}

	public double fillRatio() {
		return capacity > 0 ? (double) amount / capacity : 0;
	}

	/** Internal set, bypassing validation and change notification; clamps into range. */
	public void set(Fluid newFluid, int newAmount) {
		// An empty fluid forces amount 0, and amount 0 forces an empty fluid, so fluid and amount
		// never disagree.
		this.amount = newFluid == Fluids.EMPTY ? 0 : Math.max(0, Math.min(capacity, newAmount));
		this.fluid = this.amount > 0 ? newFluid : Fluids.EMPTY;
	}

	public void save(CompoundTag tag, String name) {
		var own = new CompoundTag();
		// An empty tank saves an empty compound; load then finds no id, falls back to an empty
		// fluid, and set yields amount 0.
		if (amount > 0) {
			own.putString("fluid", BuiltInRegistries.FLUID.getKey(fluid).toString());
			own.putInt("amount", amount);
		}
		tag.put(name, own);
	}

	public void load(CompoundTag tag, String name) {
		var own = tag.getCompound(name);
		ResourceLocation id = Ids.tryParse(own.getString("fluid"));
		Fluid stored = id != null ? BuiltInRegistries.FLUID.get(id) : Fluids.EMPTY;
		set(stored, own.getInt("amount"));
	}
}
