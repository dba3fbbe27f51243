package dev.criticality.multiblock;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * The detected anatomy of a formed structure.
 *
 * @param bounds    the footprint
 * @param controller the controller block
 * @param ports     positions of attached {@link StructurePortBlock}s
 * @param interior  role -> world positions carrying it
 */
public record StructureLayout(Bounds bounds, BlockPos controller, List<BlockPos> ports,
							  Map<String, List<BlockPos>> interior) {

	public List<BlockPos> role(String tag) { return interior.getOrDefault(tag, Collections.emptyList()); }

	public int count(String tag) { return role(tag).size(); }

	/**
	 * True if {@code other} has the <em>same shape</em> — identical footprint, identical port positions,
	 * identical interior roles with identical counts. Interior roles are compared by count, not by
	 * position.
	 */
	public boolean sameShape(StructureLayout other) {
		// Ports are compared as ordered lists, so the same positions in a different order count as
		// a different shape.
		if (!bounds.equals(other.bounds) || !ports.equals(other.ports)
			|| interior.size() != other.interior.size()) return false;
		for (Map.Entry<String, List<BlockPos>> entry : interior.entrySet()) {
			// Equal map sizes plus every key found with the same count mean equal key sets; a
			// missing key counts 0 and fails if the other count is nonzero.
			if (entry.getValue().size() != other.count(entry.getKey())) return false;
		}
		return true;
	}
}
