// Stand-in for Minecraft's Block (the host is not available here): state definition, default state,
// names, item link, placement and drops (drops read from the loot-table JSON in the data pack).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import standin.DataPack;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Called each tick for an entity standing on top of this block. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public SoundType getSoundType(BlockState state) {
        return properties.soundType();
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        String name = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        // Kept once the block is registered (before that the registry answers its default id).
        if (BuiltInRegistries.BLOCK.get(id) == this) descriptionId = name;
        return name;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Whether a shape fills the whole cell. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape == Shapes.block()) return true;
        if (shape.isEmpty()) return false;
        List<AABB> boxes = shape.toAabbs();
        return boxes.size() == 1 && boxes.get(0).minX <= 0 && boxes.get(0).minY <= 0 && boxes.get(0).minZ <= 0
                && boxes.get(0).maxX >= 1 && boxes.get(0).maxY >= 1 && boxes.get(0).maxZ >= 1;
    }

    // ---- drops ----

    /** The stacks this state drops, from data/<ns>/loot_table/blocks/<path>.json (item entries,
     * block_state_property conditions, set_count functions); nothing without a table. */
    public static List<ItemStack> getDrops(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        List<ItemStack> drops = new ArrayList<>();
        Block block = state.getBlock();
        if (block.properties.hasNoLootTable() || state.isAir()) return drops;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        JsonObject table = DataPack.json("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (table == null || !table.has("pools")) return drops;
        for (JsonElement poolElement : table.getAsJsonArray("pools")) {
            JsonObject pool = poolElement.getAsJsonObject();
            if (!conditionsHold(pool, state)) continue;
            // Rolls given as an object, such as a uniform range, count as 1 here, while the game
            // draws a random number of rolls from that range.
            int rolls = pool.has("rolls") && pool.get("rolls").isJsonPrimitive() ? pool.get("rolls").getAsInt() : 1;
            for (int r = 0; r < rolls; r++) {
                // Each roll takes the first entry whose conditions hold, unlike the game, which
                // picks at random by weight among the entries that pass.
                ItemStack stack = firstEntry(pool.getAsJsonArray("entries"), state);
                if (!stack.isEmpty()) drops.add(stack);
            }
        }
        return drops;
    }

    private static ItemStack firstEntry(@Nullable JsonArray entries, BlockState state) {
        if (entries == null) return ItemStack.EMPTY;
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (!conditionsHold(entry, state)) continue;
            String type = entry.has("type") ? entry.get("type").getAsString() : "";
            if (type.equals("minecraft:alternatives")) {
                ItemStack inner = firstEntry(entry.getAsJsonArray("children"), state);
                if (!inner.isEmpty()) return inner;
                continue;
            }
            if (!type.equals("minecraft:item")) continue;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
            int count = 1;
            if (entry.has("functions")) {
                for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject fn = f.getAsJsonObject();
                    // Only a set_count with a plain number applies here; a count given as a range
                    // leaves 1, and other functions such as explosion decay or enchantment bonuses
                    // are skipped, while the game applies them all.
                    if (fn.get("function").getAsString().equals("minecraft:set_count") && fn.get("count").isJsonPrimitive()
                            && conditionsHold(fn, state)) {
                        count = fn.get("count").getAsInt();
                    }
                }
            }
            return new ItemStack(item, count);
        }
        return ItemStack.EMPTY;
    }

    /** block_state_property conditions are checked; survives_explosion and unknown ones hold. */
    private static boolean conditionsHold(JsonObject node, BlockState state) {
        if (!node.has("conditions")) return true;
        for (JsonElement c : node.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            // Conditions other than block_state_property count as holding here, so a match_tool
            // silk-touch branch passes without any tool; stone then drops stone here, but
            // cobblestone in the game when mined without silk touch.
            if (!cond.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
            if (cond.has("block") && !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
                    .equals(ResourceLocation.parse(cond.get("block").getAsString()).toString())) return false;
            if (!cond.has("properties")) continue;
            for (var wanted : cond.getAsJsonObject("properties").entrySet()) {
                Property<?> p = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (p == null || !valueName(state, p).equals(wanted.getValue().getAsString())) return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(BlockState state, Property p) {
        return p.getName(state.getValue(p));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (level.isClientSide) return;
        for (ItemStack stack : getDrops(state, level, pos, blockEntity)) popResource(level, pos, stack);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // Spawns the item at the exact centre with no doTileDrops check, where the game offsets it
        // randomly and drops nothing when that rule is off.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
