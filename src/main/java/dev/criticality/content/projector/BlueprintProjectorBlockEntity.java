/*
 * Runs a machine block that maps a blueprint into world positions in front of itself, tracks how
 * much of that plan already stands, and, while building is on, places at most one missing block
 * per tick from neighbouring inventories. Each server tick resolves the projection from the
 * effective blueprint id and the offset settings, advances an incremental scan that publishes
 * done, missing and wrong counts after every full pass, then lets build search onward from its
 * cursor. The plan map and its sorted order are cached lazily and dropped whenever a setting
 * changes. Menu data and sync tags carry the settings to clients, which read the synced id instead
 * of the slot or config.
 */
package dev.criticality.content.projector;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Projection;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructureScanner;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Projects a blueprint as a ghost preview in front of the block and can
 * optionally build it.
 *
 * <p>The blueprint comes from the drawing item in the slot or, when the config
 * allows free choice, from a selection made in the GUI.
 *
 * <p>Building takes items from adjacent item handlers and draws power per
 * placed block; when either runs out, construction pauses and resumes once
 * there is enough again.
 */
public class BlueprintProjectorBlockEntity extends MachineBlockEntity implements Inspectable {

	/**
	 * Command codes passed with an int value to command(); the blueprint, rotate and layer
	 * commands use only the sign of the value, while the offset commands add the value itself and
	 * then clamp.
	 */
	public static final int COMMAND_BLUEPRINT = 0;
	public static final int COMMAND_ROTATE = 1;
	public static final int COMMAND_FORWARD = 2;
	public static final int COMMAND_RIGHT = 3;
	public static final int COMMAND_UP = 4;
	public static final int COMMAND_LAYER = 5;
	public static final int COMMAND_VISIBLE = 6;

	/**
	 * These commands ignore their value.
	 */
	public static final int COMMAND_BUILD = 7;
	public static final int COMMAND_BUILD_NOW = 8;
	public static final int COMMAND_RESET = 9;

	/** Toggles the projection's building view. */
	public static final int COMMAND_SHOW_BUILDING = 10;

	/**
	 * A full buffer covers 20000 / 40 = 500 placed blocks.
	 */
	public static final long ENERGY_CAPACITY = 20000L;

	/**
	 * Drawn only after the item is known to be available, so a missing item never costs power.
	 */
	public static final long ENERGY_PER_BLOCK = 40L;

	/** Plan positions checked per scan tick. */
	private static final int SCAN_PER_TICK = 384;

	/** Plan positions examined per build tick. */
	private static final int BUILD_SEARCH_PER_TICK = 512;

	/** Ticks between material recounts while the menu is open. */
	private static final int MATERIALS_INTERVAL = 20;

	/**
	 * Limit on forward, right and up in either direction, applied by clamp on every command and on
	 * load.
	 */
	public static final int MAX_OFFSET = 48;

	/**
	 * NO_BLUEPRINT and OFF come from serverTick or the build toggle; NO_CONTAINER, BLOCKED,
	 * NO_POWER and BUILDING are set directly by build; NO_MATERIALS and DONE come only from
	 * endCycle.
	 */
	public enum BuildStatus {
		NO_BLUEPRINT,
		OFF,
		BUILDING,
		NO_CONTAINER,
		NO_POWER,
		NO_MATERIALS,
		BLOCKED,
		DONE
	}

	/**
	 * One row of the GUI list: positions wanting the item, how many already hold it, and how many
	 * are stocked in adjacent containers; anySolid marks the pooled free-zone row. missing() stops
	 * at zero, e.g. needed 10, placed 4 gives 6.
	 */
	public record Material(net.minecraft.world.item.Item item, int needed, int placed, int stocked, boolean anySolid) {
		public int missing() {
			return Math.max(0, needed - placed);
		}
	}

	/**
	 * Both stores call setChanged on every change so the block entity is saved.
	 */
	private final EnergyStorage energy = new EnergyStorage(ENERGY_CAPACITY, ENERGY_CAPACITY / 10, 0L, this::setChanged);
	private final ItemSlots drawing = new ItemSlots(1, this::setChanged);

	/**
	 * blueprintId is the GUI choice, used on the server only in free-choice mode; syncedId is what
	 * the server reported and is the only id the client uses. The two client flags mirror
	 * hasDrawing and freeChoice for the GUI.
	 */
	private String blueprintId = "";
	private String syncedId = "";
	private boolean clientHasDrawing;
	private boolean clientFreeChoice;

	/**
	 * Placement settings: rotation in quarter turns, offsets within plus or minus MAX_OFFSET, and
	 * a layer that is either ALL_LAYERS or a local Y index.
	 */
	private int rotation;
	private int forward;
	private int right;
	private int up;
	private int layer = Projection.ALL_LAYERS;
	private boolean visible = true;
	private boolean showBuilding;
	private boolean building;

	/**
	 * The scan fields accumulate the pass in progress while done, missing, wrong and total keep
	 * the last completed pass, so readers never see half-counted numbers.
	 */
	private BuildStatus status = BuildStatus.OFF;
	private int scanCursor;
	private int scanDone;
	private int scanMissing;
	private int scanWrong;
	private int done;
	private int missing;
	private int wrong;
	private int total;
	/**
	 * Index into buildOrder where the next build search resumes; wraps to zero.
	 */
	private int buildCursor;

	/**
	 * Flags gathered over one build cycle, which ends once cycleSeen reaches the plan size;
	 * endCycle turns them into a status.
	 */
	private boolean cyclePlaced;
	private boolean cycleNoItem;
	private boolean cycleBlocked;
	private boolean cycleNoPower;
	private int cycleSeen;

	/**
	 * Last counted list; emptied by every setting change and refilled by a command or the interval
	 * recount.
	 */
	private List<Material> materials = List.of();

	/**
	 * Lazily built caches of the plan in world coordinates and its placement order; null means
	 * stale and forces a rebuild on next use.
	 */
	@Nullable
	private List<BlockPos> buildOrder;

	@Nullable
	private Map<BlockPos, BlockState> worldBlocks;
	/**
	 * Client copy of whether any player viewing this projector's menu is in creative.
	 */
	private boolean clientCreative;

	public BlueprintProjectorBlockEntity(BlockPos pos, BlockState state) {
		super(ModProjector.BLUEPRINT_PROJECTOR_TYPE.get(), pos, state);
	}

	@Nullable
	public Blueprint blueprint() {
		// Null when there is no effective id; otherwise whatever Blueprints.byId returns.
		String id = effectiveId();
		return id.isEmpty() ? null : Blueprints.byId(id);
	}

	private static boolean needsBlueprints() {
		return CriticalityConfig.PROJECTOR_NEEDS_BLUEPRINTS.getAsBoolean();
	}

	private String effectiveId() {
		// Priority: the client always uses the synced id; the server prefers the inserted drawing,
		// then in free-choice mode the GUI choice or, before one is made, the first registered
		// blueprint. With blueprints required and no drawing the result is empty, which
		// blueprint() turns into null.
		if (level != null && level.isClientSide) return syncedId;
		if (drawing.stack(0).getItem() instanceof BlueprintItem item) return item.blueprintId();
		if (!needsBlueprints()) return blueprintId.isEmpty() ? Blueprints.all().get(0).id() : blueprintId;
		return "";
	}

	public ItemStack setDrawing(ItemStack stack) {
		// Returns a copy of the old slot content. The layer resets because the new blueprint's
		// height may differ, and settingChanged drops the cached plan.
		ItemStack old = drawing.stack(0).copy();
		drawing.set(0, stack);
		layer = Projection.ALL_LAYERS;
		settingChanged();
		return old;
	}

	public boolean hasDrawing() {
		// On the client these read the flags from menu data; on the server they read the slot and
		// the config.
		return level != null && level.isClientSide ? clientHasDrawing : !drawing.stack(0).isEmpty();
	}

	public boolean freeChoice() {
		return level != null && level.isClientSide ? clientFreeChoice : !needsBlueprints();
	}

	/** The projection's facing: opposite the block's facing, turned clockwise by the rotation steps. */
	public Direction direction() {
		// Falls back to NORTH if the state has no FACING. Example: a block facing north projects
		// south; rotation 1 turns that to west, rotation 2 to north.
		BlockState state = getBlockState();
		Direction facing = state.hasProperty(MachineBlock.FACING)
				? state.getValue(MachineBlock.FACING) : Direction.NORTH;
		Direction projection = facing.getOpposite();
		for (int i = 0; i < rotation; i++) {
			projection = projection.getClockWise();
		}
		return projection;
	}

	@Nullable
	public Projection projection() {
		Blueprint blueprint = blueprint();
		if (blueprint == null) return null;
		Direction direction = direction();
		// The origin lies one block past the projector plus forward along the direction, then
		// right steps toward its clockwise side, then up. Example: direction south, forward 2,
		// right 1, up 0 gives three blocks south and one block west.
		BlockPos origin = worldPosition
				.relative(direction, 1 + forward)
				.relative(direction.getClockWise(), right)
				.above(up);
		return new Projection(blueprint, origin, direction, layer, showBuilding);
	}

	public boolean visible() {
		return visible;
	}

	public boolean showsBuilding() {
		return showBuilding;
	}

	private Map<BlockPos, BlockState> worldBlocks() {
		// With no projection an empty map is cached, so calls stay empty until a setting change
		// clears it.
		if (worldBlocks == null) {
			Projection projection = projection();
			worldBlocks = projection == null ? Map.of() : projection.blocks();
		}
		return worldBlocks;
	}

	/** Bottom-up, controller last: foundations go down before the roof arrives. */
	private List<BlockPos> buildOrder() {
		if (buildOrder == null) {
			List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(worldBlocks().entrySet());
			// List.sort is stable, so positions with equal kind and Y keep the plan map's
			// iteration order.
			entries.sort(Comparator
					.comparingInt((Map.Entry<BlockPos, BlockState> entry) -> entry.getValue().getBlock() instanceof StructureControllerBlock ? 1 : 0)
					.thenComparingInt(entry -> entry.getKey().getY()));
			List<BlockPos> order = new ArrayList<>(entries.size());
			for (Map.Entry<BlockPos, BlockState> entry : entries) order.add(entry.getKey());
			buildOrder = order;
		}
		return buildOrder;
	}

	private void settingChanged() {
		// Clears every cache and both cursors so scanning and building restart at the first
		// position of the new plan; the published counts stay until the next full pass replaces
		// them.
		worldBlocks = null;
		buildOrder = null;
		scanCursor = 0;
		scanWrong = 0;
		scanMissing = 0;
		scanDone = 0;
		buildCursor = 0;
		resetCycle();
		materials = List.of();
		setChanged();
		syncToClients();
	}

	@Override
	protected void serverTick() {
		if (projection() == null) {
			// Without a projection the published counts and materials are zeroed every tick and
			// nothing else runs.
			status = BuildStatus.NO_BLUEPRINT;
			done = missing = wrong = total = 0;
			materials = List.of();
			return;
		}

		// The scan runs whether or not building is on, so progress stays current for the GUI and
		// inspection.
		scan();
		if (building) build();
		else status = BuildStatus.OFF;

		// The material count is only refreshed while a player has the menu open.
		if (level.getGameTime() % MATERIALS_INTERVAL == 0 && hasViewers()) materials = countMaterials();
	}

	private boolean hasViewers() {
		// True only if some player's open menu belongs to this exact block entity.
		if (!(level instanceof ServerLevel serverLevel)) return false;
		for (var player : serverLevel.players()) {
			if (player.containerMenu instanceof BlueprintProjectorMenu menu && menu.machine() == this) return true;
		}
		return false;
	}

	private void scan() {
		// Covers up to SCAN_PER_TICK positions per tick, carrying scanCursor across ticks.
		// Example: a 1000-position plan is covered over three ticks, and its counts are published
		// on the third, when the cursor wraps.
		List<BlockPos> order = buildOrder();
		if (order.isEmpty()) return;
		Map<BlockPos, BlockState> planned = worldBlocks();
		// Cannot be null here, since serverTick returned early otherwise.
		Projection projection = projection();
		for (int i = 0; i < SCAN_PER_TICK && i < order.size(); i++) {
			if (scanCursor >= order.size()) {
				// Completed a pass: publish the counts, begin the next one.
				done = scanDone;
				missing = scanMissing;
				wrong = scanWrong;
				total = order.size();
				scanCursor = 0;
				scanDone = scanMissing = scanWrong = 0;
			}
			BlockPos pos = order.get(scanCursor++);
			if (!level.isLoaded(pos)) {
				scanMissing++; // unknowable - treat as outstanding rather than done
				continue;
			}
			BlockState want = planned.get(pos);
			BlockState actual = level.getBlockState(pos);
			// For finished positions a non-null result from aligned is written back with a full
			// update, so a correct block can be brought to the planned state without counting as
			// wrong.
			switch (projection.status(level, pos, actual, want)) {
				case DONE -> {
					scanDone++;
					BlockState better = Projection.aligned(actual, want);
					if (better != null) level.setBlock(pos, better, Block.UPDATE_ALL);
				}
				case MISSING -> scanMissing++;
				case WRONG -> scanWrong++;
			}
		}
	}

	private void resetCycle() {
		// Called at cycle end, on the build toggle and on every setting change.
		cyclePlaced = cycleNoItem = cycleBlocked = cycleNoPower = false;
		cycleSeen = 0;
	}

	private void build() {
		// Places at most one block per tick. From buildCursor it examines up to
		// BUILD_SEARCH_PER_TICK positions, skipping hidden layers, unloaded, finished, wrongly
		// occupied, unbuildable and unstocked ones, and stops at the first it can pay for.
		List<ItemHandler> stores = containers();
		if (stores.isEmpty()) {
			status = BuildStatus.NO_CONTAINER;
			return;
		}
		List<BlockPos> order = buildOrder();
		Map<BlockPos, BlockState> planned = worldBlocks();
		Projection projection = projection();
		// The projector itself lies inside the plan's bounds, so building is refused outright.
		if (projection.bounds().contains(worldPosition)) {
			status = BuildStatus.BLOCKED;
			return;
		}

		for (int i = 0; i < BUILD_SEARCH_PER_TICK && !order.isEmpty(); i++) {
			if (buildCursor >= order.size()) buildCursor = 0;
			// A full pass over the plan ends the cycle.
			if (cycleSeen >= order.size()) endCycle();

			BlockPos pos = order.get(buildCursor);
			BlockState want = planned.get(pos);
			cycleSeen++;
			buildCursor++;

			// Only shown layers are built; the world position is converted back to the blueprint's
			// local frame for the layer test.
			if (!projection.shows(Blueprint.toLocal(pos, projection.origin(), projection.facing()).getY())) continue;
			if (!level.isLoaded(pos)) continue;

			BlockState actual = level.getBlockState(pos);
			Projection.Status state = projection.status(level, pos, actual, want);
			if (state == Projection.Status.DONE) continue;
			if (state == Projection.Status.WRONG) {
				cycleBlocked = true;
				continue;
			}

			Item item = Projection.itemFor(want);
			// In a free zone, any solid wall block on hand may stand in for a
			// planned block that the containers do not hold.
			if (!take(stores, item, true) && projection.zone(pos).free()) {
				// Takes the first stocked block whose default state counts as a solid wall here;
				// if none, the planned state stays and the stock check below reports the shortage.
				BlockState wall = solidWall(stores, pos);
				if (wall != null) {
					want = wall;
					item = Projection.itemFor(wall);
				}
			}
			if (!Projection.buildable(want) || !Projection.canStand(level, pos, want)) continue;
			// Simulated only; nothing is removed until power is confirmed.
			if (!take(stores, item, true)) {
				cycleNoItem = true;
				continue;
			}
			if (energy.stored() < ENERGY_PER_BLOCK) {
				cycleNoPower = true;
				buildCursor--; // retry this very block once there is power
				cycleSeen--;
				status = BuildStatus.NO_POWER;
				return;
			}

			// Commit order: item, power, return any leftover stack to the stores or drop it,
			// place, then effects. The early return caps a tick at one placement.
			take(stores, item, false);
			energy.consume(ENERGY_PER_BLOCK);
			ItemStack remainder = Projection.leftover(want);
			if (!remainder.isEmpty()) give(stores, remainder);
			Projection.place(level, pos, want);
			placed(pos, want);
			cyclePlaced = true;
			status = BuildStatus.BUILDING;
			return;
		}
	}

	/**
	 * A complete pass only updates the status if nothing at all was placed
	 * during it; otherwise the status stays as set by the last placement.
	 */
	private void endCycle() {
		// Priority when nothing was placed: power, then items, then wrong blocks, else the plan
		// counts as done.
		if (!cyclePlaced) {
			status = cycleNoPower ? BuildStatus.NO_POWER
					: cycleNoItem ? BuildStatus.NO_MATERIALS
					: cycleBlocked ? BuildStatus.BLOCKED
					: BuildStatus.DONE;
		}
		resetCycle();
	}

	private void placed(BlockPos pos, BlockState state) {
		SoundType sound = state.getSoundType();
		// Volume (v + 1) / 4, e.g. a sound of volume 1.0 plays at 0.5; pitch drops to 90%.
		level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
				(sound.getVolume() + 1.0F) / 4.0F, sound.getPitch() * 0.9F);
		if (level instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5,
					pos.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.02);
		}
	}

	private List<ItemHandler> containers() {
		List<ItemHandler> found = new ArrayList<>();
		// Checks all six neighbours, asking each for an item handler on the face that touches the
		// projector; unloaded neighbours are skipped.
		for (Direction side : Direction.values()) {
			BlockPos neighbour = worldPosition.relative(side);
			if (!level.isLoaded(neighbour)) continue;
			ItemHandler handler = Caps.items(level, neighbour, side.getOpposite());
			if (handler != null) found.add(handler);
		}
		return found;
	}

	/** The block a solid wall is built from, if anything on hand may stand as one. */
	@Nullable
	private BlockState solidWall(List<ItemHandler> stores, BlockPos pos) {
		// Returns the first match in store and slot order, not the most plentiful one.
		for (ItemHandler store : stores) {
			for (int slot = 0; slot < store.slots(); slot++) {
				ItemStack stack = store.stack(slot);
				if (stack.getItem() instanceof BlockItem blockItem) {
					BlockState candidate = blockItem.getBlock().defaultBlockState();
					if (StructureScanner.isSolidWall(level, pos, candidate)) return candidate;
				}
			}
		}
		return null;
	}

	private static boolean take(List<ItemHandler> stores, Item item, boolean simulate) {
		// Takes, or with simulate just tests, one item from the first slot that yields one; build
		// calls it once to test and once to commit.
		for (ItemHandler store : stores) {
			for (int slot = 0; slot < store.slots(); slot++) {
				if (store.stack(slot).is(item) && !store.extract(slot, 1, simulate).isEmpty()) return true;
			}
		}
		return false;
	}

	private void give(List<ItemHandler> stores, ItemStack stack) {
		// Fills slots in store order until the stack is used up; whatever no slot accepts is
		// dropped as an item.
		ItemStack rest = stack;
		for (ItemHandler store : stores) {
			for (int slot = 0; slot < store.slots() && !rest.isEmpty(); slot++) rest = store.insert(slot, rest, false);
		}
		if (!rest.isEmpty()) dropStack(rest);
	}

	/**
	 * Blocks needed, placed and stocked per item for the shown part of the
	 * plan. Positions in free zones are pooled into one entry under their most
	 * common item, counting any solid wall block in stock.
	 */
	private List<Material> countMaterials() {
		// rows holds needed, placed, stocked per item for fixed positions; walls pools every
		// free-zone position, and wallItems counts how often each planned item occurs there.
		Map<net.minecraft.world.item.Item, int[]> rows = new LinkedHashMap<>();
		Projection projection = projection();
		if (projection == null) return List.of();
		int[] walls = new int[3]; // needed, placed, stocked
		Map<net.minecraft.world.item.Item, Integer> wallItems = new LinkedHashMap<>();
		for (Map.Entry<BlockPos, BlockState> entry : worldBlocks().entrySet()) {
			BlockPos pos = entry.getKey();
			BlockState want = entry.getValue();
			if (!Projection.buildable(want)) continue;
			if (!projection.shows(Blueprint.toLocal(pos, projection.origin(), projection.facing()).getY())) continue;
			boolean loaded = level.isLoaded(pos);
			// Free-zone positions count as placed when status reports DONE, while fixed positions
			// need Projection.matches, so the two pools use different tests.
			if (projection.zone(pos).free()) {
				walls[0]++;
				wallItems.merge(Projection.itemFor(want), 1, Integer::sum);
				if (loaded && projection.status(level, pos, level.getBlockState(pos), want) == Projection.Status.DONE) {
					walls[1]++;
				}
				continue;
			}
			int[] row = rows.computeIfAbsent(Projection.itemFor(want), item -> new int[3]);
			row[0]++; // needed
			if (loaded && Projection.matches(level.getBlockState(pos), want)) row[1]++; // placed
		}
		// Stock comes from the same neighbours build draws on; one stack can add to both its own
		// row and the wall pool.
		for (ItemHandler store : containers()) {
			for (int slot = 0; slot < store.slots(); slot++) {
				ItemStack stack = store.stack(slot);
				if (stack.isEmpty()) continue;
				int[] row = rows.get(stack.getItem());
				if (row != null) row[2] += stack.getCount();
				// A stack joins the wall pool if its item is planned in some free zone, or if its
				// block would count as a solid wall, tested at the projector's own position.
				if (walls[0] > 0 && stack.getItem() instanceof BlockItem blockItem
						&& (wallItems.containsKey(stack.getItem())
						|| StructureScanner.isSolidWall(level, worldPosition, blockItem.getBlock().defaultBlockState()))) {
					walls[2] += stack.getCount();
				}
			}
		}
		List<Material> result = new ArrayList<>(rows.size() + 1);
		if (walls[0] > 0) {
			// Labelled with the item planned most often in free zones; the stone fallback never
			// applies, since walls[0] > 0 means wallItems holds at least one entry.
			net.minecraft.world.item.Item representative = wallItems.entrySet().stream()
					.max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(Items.STONE);
			result.add(new Material(representative, walls[0], walls[1], walls[2], true));
		}
		rows.forEach((item, row) -> result.add(new Material(item, row[0], row[1], row[2], false)));
		// Most missing first, then by registry id, e.g. rows missing 12, 0 and 12 come out as the
		// two 12s in id order, then the 0.
		result.sort(Comparator
				.comparingInt(Material::missing).reversed()
				.thenComparing(material -> net.minecraft.core.registries.BuiltInRegistries.ITEM
						.getKey(material.item()).toString()));
		return result;
	}

	@Override
	public void command(ServerPlayer player, int command, int value) {
		List<Blueprint> all = Blueprints.all();
		switch (command) {
			case COMMAND_BLUEPRINT -> {
				// Cycling needs free-choice mode and no drawing. An unknown current blueprint
				// gives index -1, raised to 0. Example with five blueprints at index 4 and value
				// +3: floorMod(4 + 1, 5) = 0 wraps to the first.
				if (needsBlueprints() || hasDrawing()) return;
				int current = Math.max(0, all.indexOf(blueprint()));
				blueprintId = all.get(Math.floorMod(current + Integer.signum(value), all.size())).id();
				layer = Projection.ALL_LAYERS; // a new design shows everything until a layer is picked
			}
			// Example: rotation 0 with a negative value gives floorMod(-1, 4) = 3.
			case COMMAND_ROTATE -> rotation = Math.floorMod(rotation + Integer.signum(value), 4);
			case COMMAND_FORWARD -> forward = clamp(forward + value);
			case COMMAND_RIGHT -> right = clamp(right + value);
			case COMMAND_UP -> up = clamp(up + value);
			case COMMAND_LAYER -> {
				Blueprint blueprint = blueprint();
				if (blueprint == null) return;
				int layers = blueprint.height();
				int next = layer + Integer.signum(value);
				// Stepping past the top layer gives ALL_LAYERS, and stepping below ALL_LAYERS
				// gives the top layer.
				layer = next < Projection.ALL_LAYERS ? layers - 1 : next >= layers ? Projection.ALL_LAYERS : next;
			}
			case COMMAND_VISIBLE -> visible = !visible;
			case COMMAND_BUILD -> {
				// Clearing the cycle flags makes the next status come from a fresh pass;
				// settingChanged below also resets the cursor.
				building = !building;
				resetCycle();
				status = building ? BuildStatus.BUILDING : BuildStatus.OFF;
			}
			case COMMAND_BUILD_NOW -> buildNow(player);
			case COMMAND_RESET -> {
				forward = right = up = rotation = 0;
				layer = Projection.ALL_LAYERS;
			}
			case COMMAND_SHOW_BUILDING -> showBuilding = !showBuilding;
			// Unknown codes return before settingChanged, so they change nothing.
			default -> {
				return;
			}
		}
		// Every accepted command, even a plain toggle such as visibility, drops the caches and
		// restarts scanning and building from the start.
		settingChanged();
		// These three change which positions count, so the list is rebuilt at once; for the others
		// it stays empty until the next interval recount.
		if (command == COMMAND_BLUEPRINT || command == COMMAND_LAYER || command == COMMAND_SHOW_BUILDING) materials = countMaterials();
	}

	private static int clamp(int value) {
		// Example: 45 + 10 becomes 48, and -60 becomes -48.
		return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
	}

	/** Creative prints the whole footprint in one go - but never onto the projector itself. */
	private void buildNow(ServerPlayer player) {
		// Needs instabuild; items, power and the layer choice are bypassed, and the whole
		// blueprint goes to Blueprint.build.
		if (!player.getAbilities().instabuild) return;
		Projection projection = projection();
		if (projection == null || projection.bounds().contains(worldPosition)) return;
		projection.blueprint().build(level, projection.origin(), projection.facing());
	}

	// ---- GUI proxying ----------------------------------------------------

	@Override
	protected void clientTick() {
		// The tracker is a no-op until installClientTracker replaces it; the field is static, so
		// one tracker serves every projector.
		clientTracker.accept(this);
	}

	private static Consumer<BlueprintProjectorBlockEntity> clientTracker = proj -> {};

	public static void installClientTracker(Consumer<BlueprintProjectorBlockEntity> tracker) {
		clientTracker = tracker;
	}

	public BuildStatus status() {
		return status;
	}

	public boolean building() {
		return building;
	}

	public int rotation() {
		return rotation;
	}

	public int forward() {
		return forward;
	}

	public int right() {
		return right;
	}

	public int up() {
		return up;
	}

	public int layer() {
		return layer;
	}

	public int done() {
		return done;
	}

	public int missing() {
		return missing;
	}

	public int wrong() {
		return wrong;
	}

	public int total() {
		return total;
	}

	public List<Material> materials() {
		return materials;
	}

	public EnergyStorage energy() {
		return energy;
	}

	public boolean creativeViewer() {
		return clientCreative;
	}

	@Override
	public void inspect(Inspection out, BlockPos looked) {
		Blueprint blueprint = blueprint();
		if (blueprint == null) {
			out.word("blueprint", "projector.none", Inspection.Tone.WARNING);
		} else {
			out.word("blueprint", Inspection.full("blueprint.criticality." + blueprint.id()), Inspection.Tone.NORMAL);
		}
		// BUILDING and DONE read as good, OFF as dim, and every other status as a warning.
		out.word("status", Inspection.full("gui.criticality.projector.status." + status.name().toLowerCase(java.util.Locale.ROOT)),
				status == BuildStatus.BUILDING || status == BuildStatus.DONE ? Inspection.Tone.GOOD
						: status == BuildStatus.OFF ? Inspection.Tone.DIM : Inspection.Tone.WARNING);
		out.text("progress", done + " / " + total);
		out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"));
	}

	// ---- persistence and sync ----------------------------------------------

	@Override
	public void dropContents() {
		// The drawing slot holds the only item here.
		dropStack(drawing.stack(0));
	}

	@Nullable
	@Override
	public EnergyHandler energyHandler(@Nullable Direction side) {
		// The same storage is returned for every side, including null.
		return energy;
	}

	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new BlueprintProjectorMenu(containerId, inventory, this);
	}

	@Override
	public void writeMenuData(FriendlyByteBuf buf) {
		// Field order must match readMenuData exactly; each material goes as its registry id
		// string, three counts and the pool flag.
		buf.writeUtf(effectiveId());
		buf.writeBoolean(!drawing.stack(0).isEmpty());
		buf.writeBoolean(!needsBlueprints());
		buf.writeVarInt(rotation);
		buf.writeVarInt(forward);
		buf.writeVarInt(right);
		buf.writeVarInt(up);
		buf.writeVarInt(layer);
		buf.writeBoolean(visible);
		buf.writeBoolean(showBuilding);
		buf.writeBoolean(building);
		buf.writeEnum(status);
		buf.writeVarInt(done);
		buf.writeVarInt(missing);
		buf.writeVarInt(wrong);
		buf.writeVarInt(total);
		buf.writeVarLong(energy.stored());
		// True if any viewer of this menu is in creative, so every viewer receives the same value.
		boolean creative = false;
		if (level instanceof ServerLevel serverLevel) {
			for (var player : serverLevel.players()) {
				if (player.containerMenu instanceof BlueprintProjectorMenu menu
						&& menu.machine() == this
						&& player.getAbilities().instabuild) {
					creative = true;
				}
			}
		}
		buf.writeBoolean(creative);
		buf.writeVarInt(materials.size());
		for (Material material : materials) {
			buf.writeUtf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(material.item()).toString());
			buf.writeVarInt(material.needed());
			buf.writeVarInt(material.placed());
			buf.writeVarInt(material.stocked());
			buf.writeBoolean(material.anySolid());
		}
	}

	@Override
	public void readMenuData(FriendlyByteBuf buf) {
		String id = buf.readUtf();
		// Only a changed id clears the client's plan caches.
		if (!id.equals(syncedId)) {
			syncedId = id;
			worldBlocks = null;
			buildOrder = null;
		}
		clientHasDrawing = buf.readBoolean();
		clientFreeChoice = buf.readBoolean();
		rotation = buf.readVarInt();
		forward = buf.readVarInt();
		right = buf.readVarInt();
		up = buf.readVarInt();
		layer = buf.readVarInt();
		visible = buf.readBoolean();
		showBuilding = buf.readBoolean();
		building = buf.readBoolean();
		status = buf.readEnum(BuildStatus.class);
		done = buf.readVarInt();
		missing = buf.readVarInt();
		wrong = buf.readVarInt();
		total = buf.readVarInt();
		energy.setStored(buf.readVarLong());
		clientCreative = buf.readBoolean();
		int count = buf.readVarInt();
		List<Material> read = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			var parsed = dev.criticality.platform.Ids.tryParse(buf.readUtf());
			// Ids that fail to parse become air instead of failing the read.
			net.minecraft.world.item.Item item = parsed == null ? net.minecraft.world.item.Items.AIR
					: net.minecraft.core.registries.BuiltInRegistries.ITEM.get(parsed);
			read.add(new Material(item, buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
		}
		materials = read;
	}

	@Override
	protected void readData(CompoundTag tag, DataContext context) {
		// Status and counts are not stored; the next scan and build rebuild them.
		readSettings(tag);
		blueprintId = tag.getString("Chosen");
		drawing.load(tag, "Drawing", context);
		building = tag.getBoolean("Building");
		energy.load(tag, "Energy");
	}

	@Override
	protected void writeData(CompoundTag tag, DataContext context) {
		writeSettings(tag);
		tag.putString("Chosen", blueprintId);
		drawing.save(tag, "Drawing", context);
		tag.putBoolean("Building", building);
		energy.save(tag, "Energy");
	}

	@Override
	protected void writeSync(CompoundTag tag, DataContext context) {
		writeSettings(tag);
		// Sends the effective id rather than the raw choice, so clients see the drawing's
		// blueprint when one is inserted.
		tag.putString("Blueprint", effectiveId());
	}

	@Override
	protected void readSync(CompoundTag tag, DataContext context) {
		readSettings(tag);
		syncedId = tag.getString("Blueprint");
	}

	private void writeSettings(CompoundTag tag) {
		tag.putInt("Rotation", rotation);
		tag.putInt("Forward", forward);
		tag.putInt("Right", right);
		tag.putInt("Up", up);
		tag.putInt("Layer", layer);
		tag.putBoolean("Visible", visible);
		tag.putBoolean("ShowBuilding", showBuilding);
	}

	private void readSettings(CompoundTag tag) {
		// Values are normalised on read: rotation by floorMod, e.g. 5 becomes 1, and offsets by
		// clamp; a missing Layer or Visible key keeps ALL_LAYERS or true.
		rotation = Math.floorMod(tag.getInt("Rotation"), 4);
		forward = clamp(tag.getInt("Forward"));
		right = clamp(tag.getInt("Right"));
		up = clamp(tag.getInt("Up"));
		layer = tag.contains("Layer") ? tag.getInt("Layer") : Projection.ALL_LAYERS;
		visible = !tag.contains("Visible") || tag.getBoolean("Visible");
		showBuilding = tag.getBoolean("ShowBuilding");
		// Placement may have changed, so both plan caches are dropped.
		worldBlocks = null;
		buildOrder = null;
	}
}
