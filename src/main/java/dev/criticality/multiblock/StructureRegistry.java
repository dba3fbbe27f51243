package dev.criticality.multiblock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * World-scoped claims: which blocks belong to a formed structure and which controller owns them.
 * Any block can ask "who controls me?" in O(1).
 *
 * Entries are keyed by {@link Level} weakly, so dead worlds release their maps. Controllers claim
 * their bounds when they form and release them when they unform or are removed.
 */
public final class StructureRegistry {

	/**
	 * Per level, a packed block position mapped to its owning controller; one block has one owner,
	 * and the last claim wins.
	 */
	private static final Map<Level, Map<Long, BlockPos>> MEMBERS = new WeakHashMap<>();

	private StructureRegistry() {}

	private static Map<Long, BlockPos> members(Level level) {
		return MEMBERS.computeIfAbsent(level, l -> new HashMap<>());
	}

	/** Marks every block of {@code bounds} as owned by {@code controller}. */
	public static void claim(Level level, Bounds bounds, BlockPos controller) {
		Map<Long, BlockPos> members = members(level);
		for (BlockPos pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
			// A block already claimed by another controller is taken over, so overlapping
			// footprints go to the controller that formed last.
			members.put(pos.asLong(), controller);
		}
	}

	/** Drops {@code controller}'s claim over {@code bounds} — entries owned by another controller stay. */
	public static void release(Level level, Bounds bounds, BlockPos controller) {
		Map<Long, BlockPos> members = members(level);
		for (BlockPos pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
			// The two-argument remove only deletes entries that still point at this controller, so
			// releasing after a takeover leaves the new owner's claim.
			members.remove(pos.asLong(), controller);
		}
	}

	/** The controller a block belongs to, or {@code null} if nothing claims it. */
	public static @Nullable BlockPos controllerAt(Level level, BlockPos pos) {
		// This creates an empty map for a level the first time it is queried.
		return members(level).get(pos.asLong());
	}

	/**
	 * A block changed: make sure the controller covering it (if any) re-scans soon. Server-side only.
	 */
	public static void changed(Level level, BlockPos pos) {
		// Claims are made only on the server, so client levels are skipped instead of filling
		// empty maps.
		if (level.isClientSide()) return;
		BlockPos controller = controllerAt(level, pos);
		if (controller != null && level.getBlockEntity(controller) instanceof StructureControllerBlockEntity c) {
			c.requestRescan();
		}
	}
}
