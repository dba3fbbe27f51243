package dev.criticality.multiblock;

import dev.criticality.content.machine.MachineBlock;
import dev.criticality.registry.ModTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Finds a {@link StructureType} at a controller block. Every rule is data supplied by the type.
 *
 * <p>Detection:
 * <ol>
 *   <li>try each side of the controller, the side opposite its facing first and its facing last;</li>
 *   <li>from that neighbour, fill the connected {@linkplain StructureType#interiorRole interior blocks}, and also
 *       try a fill through casing and interior blocks;</li>
 *   <li>inflate each sealed fill by one block to get the hull;</li>
 *   <li>check the hull (loaded chunks, edge, shell, ports, one controller, optional
 *       {@link StructureType#validate extra rules}), keeping the best-scoring rejection if nothing forms.</li>
 * </ol>
 */
public final class StructureScanner {
    /** Minimum destroy speed for an untagged block to count as solid wall. */
    private static final float WALL_HARDNESS = 1.5F;

    private StructureScanner() {
    }

    /** The outcome of a scan: a formed layout, a specific rejection, or neither when part of the area is not loaded. */
    public record Result(@Nullable StructureLayout layout, @Nullable StructureError error) {
        public boolean formed() {
            return this.layout != null;
        }
    }

    /** The only world access scanning performs. Read-only. */
    public interface Reader {
        /** The block at {@code pos}. */
        BlockState state(BlockPos pos);

        /** Whether {@code pos} is loaded. Unloaded space must never scan as air. */
        boolean loaded(BlockPos pos);

        /** The block getter used for hardness and collision-shape checks. */
        BlockGetter shapes();
    }

    public static Reader of(Level level) {
        return new Reader() {
            @Override
            public BlockState state(BlockPos pos) {
                return level.getBlockState(pos);
            }

            @Override
            public boolean loaded(BlockPos pos) {
                return level.isLoaded(pos);
            }

            @Override
            public BlockGetter shapes() {
                return level;
            }
        };
    }

    /** Reads blocks from a function; every position counts as loaded. */
    public static Reader of(Function<BlockPos, BlockState> blocks) {
        return new Reader() {
            @Override
            public BlockState state(BlockPos pos) {
                return blocks.apply(pos);
            }

            @Override
            public boolean loaded(BlockPos pos) {
                return true;
            }

            @Override
            public BlockGetter shapes() {
                return EmptyBlockGetter.INSTANCE;
            }
        };
    }

    /**
     * Whether a block counts as a generic solid wall: not air, fluid or a block entity, and either tagged
     * {@link ModTags#STRUCTURE_SHELL} or hard enough, not ignited by lava and a full collision cube.
     */
    public static boolean isSolidWall(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) {
            return false;
        }

        if (state.is(ModTags.STRUCTURE_SHELL)) {
            return true;
        }

        return state.getDestroySpeed(level, pos) >= WALL_HARDNESS
                && !state.ignitedByLava()
                && state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * The see-through members of a shell: the {@link StructureGlassBlock} family plus any block joining
     * {@link ModTags#STRUCTURE_WINDOWS}.
     */
    public static boolean isWindow(BlockState state) {
        return state.getBlock() instanceof StructureGlassBlock || state.is(ModTags.STRUCTURE_WINDOWS);
    }

    /** An edge cell must be the type's casing or a solid wall. */
    public static boolean isEdgeBlock(StructureType type, BlockGetter level, BlockPos pos, BlockState state) {
        return type.isCasing(state) || isSolidWall(level, pos, state);
    }

    /** A face cell may be the casing, a type-specific face block, a window or a solid wall. */
    public static boolean isFaceBlock(StructureType type, BlockGetter level, BlockPos pos, BlockState state) {
        if (type.isCasing(state) || type.isFaceBlock(state) || isWindow(state)) {
            return true;
        }

        return isSolidWall(level, pos, state);
    }

    public static Result scan(Level level, BlockPos controller, StructureType type) {
        return scan(of(level), controller, type, level);
    }

    /**
     * The inflated box of the best-scoring interior next to {@code controller}, or {@code null} when none is found.
     */
    @Nullable
    public static Bounds box(Reader reader, BlockPos controller, StructureType type) {
        Fill best = null;

        for (Direction direction : order(reader.state(controller))) {
            for (Fill fill : fills(reader, controller.relative(direction), type)) {
                if (best == null || fill.score > best.score) {
                    best = fill;
                }
            }
        }

        return best == null ? null : inflate(best.box);
    }

    /**
     * Detects the structure around {@code controller}. {@code level} gates on chunk presence and runs the type's extra
     * validation; {@code null} skips both.
     */
    public static Result scan(Reader reader, BlockPos controller, StructureType type, @Nullable Level level) {
        // A rejection is kept only if its fill scored strictly higher, so on a tie the side tried
        // first wins; -1 lets a zero-score rejection be kept.
        Result best = null;
        int bestScore = -1;
        boolean unloaded = false;

        for (Direction direction : order(reader.state(controller))) {
            BlockPos start = controller.relative(direction);

            // An unloaded neighbour marks the scan as unloaded rather than failed, so a partly
            // loaded machine is never reported as open.
            if (!reader.loaded(start)) {
                unloaded = true;
                continue;
            }

            Fill flood = fill(reader, start, type);
            Fill solid = solidFill(reader, start, type);

            // If either fill ran into unloaded space, neither fill from this side is checked,
            // since a hull judged on part of the world could be wrongly rejected.
            if ((flood != null && flood.unloaded) || (solid != null && solid.unloaded)) {
                unloaded = true;
                continue;
            }

            for (Fill fill : fills(reader, start, type, flood, solid)) {
                Result result = check(reader, controller, type, fill, level);

                // The first formed result wins outright, so side order decides which interior
                // forms when several would.
                if (result.formed()) {
                    return result;
                }

                // A result with neither layout nor error means the hull reached unloaded chunks;
                // it counts as unloaded and never as the best rejection.
                if (result.error() == null) {
                    unloaded = true;
                    continue;
                }

                if (fill.score > bestScore) {
                    best = result;
                    bestScore = fill.score;
                }
            }
        }

        if (best != null) {
            return best;
        }

        // With no rejection at all but some unloaded space, the result stays undecided so a later
        // scan can try again once chunks load.
        if (unloaded) {
            return new Result(null, null);
        }

        // No sealed fill was found from any side; the limits reported are the interior sizes, e.g.
        // maxWidth 7 and maxHeight 9 report 5, 7, 5.
        return fail(controller, "open", type.maxWidth - 2, type.maxHeight - 2, type.maxWidth - 2);
    }

    /** Sides to try: opposite the controller's facing first, the facing itself last. */
    private static List<Direction> order(BlockState controller) {
        List<Direction> order = new ArrayList<>(6);
        // Without a facing property every side is tried in Direction order.
        Direction facing = controller.hasProperty(MachineBlock.FACING) ? controller.getValue(MachineBlock.FACING) : null;

        if (facing != null) {
            order.add(facing.getOpposite());
        }

        for (Direction direction : Direction.values()) {
            // Facing and its opposite are skipped here so each side appears exactly once, giving
            // six entries.
            if (direction != facing && (facing == null || direction != facing.getOpposite())) {
                order.add(direction);
            }
        }

        if (facing != null) {
            order.add(facing);
        }

        return order;
    }

    /** A filled interior candidate with its box and a score counting cells with a non-empty role. */
    private record Fill(Set<BlockPos> cells, Bounds box, int score, boolean sealed, boolean unloaded) {
    }

    /** Flood-fills interior blocks from {@code start}, bounded by the interior size limits. */
    @Nullable
    private static Fill fill(Reader reader, BlockPos start, StructureType type) {
        BlockState first = reader.state(start);
        String firstRole = type.interiorRole(first);

        // A forbidden start block gives no fill, while an admitted start with an empty role gives
        // a fill with score 0.
        if (firstRole == null) {
            return null;
        }

        // The interior limits are two less than the hull limits because the hull adds one block on
        // each side.
        int maxAcross = type.maxWidth - 2;
        int maxUp = type.maxHeight - 2;
        Set<BlockPos> cells = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        cells.add(start);
        queue.add(start);
        int score = firstRole.isEmpty() ? 0 : 1;
        int minX = start.getX(), minY = start.getY(), minZ = start.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();

            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);

                // Cells already taken are skipped before the loaded check, so only new positions
                // are read.
                if (cells.contains(next)) {
                    continue;
                }

                if (!reader.loaded(next)) {
                    // The dummy box marks an unsealed, unloaded fill; callers drop it before the
                    // box is used.
                    return new Fill(cells, new Bounds(start, start), score, false, true);
                }

                String role = type.interiorRole(reader.state(next));

                if (role == null) {
                    continue;
                }

                minX = Math.min(minX, next.getX());
                minY = Math.min(minY, next.getY());
                minZ = Math.min(minZ, next.getZ());
                maxX = Math.max(maxX, next.getX());
                maxY = Math.max(maxY, next.getY());
                maxZ = Math.max(maxZ, next.getZ());

                // The box grows before the size check, so a fill stops as soon as one admitted
                // block would push any axis past its limit; that fill is not sealed.
                if (maxX - minX + 1 > maxAcross || maxZ - minZ + 1 > maxAcross || maxY - minY + 1 > maxUp) {
                    return new Fill(cells, new Bounds(start, start), score, false, false);
                }

                cells.add(next);
                queue.add(next);

                // Empty-role cells widen the fill without adding to the score, so fills rich in
                // real roles rank higher.
                if (!role.isEmpty()) {
                    score++;
                }
            }
        }

        // The interior's tight box; it is inflated to the hull later.
        Bounds box = new Bounds(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        return new Fill(cells, box, score, true, false);
    }

    private static List<Fill> fills(Reader reader, BlockPos start, StructureType type) {
        return fills(reader, start, type, fill(reader, start, type), solidFill(reader, start, type));
    }

    private static List<Fill> fills(Reader reader, BlockPos start, StructureType type, @Nullable Fill flood, @Nullable Fill solid) {
        List<Fill> fills = new ArrayList<>(2);

        // Only sealed fills that stayed within loaded space are candidates; the flood fill is
        // listed first.
        if (flood != null && flood.sealed && !flood.unloaded) {
            fills.add(flood);
        }

        if (solid != null && solid.sealed && !solid.unloaded) {
            fills.add(solid);
        }

        return fills;
    }

    /**
     * Fallback fill through casing and interior blocks, starting at a casing block that is also a valid interior block.
     * The outer layer of the filled box is taken as the hull, so the returned box is shrunk by one on every side.
     */
    @Nullable
    private static Fill solidFill(Reader reader, BlockPos start, StructureType type) {
        BlockState first = reader.state(start);

        // Air is excluded even when the type admits it as interior, so this fill only walks solid
        // casing that doubles as interior.
        if (first.isAir() || !type.isCasing(first) || type.interiorRole(first) == null) {
            return null;
        }

        Set<BlockPos> cells = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        cells.add(start);
        queue.add(start);
        int score = 0;
        int minX = start.getX(), minY = start.getY(), minZ = start.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();

            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);

                if (cells.contains(next)) {
                    continue;
                }

                if (!reader.loaded(next)) {
                    return new Fill(cells, new Bounds(start, start), score, false, true);
                }

                BlockState state = reader.state(next);
                // Air never counts here, so the fill runs through blocks and does not leak into
                // open space.
                String role = state.isAir() ? null : type.interiorRole(state);

                if (role == null && !type.isCasing(state)) {
                    continue;
                }

                minX = Math.min(minX, next.getX());
                minY = Math.min(minY, next.getY());
                minZ = Math.min(minZ, next.getZ());
                maxX = Math.max(maxX, next.getX());
                maxY = Math.max(maxY, next.getY());
                maxZ = Math.max(maxZ, next.getZ());

                // Limits are the full hull sizes, since this fill includes the casing layer
                // itself.
                if (maxX - minX + 1 > type.maxWidth || maxZ - minZ + 1 > type.maxWidth || maxY - minY + 1 > type.maxHeight) {
                    return new Fill(cells, new Bounds(start, start), score, false, false);
                }

                cells.add(next);
                queue.add(next);

                if (role != null && !role.isEmpty()) {
                    score++;
                }
            }
        }

        // At least one inner cell must remain on every axis once the hull layer is stripped.
        if (maxX - minX < 2 || maxY - minY < 2 || maxZ - minZ < 2) {
            return null;
        }

        Bounds inside = new Bounds(new BlockPos(minX + 1, minY + 1, minZ + 1), new BlockPos(maxX - 1, maxY - 1, maxZ - 1));
        return new Fill(cells, inside, score, true, false);
    }

    private static Bounds inflate(Bounds inside) {
        return new Bounds(inside.min().offset(-1, -1, -1), inside.max().offset(1, 1, 1));
    }

    private static Result check(Reader reader, BlockPos controller, StructureType type, Fill fill, @Nullable Level level) {
        Bounds inside = fill.box;

        // Every cell of the inner box that the fill did not reach must still be a valid interior block.
        if (fill.cells.size() != inside.volume()) {
            for (BlockPos cursor : BlockPos.betweenClosed(inside.min(), inside.max())) {
                if (!fill.cells.contains(cursor) && type.interiorRole(reader.state(cursor)) == null) {
                    return fail(cursor.immutable(), "inside", describe(reader.state(cursor)));
                }
            }
        }

        Bounds bounds = inflate(inside);

        if (bounds.width() < type.minWidth || bounds.depth() < type.minWidth || bounds.height() < type.minHeight) {
            return fail(controller, "too_small", type.minWidth, type.minHeight, type.minWidth);
        }

        if (bounds.width() > type.maxWidth || bounds.depth() > type.maxWidth || bounds.height() > type.maxHeight) {
            return fail(controller, "too_large", type.maxWidth, type.maxHeight, type.maxWidth);
        }

        // A hull partly outside loaded chunks is neither formed nor rejected.
        if (level != null && !level.hasChunksAt(bounds.min(), bounds.max())) {
            return new Result(null, null);
        }

        BlockGetter shapes = reader.shapes();
        List<BlockPos> ports = new ArrayList<>();
        Map<String, List<BlockPos>> interior = new LinkedHashMap<>();
        int controllers = 0;

        for (BlockPos cursor : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
            BlockState state = reader.state(cursor);

            // Edge.
            if (bounds.isEdge(cursor)) {
                if (!isEdgeBlock(type, shapes, cursor, state)) {
                    return fail(cursor.immutable(), "edge", type.casingName(), describe(state));
                }

                continue;
            }

            // Shell faces: controllers, ports or face blocks.
            if (bounds.isShell(cursor)) {
                if (type.isController(state)) {
                    // Controllers are counted rather than matched to the scanning position; any
                    // count other than one fails after the whole hull is read.
                    controllers++;
                } else if (type.isPort(state)) {
                    ports.add(cursor.immutable());
                } else if (!isFaceBlock(type, shapes, cursor, state)) {
                    return fail(cursor.immutable(), "wall", describe(state));
                }

                continue;
            }

            // Interior.
            String role = type.interiorRole(state);

            // Cells with an empty role are admitted but not recorded, so the layout lists only
            // role-bearing interior blocks.
            if (role != null && !role.isEmpty()) {
                interior.computeIfAbsent(role, key -> new ArrayList<>()).add(cursor.immutable());
            }
        }

        if (controllers != 1) {
            return fail(controller, "one_controller");
        }

        StructureLayout layout = new StructureLayout(bounds, controller, ports, interior);
        // Extra rules run only when a level is given and only on a hull that has passed every
        // other check.
        StructureError extra = level == null ? null : type.validate(level, layout);
        return extra != null ? new Result(null, extra) : new Result(layout, null);
    }

    /** The block's name for a rejection message; air gets its own translation. */
    private static Component describe(BlockState state) {
        return state.isAir() ? Component.translatable("structure.criticality.air") : state.getBlock().getName();
    }

    private static Result fail(BlockPos pos, String key, Object... arguments) {
        return new Result(null, StructureType.error(pos, key, arguments));
    }
}
