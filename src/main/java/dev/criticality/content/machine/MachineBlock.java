package dev.criticality.content.machine;

import dev.criticality.platform.BaseBlock;
import dev.criticality.platform.Menus;
import dev.criticality.platform.Platform;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block of a {@link MachineBlockEntity}: faces the player who placed it, shows whether the
 * machine runs, ticks the machine on both sides, opens its menu on use and drops what it holds when
 * it is broken.
 */
public class MachineBlock extends BaseBlock implements EntityBlock {
    /** The machine's front, always horizontal. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Set while the machine runs; see {@link MachineBlockEntity#setActive}. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * A supplier, so this block can be built before its block entity type is registered. It is
     * first read when an entity is made or a ticker is asked for.
     */
    private final Supplier<? extends BlockEntityType<? extends MachineBlockEntity>> type;
    @Nullable
    private final String tooltip;

    public MachineBlock(BlockBehaviour.Properties properties,
                        Supplier<? extends BlockEntityType<? extends MachineBlockEntity>> type) {
        this(properties, type, null);
    }

    public MachineBlock(BlockBehaviour.Properties properties,
                        Supplier<? extends BlockEntityType<? extends MachineBlockEntity>> type,
                        @Nullable String tooltip) {
        super(properties);
        this.type = type;
        this.tooltip = tooltip;
        // Until placement turns it, a machine faces north and is idle.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns only the front; ACTIVE keeps its value through a structure's rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The machine is whatever the supplied type creates, so one block class serves every
        // machine.
        return type.get().create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides tick: MachineBlockEntity.tick splits into the server and client work itself.
        if (type != this.type.get()) return null;
        // Only reached for this block's own type, whose entities are MachineBlockEntity, so the
        // cast holds.
        return (l, p, s, be) -> ((MachineBlockEntity) be).tick();
    }

    /**
     * A held fluid container fills or drains the machine's tanks; otherwise a main-hand use opens the
     * machine's menu (machines without one give no menu, and nothing opens).
     */
    @Override
    protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // An empty hand skips the fluid step. A container that neither fills nor drains falls
        // through to the menu, as the off hand then does to PASS.
        if (!player.getItemInHand(hand).isEmpty()
                && Platform.interactWithFluidHandler(player, hand, level, pos, hit.getDirection())) {
            // SUCCESS on the client, so the arm swings, and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The off hand passes, so one click never opens the menu twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only the server opens menus. A missing block entity opens nothing, but the click still
        // counts as used.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            // The client's menu finds the machine by the position written here.
            Menus.open(serverPlayer, machine, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to another block empties the machine; its own state changes (ACTIVE,
        // FACING) keep the contents. Drops are the server's.
        if (!level.isClientSide && !newState.is(this)
                && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            machine.dropContents();
        }
        // super runs after the drops, because vanilla removes the block entity there when the
        // block changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        if (this.tooltip != null) {
            // The tooltip string is a translation key, shown grey under the item's name.
            tooltip.add(Component.translatable(this.tooltip).withStyle(ChatFormatting.GRAY));
        }
    }
}
