package dev.criticality.content.power;

import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.util.Format;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A radioisotope generator. Its power comes from the decay of the {@linkplain HeatSourceItem
 * heat source} in its one slot.
 */
public class RtgBlockEntity extends GeneratorBlockEntity {
	/** Share of the source's strength that reaches the case */
	private static final double CASE = 0.05;

	private final ItemSlots source = new ItemSlots(1, 1,
			(slot, stack) -> stack.getItem() instanceof HeatSourceItem, this::setChanged);

	/** The slot's activity, re-derived from its timestamp each tick and written out for the
	 * gauge below */
	private double activity;

	public RtgBlockEntity(BlockPos pos, BlockState state) {
		super(ModPower.RTG_TYPE.get(), pos, state, 20000L, 64L);
	}

	@Override
	protected double generate() {
		ItemStack stack = source.stack(0);
		// With no heat source the activity is reset to 0, so the gauge and sourceStrength read
		// empty.
		if (!(stack.getItem() instanceof HeatSourceItem isotope)) {
			activity = 0;
			return 0;
		}

		// Stamp the stack with the current time before reading its activity.
		HeatSourceItem.stamp(stack, level.getGameTime());
		activity = isotope.activity(stack, level.getGameTime());

		// Output is the isotope's electric rating scaled by activity; for example, a rating of 40
		// at 0.5 activity gives 20.
		return isotope.isotope().electric * activity;
	}

	/** The source's strength at its current activity, scaled by {@link #CASE} */
	public double sourceStrength() {
		ItemStack stack = source.stack(0);
		return stack.getItem() instanceof HeatSourceItem isotope
				? isotope.strength(stack) * activity * CASE : 0;
	}

	@Override
	protected void describeMore(PowerPanel.Layout out) {
		ItemStack stack = source.stack(0);
		// Without a source only the status is shown; no gauge or readings.
		if (!(stack.getItem() instanceof HeatSourceItem isotope)) {
			out.status("no_source", Inspection.Tone.WARNING);
			return;
		}
		out.gauge("activity", activity, -0x811758, Format.percent(activity));
		out.status("generating", Inspection.Tone.GOOD);
		out.reading("activity", Format.percent(activity), Inspection.Tone.NORMAL);
		out.reading("half_life", String.format(Locale.ROOT, "%.1f d", isotope.isotope().halfLifeDays),
				Inspection.Tone.DIM);
	}

	@Override
	public @Nullable ItemSlots fuelSlots() {
		return source;
	}

	/** The source slot, from every side */
	@Override
	public @Nullable ItemHandler itemHandler(@Nullable Direction side) {
		// Every side, including null, exposes the same single slot, which still only accepts heat
		// sources.
		return source;
	}

	@Override protected void writeState(FriendlyByteBuf buf) { buf.writeDouble(activity); }
	@Override protected void readState(FriendlyByteBuf buf) { activity = buf.readDouble(); }

	@Override protected void load(CompoundTag tag, DataContext ctx) { source.load(tag, "Source", ctx); }
	@Override protected void save(CompoundTag tag, DataContext ctx) { source.save(tag, "Source", ctx); }
}
