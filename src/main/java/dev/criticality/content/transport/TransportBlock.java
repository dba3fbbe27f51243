package dev.criticality.content.transport;

import dev.criticality.platform.BaseBlock;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A segment of a cable or pipe: a core with an arm towards every side it connects to. Which sides
 * connect is the subclass's rule ({@link #connectsTo}); the flow belongs to the
 * {@link TransportBlockEntity}.
 */
public abstract class TransportBlock extends BaseBlock implements EntityBlock {

    /** One connection property per side, named after the side. */
    public static final Map<Direction, BooleanProperty> CONNECTIONS = connections();

    /** The core, six pixels across; each arm runs from it to one face. */
    private static final VoxelShape CORE = Block.box(5, 5, 5, 11, 11, 11);
    /**
     * Each arm keeps the core's six-pixel cross-section and runs five pixels from the core to the
     * face.
     */
    private static final Map<Direction, VoxelShape> ARMS = arms();
    /** Shapes by connection mask, bit {@code Direction.ordinal()} set for each connected side. */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    protected TransportBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = stateDefinition.any();
        // Every side starts unconnected; placement and onPlace work out the real ones.
        for (BooleanProperty connection : CONNECTIONS.values()) state = state.setValue(connection, false);
        registerDefaultState(state);
    }

    private static Map<Direction, BooleanProperty> connections() {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        // Named down, up, north, south, west and east, which the block-state files key on.
        for (Direction side : Direction.values()) map.put(side, BooleanProperty.create(side.getSerializedName()));
        return map;
    }

    private static Map<Direction, VoxelShape> arms() {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        map.put(Direction.DOWN, Block.box(5, 0, 5, 11, 5, 11));
        map.put(Direction.UP, Block.box(5, 11, 5, 11, 16, 11));
        map.put(Direction.NORTH, Block.box(5, 5, 0, 11, 11, 5));
        map.put(Direction.SOUTH, Block.box(5, 5, 11, 11, 11, 16));
        map.put(Direction.WEST, Block.box(0, 5, 5, 5, 11, 11));
        map.put(Direction.EAST, Block.box(11, 5, 5, 16, 11, 11));
        return map;
    }

    /** Whether this segment joins whatever is on {@code side} of {@code pos}. */
    protected abstract boolean connectsTo(Level level, BlockPos pos, Direction side);

    /**
     * {@code state} with every side's connection worked out afresh; the same instance when nothing
     * changed, so callers can compare by reference.
     */
    public BlockState withConnections(BlockState state, Level level, BlockPos pos) {
        // setValue returns the same state when a value does not change, which is what lets callers
        // compare by reference.
        BlockState updated = state;
        for (Map.Entry<Direction, BooleanProperty> connection : CONNECTIONS.entrySet()) {
            updated = updated.setValue(connection.getValue(), connectsTo(level, pos, connection.getKey()));
        }
        return updated;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The EnumMap order, down to east, fixes the order of the properties.
        builder.add(CONNECTIONS.values().toArray(new BooleanProperty[0]));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Worked out before the block exists, so a new segment shows its arms at once.
        return withConnections(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A segment set straight into the world (a blueprint, a command) has not looked around yet.
        if (!oldState.is(this)) {
            // The setBlock below calls onPlace again with this block as oldState. The check above
            // stops that from looping.
            BlockState connected = withConnections(state, level, pos);
            // UPDATE_ALL tells neighbours and clients of the new arms.
            if (connected != state) level.setBlock(pos, connected, Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only the changed side is worked out again. A LevelAccessor that is not a Level, as in
        // world generation, leaves the state as it was.
        return level instanceof Level world ? state.setValue(CONNECTIONS.get(side), connectsTo(world, pos, side)) : state;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock,
                                   BlockPos neighbourPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbourBlock, neighbourPos, movedByPiston);
        // A neighbour may have gained or lost a handler without changing shape: connections are
        // worked out again and the network finds its endpoints afresh.
        BlockState connected = withConnections(state, level, pos);
        // Same reference means nothing changed, so no block update is sent.
        if (connected != state) level.setBlock(pos, connected, Block.UPDATE_ALL);
        // Notified even when the shape stays, since a neighbour's handler may have changed without
        // it.
        if (level.getBlockEntity(pos) instanceof TransportBlockEntity segment) segment.neighbourChanged();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One bit per side by ordinal: DOWN 1, UP 2, NORTH 4, SOUTH 8, WEST 16, EAST 32. Example:
        // up and north joined give mask 6.
        int mask = 0;
        for (Direction side : Direction.values()) {
            if (state.getValue(CONNECTIONS.get(side))) mask |= 1 << side.ordinal();
        }
        // Built on first use and kept. 64 masks cover every mix of six sides.
        VoxelShape shape = SHAPES[mask];
        if (shape == null) {
            shape = CORE;
            for (Direction side : Direction.values()) {
                // The shift binds tighter than &, so this tests this side's bit alone.
                if ((mask & 1 << side.ordinal()) != 0) shape = Shapes.or(shape, ARMS.get(side));
            }
            SHAPES[mask] = shape;
        }
        return shape;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The network runs on the server only.
        if (level.isClientSide) return null;
        // No type check here: any block entity passed in is ticked only if it is a
        // TransportBlockEntity.
        return (l, p, s, be) -> {
            if (be instanceof TransportBlockEntity segment) segment.serverTick();
        };
    }

    /** A bare main hand on a face hands that face to the segment (a pipe switches it between push and pull). */
    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // With something in hand the use passes, so another segment can be placed against this one.
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        // Only the server switches the mode; the client just reports success so the arm swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TransportBlockEntity segment) {
            // The face the player clicked is the side that switches.
            segment.toggleMode(hit.getDirection(), player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
