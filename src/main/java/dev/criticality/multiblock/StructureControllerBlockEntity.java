package dev.criticality.multiblock;

import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * A block acting as the centre of a <b>formed multiblock</b>.
 *
 * <h3>The two states</h3>
 * A structure is either formed or not: {@link #formedTick(StructureLayout)} runs only when there is a
 * layout to act on, {@link #idleTick()} every tick while there is not. The periodic rescan runs in
 * {@code serverTick} before the split, because that is what notices the transitions.
 *
 * <h3>Form detection</h3>
 * Every {@value #RESCAN_INTERVAL_IDLE} ticks while unformed ({@value #RESCAN_INTERVAL_FORMED} while
 * formed) this scans for its {@link StructureType} via {@link StructureScanner}. Forming claims the
 * structure footprint in {@link StructureRegistry} and links the ports; a rescan that finds the same
 * shape updates the layout in place without unforming.
 *
 * <h3>Client sync</h3>
 * Form state and bounds are pushed to clients through the sync tag, so the render bounding box can
 * cover the whole structure on the client as well.
 */
public abstract class StructureControllerBlockEntity extends MachineBlockEntity implements Inspectable {

	/**
	 * The idle interval is shorter so an unformed structure notices completion sooner; a formed
	 * one relies on requestRescan for quick reaction to block changes.
	 */
	private static final int RESCAN_INTERVAL_IDLE = 40, RESCAN_INTERVAL_FORMED = 100;
	private static final DustParticleOptions ERROR_DUST = new DustParticleOptions(new Vector3f(1f, 0.25f, 0.15f), 1.2f);

	private @Nullable StructureLayout layout;
	private @Nullable Bounds formedBounds;
	private @Nullable StructureError error;
	/**
	 * Starts at 1 so the first server tick after load scans at once and restores the layout, which
	 * is not saved to disk.
	 */
	private int rescanIn = 1;

	/**
	 * Client-side mirror of the form state, filled only by readSync; the server never reads these
	 * two fields.
	 */
	private boolean clientFormed;
	private @Nullable Bounds clientBounds;

	protected StructureControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	// ==============================================================================================
	//   Hooks
	// ==============================================================================================

	/** The structure type to scan for — asked on every rescan. */
	protected abstract StructureType structureType();

	/** The {@link StructureType} this controller scans for. */
	public final StructureType structureRules() { return structureType(); }

	/** One server tick, while a valid {@link StructureLayout} exists. */
	protected abstract void formedTick(StructureLayout structure);

	/** One server tick, while there is no formed structure. */
	protected void idleTick() {}

	/** A successful form — after the layout is claimed and the ports are linked. */
	protected void onFormed(StructureLayout structure) {}

	/**
	 * The structure last formed over {@code bounds} and that frame is going away, because the shape
	 * broke, changed its bounds, or the controller itself was broken. Return whether the dissolution is
	 * finished: {@code true} forgets the frame, {@code false} keeps {@link #formedBounds()} after a failed
	 * scan. The result is ignored when the frame is replaced by a new form or the controller is broken.
	 * Default: nothing to wait for.
	 */
	protected boolean onDissolved(Bounds bounds) { return true; }

	/** A formed structure stopped being formed. */
	protected void onUnformed() {}

	/**
	 * The layout was re-read with the same shape (same bounds, same port positions, same interior role
	 * counts). Refresh anything derived from the layout here.
	 */
	protected void onRescan(StructureLayout layout) {}

	protected abstract void readController(CompoundTag data, DataContext ctx);

	protected abstract void writeController(CompoundTag data, DataContext ctx);

	/** Sync extras — the base adds the form state and bounds before calling this. */
	protected void writeControllerSync(CompoundTag data, DataContext ctx) {}

	protected void readControllerSync(CompoundTag data, DataContext ctx) {}

	// ==============================================================================================
	//   Tick
	// ==============================================================================================

	@Override
	protected final void serverTick() {
		// The rescan runs before the formed/idle split so that a form or break found this tick is
		// acted on in the same tick.
		if (--rescanIn <= 0) {
			// The interval is picked from the state before the scan, so a structure that forms now
			// is scanned again after 40 ticks, not 100.
			rescanIn = layout == null ? RESCAN_INTERVAL_IDLE : RESCAN_INTERVAL_FORMED;
			rescan();
		}
		if (layout != null) {
			formedTick(layout);
		} else {
			// No formed structure, so the machine is not active.
			setActive(false);
			idleTick();
		}
	}

	/**
	 * The bounds this controller last formed over. Saved to disk and kept after the structure breaks
	 * until {@link #onDissolved(Bounds)} reports the dissolution finished.
	 * @return the last frame this controller formed, or {@code null} if there is none
	 */
	public @Nullable Bounds formedBounds() { return formedBounds; }

	/**
	 * Asks for a scan within the next two ticks instead of the next scheduled one. Harmless without
	 * changes: an unchanged shape keeps the layout.
	 */
	public void requestRescan() { rescanIn = Math.min(rescanIn, 2); }

	/**
	 * Runs a shape scan <em>now</em> and answers whether the structure is now formed, without waiting
	 * for the next scheduled scan. Server-side only; false on the client.
	 */
	public boolean formNow() {
		if (level == null || level.isClientSide()) return false;
		rescan();
		return layout != null;
	}

	/** The problem found by the last failed scan, also what {@link #explainTo} prints. */
	public @Nullable StructureError formError() { return error; }

	private void rescan() {
		// Runs with the current level and this block's position; the scanner decides both the
		// layout and the first error.
		StructureScanner.Result result = StructureScanner.scan(level, worldPosition, structureType());
		if (result.formed()) {
			error = null;
			// Same shape means no release, claim or port relinking; only the fresh layout replaces
			// the old one and onRescan runs.
			if (layout != null && layout.sameShape(result.layout())) {
				layout = result.layout();
				onRescan(layout);
			} else {
				form(result.layout());
			}
		} else if (result.error() != null) {
			error = result.error();
			if (layout != null) {
				StructureLayout old = layout;
				// The layout is cleared before the release and the unlink, so isFormed is already
				// false when ports and hooks run.
				layout = null;
				StructureRegistry.release(level, old.bounds(), worldPosition);
				linkPorts(old, false);
				onUnformed();
				syncToClients();
			}
			// The frame is forgotten only once onDissolved reports the dissolution finished.
			if (formedBounds != null && onDissolved(formedBounds)) {
				formedBounds = null;
				setChanged();
			}
		}
		// No formed layout and no error: keep the current state.
	}

	private void form(StructureLayout found) {
		// A reform with a different shape must free the old footprint first; otherwise claims
		// outside the new bounds would stay pointing here.
		if (layout != null) {
			// Drop the previous claim and port links before claiming the new shape.
			StructureRegistry.release(level, layout.bounds(), worldPosition);
			linkPorts(layout, false);
		}
		// Only a frame with different bounds is dissolved; reforming over the same bounds keeps
		// the frame, and the result is ignored here.
		if (formedBounds != null && !formedBounds.equals(found.bounds())) onDissolved(formedBounds);
		layout = found;
		formedBounds = found.bounds();
		// The claim comes before onFormed so hooks and neighbours already see the new ownership.
		StructureRegistry.claim(level, found.bounds(), worldPosition);
		linkPorts(found, true);
		onFormed(found);
		setChanged();
		syncToClients();
	}

	/** This controller is being broken: dissolve eagerly. */
	void onBroken() {
		// Same teardown as a failed scan, but with no sync to clients, since the block is leaving.
		if (layout != null) {
			StructureLayout old = layout;
			layout = null;
			StructureRegistry.release(level, old.bounds(), worldPosition);
			linkPorts(old, false);
			onUnformed();
		}
		if (formedBounds != null) {
			onDissolved(formedBounds); // the result is moot: this controller is leaving
			formedBounds = null;
		}
	}

	private void linkPorts(StructureLayout structure, boolean link) {
		for (BlockPos worldPos : structure.ports()) {
			// Ports in unloaded chunks are skipped rather than loaded; they keep whatever link
			// they last stored.
			if (!level.isLoaded(worldPos)) continue;
			if (level.getBlockEntity(worldPos) instanceof StructurePortBlockEntity port) {
				port.link(link ? worldPosition : null);
			}
		}
	}

	// ==============================================================================================
	//   Access
	// ==============================================================================================

	public boolean isFormed() { return level != null && level.isClientSide() ? clientFormed : layout != null; }

	public @Nullable StructureLayout layout() { return layout; }

	/** The bounds of the currently formed structure: the layout's on the server, the synced ones on the
	 *  client; {@code null} while not formed. */
	public @Nullable Bounds structureBounds() {
		// The client has no layout, so it uses the bounds received in the sync tag instead.
		return level != null && level.isClientSide() ? clientBounds : layout != null ? layout.bounds() : null;
	}

	/** Chat diagnosis: fresh scan, then the first concrete problem if the structure did not form. */
	public void explainTo(ServerPlayer player) {
		// The scan runs eagerly, so a command can form or unform the structure as a side effect.
		rescan();
		if (layout != null) return;
		if (error == null) {
			player.displayClientMessage(Component.translatable("structure.criticality.not_formed"), true);
			return;
		}
		BlockPos at = error.pos();
		player.displayClientMessage(Component.translatable("structure.criticality.problem",
			error.message(), at.getX(), at.getY(), at.getZ()), false);

		// Particles at the corners of the block that failed, sent to this player only.
		if (level instanceof ServerLevel serverLevel) {
			for (int i = 0; i < 8; i++) {
				// Bits 0, 1 and 2 of i pick the low or high side on x, y and z, so 0..7 covers all
				// eight corners, set 0.02 out from the block faces.
				double x = at.getX() + ((i & 1) == 0 ? -0.02 : 1.02);
				double y = at.getY() + ((i & 2) == 0 ? -0.02 : 1.02);
				double z = at.getZ() + ((i & 4) == 0 ? -0.02 : 1.02);
				serverLevel.sendParticles(player, ERROR_DUST, true, x, y, z, 6, 0.05, 0.05, 0.05, 0.0);
			}
			// The block center too.
			serverLevel.sendParticles(player, ERROR_DUST, true,
				at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.0);
		}
	}

	// ==============================================================================================
	//   Inspection
	// ==============================================================================================

	@Override
	public void inspect(Inspection out, BlockPos pos) {
		// A local copy, so the null check and the later use read the same value.
		StructureLayout formed = layout;
		if (formed == null) {
			out.word("structure", "not_formed", Inspection.Tone.ALARM);
			if (error != null) {
				out.component(error.message(), Inspection.Tone.WARNING);
				BlockPos at = error.pos();
				out.word("at", "position", Inspection.Tone.WARNING,
					String.valueOf(at.getX()), String.valueOf(at.getY()), String.valueOf(at.getZ()));
			}
			return;
		}
		inspectFormed(out, formed, pos);
	}

	/**
	 * Formed-state report — the form state plus the size; controllers override to append their own
	 * lines. {@code pos} is the inspected block.
	 */
	protected void inspectFormed(Inspection out, StructureLayout formed, BlockPos pos) {
		Bounds bounds = formed.bounds();
		out.word("structure", "formed", Inspection.Tone.GOOD);
		out.word("size", "dimensions", Inspection.Tone.NORMAL,
			String.valueOf(bounds.width()), String.valueOf(bounds.height()), String.valueOf(bounds.depth()));
	}

	// ==============================================================================================
	//   Ports route through the controller
	// ==============================================================================================

	/** What a fluid port answers when asked for fluids. Default: nothing. */
	public @Nullable FluidHandler portFluids(StructurePortBlockEntity port, @Nullable Direction side) { return null; }

	/** What an energy port answers when asked for energy. Default: nothing. */
	public @Nullable EnergyHandler portEnergy(StructurePortBlockEntity port, @Nullable Direction side) { return null; }

	/** What an access port answers when asked for items. Default: nothing. */
	public @Nullable ItemHandler portItems(StructurePortBlockEntity port, @Nullable Direction side) { return null; }

	/**
	 * A main-hand use of an access port on a formed structure (bare hand without sneaking, or a held
	 * item while sneaking). Default: nothing happens.
	 */
	public void useAccessPort(StructurePortBlockEntity port, Player player, InteractionHand hand) {}

	/**
	 * What the fluid ports' sneak click may cycle through, in order — {@link StructurePortBlockEntity}
	 * answers with the element at its stored channel. Default: no named outputs.
	 */
	public List<Component> outputChannels() { return List.of(); }

	// ==============================================================================================
	//   Render — the structure is larger than this block
	// ==============================================================================================

	public AABB getRenderBoundingBox() {
		Bounds bounds = structureBounds();
		// With no bounds the box covers just this block; the max corner adds 1 because bounds are
		// inclusive block positions.
		BlockPos min = bounds == null ? worldPosition : bounds.min(), max = bounds == null ? worldPosition : bounds.max();
		return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
	}

	// ==============================================================================================
	//   Data
	// ==============================================================================================

	@Override
	protected final void readData(CompoundTag data, DataContext ctx) {
		// Only the frame is saved; the layout is rebuilt by the first scan after load.
		formedBounds = Bounds.load(data, "StructureBounds");
		readController(data, ctx);
	}

	@Override
	protected final void writeData(CompoundTag data, DataContext ctx) {
		if (formedBounds != null) formedBounds.save(data, "StructureBounds");
		writeController(data, ctx);
	}

	@Override
	protected final void writeSync(CompoundTag data, DataContext ctx) {
		// An unformed controller writes no Formed key, so the client reads false and clears its
		// bounds.
		if (layout != null) {
			data.putBoolean("Formed", true);
			layout.bounds().save(data, "Bounds");
		}
		writeControllerSync(data, ctx);
	}

	@Override
	protected final void readSync(CompoundTag data, DataContext ctx) {
		clientFormed = data.getBoolean("Formed");
		clientBounds = clientFormed ? Bounds.load(data, "Bounds") : null;
		readControllerSync(data, ctx);
	}

	/** Belt and suspenders: registrations are weak-keyed to the level, but dead entries are ugly state. */
	@Override
	public void setRemoved() {
		// Only the claim is dropped here; the ports keep their link, and controller() then answers
		// null because the block entity is gone.
		if (level != null && !level.isClientSide() && layout != null) {
			StructureRegistry.release(level, layout.bounds(), worldPosition);
		}
		super.setRemoved();
	}
}
