package dev.criticality.multiblock;

import dev.criticality.content.industrial.IndustrialPillarBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holograms: a pure-data block layout, with every position spelled out in
 * coordinates relative to the layout's origin. Rotating it means mapping each
 * point through the same transform in both directions, so a build and a
 * lookup agree on where every block belongs.
 *
 * Blueprints are also the source of each structure's <em>form</em>: the
 * zone of every block is derived from the layout and the controller's
 * structure rules.
 */
public final class Blueprint {

    /** One coordinate point, receiving a single block. */
    public interface Layout {
        void place(int x, int y, int z, BlockState state);

        /** Removes whatever was placed here, if anything. */
        void clear(int x, int y, int z);
    }

    /** A block placed at a specific point in the layout. */
    public record Entry(BlockPos pos, BlockState state) {}

    private final String id;
    private final int width;
    private final int height;
    private final int depth;
    private final Consumer<Layout> builder;
    private @Nullable List<Entry> entries;
    private @Nullable Map<BlockPos, BlockState> byPosition;
    /** Memoised form, computed on first use. */
    private volatile @Nullable Zones zones;

    public Blueprint(String id, int width, int height, int depth, Consumer<Layout> builder) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.builder = builder;
    }

    public String id() {
        return id;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public Component name() {
        return Component.translatable("blueprint.criticality." + id);
    }

    /** Every block, with its coordinates. Built on first use and memoised. */
    public List<Entry> entries() {
        // Built lazily and without locking; the builder runs once per call that finds this null,
        // so concurrent first calls may each run it.
        if (entries == null) {
            // A LinkedHashMap keeps placement order for the entry list, and a later place at the
            // same point overwrites the earlier state without moving it.
            Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            builder.accept(new Layout() {
                @Override
                public void place(int x, int y, int z, BlockState state) {
                    blocks.put(new BlockPos(x, y, z), state);
                }

                @Override
                public void clear(int x, int y, int z) {
                    blocks.remove(new BlockPos(x, y, z));
                }
            });
            // Upright pillars with no vertical neighbour are laid along the
            // run of their horizontal neighbours.
            List<Entry> list = new ArrayList<>(blocks.size());
            // Each pillar is judged against the raw layout, so a pillar's new axis never depends
            // on a neighbour that was already re-laid.
            blocks.forEach((pos, state) -> list.add(new Entry(pos, alongRun(blocks, pos, state))));
            // Callers get a read-only list, so the memoised entries cannot be edited through it.
            entries = Collections.unmodifiableList(list);
        }
        return entries;
    }

    /** A post stands: nothing above or below, and it touches something
     *  horizontally along one axis. Lay it along that axis. */
    private static BlockState alongRun(
            Map<BlockPos, BlockState> blocks, BlockPos pos, BlockState state) {
        // Only upright industrial pillars are candidates; every other block, and pillars already
        // lying along X or Z, pass through unchanged.
        if (!(state.getBlock() instanceof IndustrialPillarBlock)
                || state.getValue(IndustrialPillarBlock.AXIS)
                        != Direction.Axis.Y) {
            return state;
        }
        // A pillar stacked on or under another of the same block is part of a column and stays
        // upright.
        if (same(blocks, pos, state, Direction.UP) || same(blocks, pos, state, Direction.DOWN)) {
            return state;
        }
        boolean east = same(blocks, pos, state, Direction.EAST)
                || same(blocks, pos, state, Direction.WEST);
        boolean south = same(blocks, pos, state, Direction.SOUTH)
                || same(blocks, pos, state, Direction.NORTH);
        // Neighbours on both horizontal axes, or on neither, give no single run to follow, so the
        // post stays upright.
        if (east == south) {
            return state;
        }
        return state.setValue(IndustrialPillarBlock.AXIS,
                east ? Direction.Axis.X : Direction.Axis.Z);
    }

    private static boolean same(
            Map<BlockPos, BlockState> blocks, BlockPos pos, BlockState state, Direction side) {
        BlockState other = blocks.get(pos.relative(side));
        // Matches by block only, so a neighbour counts whatever its axis.
        return other != null && other.getBlock() == state.getBlock();
    }

    /** The block expected at a given local point, if the blueprint specifies one. */
    public @Nullable BlockState at(BlockPos local) {
        // Built once from entries(); a duplicate position keeps the later entry's state.
        if (byPosition == null) {
            Map<BlockPos, BlockState> map = new HashMap<>();
            for (Entry entry : entries()) {
                map.put(entry.pos(), entry.state());
            }
            byPosition = map;
        }
        return byPosition.get(local);
    }

    /** What kind of block is expected at a position. */
    public enum Zone {
        /** Inside the structure box, but not part of its wall. */
        CORE,
        /** Wall zone: a face of the structure box. */
        WALL,
        /** Edge zone: an edge of the structure box. */
        EDGE,
        /** Outside the structure box: the build itself, not a wall. */
        BUILDING;

        /** The blocks the wall rules govern. */
        public boolean free() {
            // Only wall and edge positions are judged by the structure's own predicates; core and
            // building positions must match the exact block.
            return this == WALL || this == EDGE;
        }
    }

    private record Zones(
            @Nullable StructureType type,
            @Nullable Bounds box,
            Map<BlockPos, Zone> zones) {}

    /** Memoised classification of every block into its zone. */
    private Zones classify() {
        // Read once into a local so a concurrent write between the check and the return cannot be
        // seen half way; two threads may both compute, and the last write wins.
        Zones cached = zones;
        if (cached != null) {
            return cached;
        }
        StructureType type = null;
        BlockPos controller = controller();
        if (controller != null) {
            BlockState state = at(controller);
            // A throwaway block entity is created only to ask for the structure rules; it is
            // placed nowhere.
            if (state.getBlock() instanceof EntityBlock block
                    && block.newBlockEntity(BlockPos.ZERO, state)
                            instanceof StructureControllerBlockEntity be) {
                type = be.structureRules();
            }
        }
        Bounds box = null;
        // With no controller, or a controller whose entity gives no rules, the box stays null and
        // every block classifies as BUILDING.
        if (type != null) {
            // Settling against the blueprint itself, with unspecified points
            // read as air.
            box = StructureScanner.box(StructureScanner.of(
                    local -> {
                        BlockState placed = at(local);
                        return placed == null
                                ? Blocks.AIR.defaultBlockState()
                                : placed;
                    }), controller, type);
        }

        Map<BlockPos, Zone> map = new HashMap<>();
        for (Entry entry : entries()) {
            Zone zone;
            BlockPos pos = entry.pos();
            // Also reached with a null box, so type is non-null whenever the later branches read
            // it.
            if (box == null || !box.contains(pos)) {
                // Outside the box it cannot be shell or core.
                zone = Zone.BUILDING;
            } else if (!box.isShell(pos)) {
                zone = Zone.CORE;
            } else {
                BlockState state = entry.state();
                // The scanner's own predicates; window glass counts as wall
                // everywhere but on an edge.
                boolean wallish = type.isCasing(state)
                        || StructureScanner.isSolidWall(
                                EmptyBlockGetter.INSTANCE, pos, state);
                // Window glass on an edge does not count as wall, so an edge window falls through
                // to CORE unless it is also casing or solid wall.
                boolean windowish = !box.isEdge(pos) && StructureScanner.isWindow(state);
                // A shell position that is neither wall nor window is classed CORE.
                zone = !wallish && !windowish ? Zone.CORE
                        : box.isEdge(pos) ? Zone.EDGE : Zone.WALL;
            }
            map.put(pos, zone);
        }
        Zones result = new Zones(type, box, map);
        zones = result;
        return result;
    }

    public Zone zone(BlockPos local) {
        // Any point with no entry, including air, reads as BUILDING.
        return classify().zones().getOrDefault(local, Zone.BUILDING);
    }

    /** Whether any part of the layout is building space rather than wall. */
    public boolean hasBuilding() {
        return classify().zones().containsValue(Zone.BUILDING);
    }

    /** The form this blueprint draws, as the scanner would describe it. */
    public @Nullable StructureType structureType() {
        return classify().type();
    }

    /** The box this blueprint settles to. */
    public @Nullable Bounds structureBox() {
        return classify().box();
    }

    /** Whether a concrete block satisfies this zone's rules. */
    public boolean accepts(Zone zone, BlockGetter level, BlockPos pos,
            BlockState state) {
        StructureType type = structureType();
        if (type == null) {
            // With no structure rules there is nothing to judge by, so every block is refused.
            return false;
        }
        return switch (zone) {
            case EDGE -> StructureScanner.isEdgeBlock(type, level, pos, state);
            case WALL -> StructureScanner.isFaceBlock(type, level, pos, state);
            // CORE and BUILDING are never accepted here; those positions are compared block for
            // block.
            default -> false;
        };
    }

    /** Converts an absolute position back to blueprint-local coordinates. */
    public static BlockPos toLocal(BlockPos world, BlockPos origin, Direction facing) {
        // toWorld applies rotation(facing); the inverse is its inverse.
        return world.subtract(origin).rotate(
                switch (rotation(facing)) {
                    // Clockwise and counter-clockwise quarter turns swap; a half turn and no turn
                    // are their own inverse.
                    case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
                    case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
                    default -> rotation(facing);
                });
    }

    /** The rotation about Y that carries a south-facing layout to one
     *  facing the given horizontal direction. */
    public static Rotation rotation(Direction facing) {
        return switch (facing) {
            // WEST and EAST take opposite quarter turns so that south maps to each; SOUTH and any
            // non-horizontal value fall through to no rotation.
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * The origin for a layout anchored at {@code anchor}: the anchor shifted
     * back {@code width/2} along the layout's x, rotated to the facing.
     */
    public BlockPos origin(BlockPos anchor, Direction facing) {
        // Integer halving: a width of 7 shifts the origin back 3, centring the anchor on x = 3.
        return anchor.subtract(new BlockPos(width / 2, 0, 0).rotate(rotation(facing)));
    }

    /** Blueprint-local coordinates mapped to absolute ones. */
    public static BlockPos toWorld(BlockPos local, BlockPos origin, Direction facing) {
        return origin.offset(local.rotate(rotation(facing)));
    }

    /** Where the controller is within the layout. Found rather than assumed,
     *  so a layout may put it anywhere. */
    public @Nullable BlockPos controller() {
        // First entry in placement order wins if a layout holds more than one controller.
        for (Entry entry : entries()) {
            if (entry.state().getBlock() instanceof StructureControllerBlock) {
                return entry.pos();
            }
        }
        return null;
    }

    /** Places the whole structure for the given facing, controllers last. */
    public void build(Level level, BlockPos origin, Direction facing) {
        Rotation rotation = rotation(facing);
        // Controllers last.
        for (boolean controllersOnly : new boolean[] {false, true}) {
            for (Entry entry : entries()) {
                boolean isController = entry.state().getBlock()
                        instanceof StructureControllerBlock;
                if (isController == controllersOnly) {
                    level.setBlock(
                            toWorld(entry.pos(), origin, facing),
                            entry.state().rotate(rotation),
                            Block.UPDATE_ALL);
                }
            }
        }
    }
}
