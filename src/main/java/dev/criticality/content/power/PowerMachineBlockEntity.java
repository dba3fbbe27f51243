package dev.criticality.content.power;

import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Base for the power machines. Each one describes itself once through {@link PowerPanel}, and
 * that description feeds the inspector and the one-line summary; the menu state goes over the
 * wire through {@link #writeState} and {@link #readState}.
 */
public abstract class PowerMachineBlockEntity extends MachineBlockEntity implements Inspectable, PowerPanel {
	protected PowerMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/** Whether the block opens a menu */
	public boolean hasScreen() {
		return true;
	}

	/** The generator's slots; null when it has none */
	public @Nullable ItemSlots fuelSlots() {
		return null;
	}

	/** Writes the state the menu shows. {@link #readState} must read the fields in this same
	 * order, or a changed field silently reads into the wrong place. */
	protected void writeState(FriendlyByteBuf buf) {
	}

	/** The reading side of {@link #writeState} */
	protected void readState(FriendlyByteBuf buf) {
	}

	/** Reads the machine's own saved fields */
	protected abstract void load(CompoundTag tag, DataContext ctx);

	/** Equal and opposite to {@link #load}, field for field */
	protected abstract void save(CompoundTag tag, DataContext ctx);

	// #region wiring

	@Override
	public void writeMenuData(FriendlyByteBuf buf) {
		writeState(buf);
	}

	@Override
	public void readMenuData(FriendlyByteBuf buf) {
		readState(buf);
	}

	@Override
	protected void readData(CompoundTag tag, DataContext ctx) {
		load(tag, ctx);
	}

	@Override
	protected void writeData(CompoundTag tag, DataContext ctx) {
		save(tag, ctx);
	}

	/** Prints the panel description to the inspector */
	@Override
	public void inspect(Inspection out, BlockPos looked) {
		// Each surface keeps only the pieces it can show; labels are dropped for tanks, and gauge
		// colours and fractions are ignored here.
		describe(new Layout() {
			@Override
			public void tank(String label, FluidTank tank) {
				Inspector.tank(out, tank.fluid(0), tank.capacity());
			}

			@Override
			public void gauge(String label, double fraction, int color, String value) {
				out.text(label, value);
			}

			@Override
			public void fire(double fraction) {
				// A fire fraction of zero or below reads as a dimmed dash rather than 0%.
				out.text("fire", fraction > 0 ? Format.percent(fraction) : "-",
						fraction > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
			}

			@Override
			public void reading(String label, String value, Inspection.Tone tone) {
				out.text(label, value, tone);
			}

			@Override
			public void status(String key, Inspection.Tone tone) {
				out.word("status", Inspection.full("gui.criticality.power.status." + key), tone);
			}

			@Override
			public void energy(EnergyStorage energy) {
				out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"));
			}
		});
	}

	// #endregion

	// #region summary

	/** One line: the block's name, its status and the first two readings. */
	public Component summary() {
		// Readings beyond the first two are dropped, so a machine's most telling readings must
		// come first in describe.
		List<Component> parts = new ArrayList<>();
		// A one-element array, because the anonymous Layout cannot assign to a local; if status is
		// called twice, the last call wins.
		MutableComponent[] status = new MutableComponent[1];
		describe(new Layout() {
			@Override public void tank(String label, FluidTank tank) {}
			@Override public void gauge(String label, double fraction, int color, String value) {}
			@Override public void fire(double fraction) {}
			@Override public void reading(String label, String value, Inspection.Tone tone) {
				if (parts.size() < 2)
					parts.add(Component
							.translatable("gui.criticality.power." + label).append(": ")
							.append(Component.literal(value).withStyle(color(tone))));
			}
			@Override public void status(String key, Inspection.Tone tone) {
				status[0] = Component
						.translatable("gui.criticality.power.status." + key).withStyle(color(tone));
			}
			@Override public void energy(EnergyStorage energy) {}
		});
		var line = Component.empty()
				.append(getBlockState().getBlock().getName()).withStyle(ChatFormatting.WHITE);
		// With no status the line is just the block name followed by any readings.
		if (status[0] != null)
			line.append(Component.literal(" — ")
					.withStyle(ChatFormatting.DARK_GRAY)).append(status[0]);
		for (var part : parts)
			line.append(Component.literal("  ·  ")
					.withStyle(ChatFormatting.DARK_GRAY)).append(part);
		return line;
	}

	private static ChatFormatting color(Inspection.Tone tone) {
		return switch (tone) {
			case GOOD -> ChatFormatting.GREEN;
			case WARNING -> ChatFormatting.GOLD;
			case ALARM -> ChatFormatting.RED;
			case DIM -> ChatFormatting.GRAY;
			// NORMAL and any other tone fall through to white.
			default -> ChatFormatting.WHITE;
		};
	}

	// #endregion

	// #region menu

	public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv,
			Player player) {
		// Machines without a screen give no menu at all.
		return hasScreen() ? new PowerMenu(id, inv, this) : null;
	}

	@Override
	public void dropContents() {
		// Only the fuel slots are dropped; a machine returning null drops nothing.
		var fuel = fuelSlots();
		if (fuel != null)
			for (int i = 0; i < fuel.slots(); i++)
				dropStack(fuel.stack(i));
	}

	// #endregion

	// #region protected
	/** The fluid and amount of one tank, for the menu state */

	protected static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
		// The fluid goes as its registry id string followed by the amount as a VarInt; readTank
		// must read the same two fields in the same order.
		buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
		buf.writeVarInt(tank.amount());
	}

	protected static void readTank(FriendlyByteBuf buf, FluidTank tank) {
		// An id that fails to parse reads as an empty tank holding the sent amount.
		var id = Ids.tryParse(buf.readUtf());
		var fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
		tank.set(fluid, buf.readVarInt());
	}

	// #endregion
}
