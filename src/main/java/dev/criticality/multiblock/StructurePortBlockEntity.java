package dev.criticality.multiblock;

import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.CapabilityHost;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A structure port's block entity: remembers the controller that owns its structure and exposes
 * whatever that controller lends. While the controller is missing or not formed, the port answers
 * nothing.
 *
 * <p>Fluid ports carry their own mode: input by default, and a sneak-click cycles through each of
 * the controller's advertised {@linkplain StructureControllerBlockEntity#outputChannels() output
 * channels} until it settles back at input; the port stores the chosen channel index.
 */
public class StructurePortBlockEntity extends BaseBlockEntity implements CapabilityHost, Inspectable {

	/**
	 * Stored as a position rather than a reference; it is resolved again on each query, so a
	 * removed controller reads as unlinked.
	 */
	private @Nullable BlockPos controller;
	/** Index into the controller's advertised channels; only meaningful as OUTPUT. */
	private int channel;

	public StructurePortBlockEntity(BlockPos pos, BlockState state) {
		super(ModStructures.PORT_TYPE.get(), pos, state);
	}

	// ==============================================================================================
	//   Pairing
	// ==============================================================================================

	/** Called by the controller: set when its structure forms, cleared when it dissolves. */
	void link(@Nullable BlockPos controllerPos) {
		// A repeat link with the same position does nothing, so relinking on a reform does not
		// mark the port dirty or drop cached capabilities.
		if (!Objects.equals(controllerPos, controller)) {
			controller = controllerPos;
			setChanged();
			invalidateCapabilityCache();
		}
	}

	/** The owning controller, only while it is formed. */
	public @Nullable StructureControllerBlockEntity controller() {
		if (controller == null || level == null) return null;
		// A stored link still answers null while the controller is unformed, which cuts every
		// capability without touching the link.
		return level.getBlockEntity(controller) instanceof StructureControllerBlockEntity c && c.isFormed() ? c : null;
	}

	// ==============================================================================================
	//   Direction
	// ==============================================================================================

	public boolean isOutput() { return getBlockState().getValue(StructurePortBlock.OUTPUT); }

	/** The channel an output port opens (index into the controller's channels). */
	public int channel() { return channel; }

	public void setChannel(int channel) {
		// Negative indexes are clamped to 0; the upper end is bounded only when the channel is
		// read.
		this.channel = Math.max(0, channel);
		setChanged();
		invalidateCapabilityCache();
	}

	/** One step through the modes — called server-side by the block's use. */
	void cycleMode(Player player) {
		StructureControllerBlockEntity c = controller();
		List<Component> channels = c == null ? List.of() : c.outputChannels();
		BlockState state = getBlockState();
		boolean output = state.getValue(StructurePortBlock.OUTPUT);
		// Input goes to output channel 0, then each next channel, then back to input. With no
		// channels this toggles between input and output at channel 0.
		if (!output) {
			output = true;
			channel = 0;
		} else if (channel + 1 < channels.size()) {
			channel++;
		} else {
			output = false;
			channel = 0;
		}
		// The mode is kept in the block state, so UPDATE_ALL tells neighbours and clients that the
		// port changed direction.
		level.setBlock(worldPosition, state.setValue(StructurePortBlock.OUTPUT, output), Block.UPDATE_ALL);
		setChanged();
		invalidateCapabilityCache(); // the capability side flips with the mode
		Component mode = !output
			? Component.translatable("block.criticality.fluid_port.input")
			: Component.translatable("block.criticality.fluid_port.output",
			channels.isEmpty() ? Component.literal("-") : channels.get(Math.min(channel, channels.size() - 1)));
		player.displayClientMessage(mode, true);
	}

	// ==============================================================================================
	//   Capabilities: answered by the controller
	// ==============================================================================================

	@Override
	public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
		StructureControllerBlockEntity c = controller();
		// Each port answers only the handler type that matches its own kind, whatever the
		// controller offers.
		return c != null && is(StructurePortBlock.Kind.FLUID) ? c.portFluids(this, side) : null;
	}

	@Override
	public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
		StructureControllerBlockEntity c = controller();
		return c != null && is(StructurePortBlock.Kind.ENERGY) ? c.portEnergy(this, side) : null;
	}

	@Override
	public @Nullable ItemHandler itemHandler(@Nullable Direction side) {
		StructureControllerBlockEntity c = controller();
		return c != null && is(StructurePortBlock.Kind.ITEM) ? c.portItems(this, side) : null;
	}

	@Override
	public void inspect(Inspection out, BlockPos pos) {
		StructureControllerBlockEntity c = controller();
		if (is(StructurePortBlock.Kind.FLUID)) {
			if (!isOutput()) {
				out.word("mode", "port.input", Inspection.Tone.NORMAL);
			} else {
				// Same clamp as cycleMode, so a stale channel shows the last listed channel.
				java.util.List<Component> channels = c == null ? java.util.List.of() : c.outputChannels();
				out.word("mode", "port.output", Inspection.Tone.NORMAL,
					channels.isEmpty() ? "-" : Inspection.arg(channels.get(Math.min(channel, channels.size() - 1))));
			}
			// The tanks behind the port, shown in either mode.
			FluidHandler fluids = fluidHandler(null);
			if (fluids != null) Inspector.tanks(fluids, out);
		} else if (is(StructurePortBlock.Kind.ENERGY)) {
			// The buffer behind the port and which way it moves energy.
			EnergyHandler energy = energyHandler(null);
			if (energy != null) {
				out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"));
				out.word("mode", energy.canExtract() ? "port.energy_out" : "port.energy_in", Inspection.Tone.NORMAL);
			}
		}
		if (c == null) {
			out.note("port.unlinked", Inspection.Tone.WARNING);
			return;
		}
		// The controller's report is added after the port's own lines, with the inspected position
		// passed on.
		out.heading("part_of", Inspection.key(c.getBlockState().getBlock().getDescriptionId()));
		// Append the controller's own report.
		c.inspect(out, pos);
	}

	/** A use of an access port, forwarded behind the formed-check (see {@link StructureControllerBlockEntity#useAccessPort}). */
	void use(Player player, InteractionHand hand) {
		StructureControllerBlockEntity c = controller();
		if (c == null) {
			player.displayClientMessage(Component.translatable("structure.criticality.not_formed"), true);
			return;
		}
		c.useAccessPort(this, player, hand);
	}

	private boolean is(StructurePortBlock.Kind kind) {
		return getBlockState().getBlock() instanceof StructurePortBlock port && port.kind() == kind;
	}

	// ==============================================================================================
	//   Data — pairing and channel persist; nothing travels to clients
	// ==============================================================================================

	@Override
	protected void readData(CompoundTag data, DataContext ctx) {
		// With no stored controller the port loads as unlinked; a missing Channel key reads as 0.
		controller = data.contains("Controller") ? BlockPos.of(data.getLong("Controller")) : null;
		channel = data.getInt("Channel");
	}

	@Override
	protected void writeData(CompoundTag data, DataContext ctx) {
		if (controller != null) data.putLong("Controller", controller.asLong());
		data.putInt("Channel", channel);
	}

	/**
	 * Nothing is synced to clients; the mode reaches them through the OUTPUT block state.
	 */
	@Override
	protected void writeSync(CompoundTag data, DataContext ctx) {}

	@Override
	protected void readSync(CompoundTag data, DataContext ctx) {}
}
