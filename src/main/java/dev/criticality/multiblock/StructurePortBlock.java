package dev.criticality.multiblock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

/**
 * A <b>port</b>: a block in the structure through which the controller exposes fluids, energy or
 * items. {@link StructurePortBlockEntity} routes every handler query to the owning
 * {@link StructureControllerBlockEntity}.
 *
 * <p>Fluid ports cycle their mode on a main-hand, bare-handed sneak click. Access ports forward a
 * main-hand use (bare hand without sneaking, or a held item while sneaking) to the controller.
 */
public class StructurePortBlock extends StructureBlock implements EntityBlock {

	/** Direction: false = into the machine; true = out of it. */
	public static final BooleanProperty OUTPUT = BooleanProperty.create("output");

	/** What a port moves. Energy ports start as {@linkplain #OUTPUT output}, the others as input. */
	public enum Kind {
		/**
		 * The id forms the tooltip key, for example "block.criticality.fluid_port.tooltip".
		 */
		FLUID("fluid_port"), ENERGY("energy_port"), ITEM("access_port");

		private final String id;

		Kind(String id) { this.id = id; }
	}

	private final Kind kind;

	public StructurePortBlock(BlockBehaviour.Properties props, Kind kind) {
		super(props, "block.criticality." + kind.id + ".tooltip");
		this.kind = kind;
		// Energy ports start as output; fluid and item ports start as input.
		registerDefaultState(stateDefinition.any().setValue(OUTPUT, kind == Kind.ENERGY));
	}

	public Kind kind() { return kind; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(OUTPUT);
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new StructurePortBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return null;
	}

	@Override
	protected InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player,
									  InteractionHand hand, BlockHitResult hit) {
		if (kind == Kind.ITEM) {
			// A bare hand while sneaking, or a held item while standing, uses the port.
			boolean bareHand = player.getItemInHand(hand).isEmpty();
			// The use goes through when sneaking matches a bare hand: bare hand sneaking, or item
			// in hand while standing. The off hand always passes.
			if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown() != bareHand)
				return InteractionResult.PASS;
			if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StructurePortBlockEntity port)
				port.use(player, hand);
			// Success on both sides keeps the client from trying other interactions, while only
			// the server forwards the use.
			return InteractionResult.sidedSuccess(level.isClientSide());
		}
		// Fluid ports cycle only on a main-hand, bare-handed sneak click; every other use and
		// every other kind passes through.
		if (kind != Kind.FLUID || hand != InteractionHand.MAIN_HAND
			|| !player.isShiftKeyDown() || !player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StructurePortBlockEntity port)
			port.cycleMode(player);
		return InteractionResult.sidedSuccess(level.isClientSide());
	}
}
