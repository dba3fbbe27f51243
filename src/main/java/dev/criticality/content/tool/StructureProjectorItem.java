/*
 * Keeps the projector's state in the stack's item data: the learned library, the selected
 * blueprint, the anchor position, the facing, the current layer and a building flag. library,
 * blueprint and projection rebuild that state from the tag on every call, and useOn, use and learn
 * write it back through ItemData.update. Using the item on a block anchors a projection, and using
 * it in the air learns, cycles or steps layers. While the stack is held, inventoryTick calls align
 * on the server to swap world blocks within reach toward the projected states. When the config
 * doesn't require blueprints, every registered blueprint is available and the Library tag is
 * ignored.
 */
package dev.criticality.content.tool;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.projector.BlueprintItem;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Projection;
import dev.criticality.platform.BaseItem;
import dev.criticality.platform.ItemData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Holds known multiblock blueprints and projects the selected one into the world. */
public class StructureProjectorItem extends BaseItem {
    /**
     * This sentinel, stored in the Layer tag, means the whole structure is shown rather than a
     * single layer, which is counted from 0.
     */
    public static final int ALL_LAYERS = -1;
    /**
     * This is the half-width in blocks of the cube around the player that align inspects, giving a
     * 17-block span on each axis.
     */
    private static final int ALIGN_RADIUS = 8;

    public StructureProjectorItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Whether blueprints must be learned from drawings before they can be projected;
     * {@code false} means every registered blueprint is available.
     */
    private static boolean needsBlueprints() {
        return CriticalityConfig.PROJECTOR_NEEDS_BLUEPRINTS.getAsBoolean();
    }

    /**
     * The blueprints this projector knows, matched by {@link Blueprint#id()} against the
     * item's stored library. Without the blueprint requirement this is every registered
     * blueprint.
     */
    public static List<Blueprint> library(ItemStack stack) {
        // With the requirement off, the Library tag is never read.
        if (!needsBlueprints()) {
            return Blueprints.all();
        }
        List<Blueprint> known = new ArrayList<>();
        // A missing Library gives an empty list. Ids that match no registered blueprint are
        // dropped, and the result keeps the order the blueprints were learned in.
        ListTag learned = ItemData.read(stack).getList("Library", Tag.TAG_STRING);
        for (int i = 0; i < learned.size(); i++) {
            String id = learned.getString(i);
            for (Blueprint blueprint : Blueprints.all()) {
                if (blueprint.id().equals(id)) {
                    known.add(blueprint);
                }
            }
        }
        return known;
    }

    @Nullable
    public static Blueprint blueprint(ItemStack stack) {
        List<Blueprint> known = library(stack);
        if (known.isEmpty()) {
            return null;
        }
        String id = ItemData.read(stack).getString("Blueprint");
        for (Blueprint blueprint : known) {
            if (blueprint.id().equals(id)) {
                return blueprint;
            }
        }
        // The stored selection isn't known; fall back to the first known blueprint.
        return known.get(0);
    }

    /** Null until anchored, or when no blueprint is known. */
    @Nullable
    public static Projection projection(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        Blueprint blueprint = blueprint(stack);
        // A projection needs both a stored anchor and a blueprint that resolves. An absent Layer
        // defaults to ALL_LAYERS, and an absent Building reads as false.
        if (!tag.contains("Anchor") || blueprint == null) {
            return null;
        }
        return new Projection(blueprint, BlockPos.of(tag.getLong("Anchor")),
                Direction.from2DDataValue(tag.getInt("Facing")),
                tag.contains("Layer") ? tag.getInt("Layer") : ALL_LAYERS,
                tag.getBoolean("Building"));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        // Only the server changes the tag. The client still returns success, so the hand swings
        // without a second update.
        if (!level.isClientSide) {
            ItemStack stack = context.getItemInHand();
            Blueprint blueprint = blueprint(stack);
            if (player.isShiftKeyDown()) {
                // Sneaking clears the anchor and layer but keeps Blueprint and Facing, so
                // projection() returns null until the next anchor. This works even when no
                // blueprint is known.
                ItemData.update(stack, data -> {
                    data.remove("Anchor");
                    data.remove("Layer");
                });
                player.displayClientMessage(Component.translatable("item.criticality.structure_projector.cleared"), true);
            } else if (blueprint == null) {
                player.displayClientMessage(Component.translatable("item.criticality.structure_projector.no_blueprints")
                        .withStyle(ChatFormatting.GOLD), true);
            } else {
                // Anchor beside the clicked face, oriented to the direction the player faces.
                BlockPos anchor = context.getClickedPos().relative(context.getClickedFace());
                Direction facing = player.getDirection();
                ItemData.update(stack, data -> {
                    data.putString("Blueprint", blueprint.id());
                    // The anchor is stored as a packed long and read back by BlockPos.of in
                    // projection(). Layer and Building are reset, so a fresh anchor always starts
                    // by showing the whole structure.
                    data.putLong("Anchor", anchor.asLong());
                    data.putInt("Facing", facing.get2DDataValue());
                    data.putInt("Layer", ALL_LAYERS);
                    data.putBoolean("Building", false);
                });
                player.displayClientMessage(Component.translatable("item.criticality.structure_projector.placed",
                        blueprint.name()), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * With a blueprint drawing in the other hand, learn it; sneaking, cycle through the
     * known blueprints; otherwise step through the layers, then all layers or the whole
     * building.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // A drawing in the other hand takes priority over sneaking, so a sneaking player
            // holding a drawing still learns it.
            if (other.getItem() instanceof BlueprintItem drawing) {
                learn(stack, drawing.blueprint(), player);
            } else if (player.isShiftKeyDown()) {
                List<Blueprint> known = library(stack);
                if (known.isEmpty()) {
                    player.displayClientMessage(Component.translatable("item.criticality.structure_projector.no_blueprints")
                            .withStyle(ChatFormatting.GOLD), true);
                } else {
                    // blueprint(stack) always comes from the known list, so indexOf never returns
                    // -1. With three known blueprints and the selection at index 2, (2 + 1) % 3 =
                    // 0 wraps back to the first one.
                    Blueprint next = known.get((known.indexOf(blueprint(stack)) + 1) % known.size());
                    ItemData.update(stack, data -> {
                        data.putString("Blueprint", next.id());
                        data.putInt("Layer", ALL_LAYERS);
                    });
                    player.displayClientMessage(Component.translatable("item.criticality.structure_projector.blueprint",
                            next.name(), next.width(), next.height(), next.depth()), true);
                }
            } else {
                Projection projection = projection(stack);
                if (projection == null) {
                    // Nothing anchored yet: report a missing blueprint, or hint to anchor first.
                    player.displayClientMessage(Component.translatable(blueprint(stack) == null
                            ? "item.criticality.structure_projector.no_blueprints"
                            : "item.criticality.structure_projector.hint"), true);
                } else {
                    Blueprint shown = projection.blueprint();
                    int layer;
                    boolean building;
                    // The steps cycle through the whole structure, each layer, then the building
                    // if there is one. For a blueprint 3 high with a building, the layer goes -1 →
                    // 0 → 1 → 2 → -1 with the building, then -1 without it, and then back to 0.
                    // Without a building, layer 2 goes straight back to -1.
                    if (projection.building()) {
                        layer = ALL_LAYERS;
                        building = false;             // back to the whole structure
                    } else if (projection.layer() + 1 < shown.height()) {
                        layer = projection.layer() + 1;
                        building = false;
                    } else {
                        layer = ALL_LAYERS;
                        building = shown.hasBuilding(); // the building joins once the layers are done
                    }
                    ItemData.update(stack, data -> {
                        data.putInt("Layer", layer);
                        data.putBoolean("Building", building);
                    });
                    // Layers are shown from 1, so a stored layer of 0 reads as 1 of the height.
                    player.displayClientMessage(layer != ALL_LAYERS
                            ? Component.translatable("item.criticality.structure_projector.layer", layer + 1, shown.height())
                            : Component.translatable(building ? "item.criticality.structure_projector.whole_building"
                            : shown.hasBuilding() ? "item.criticality.structure_projector.structure_only"
                            : "item.criticality.structure_projector.all_layers"), true);
                }
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Teach this projector a blueprint from a held drawing and select it. */
    private static void learn(ItemStack stack, Blueprint blueprint, Player player) {
        // known is worked out before the update, so a drawing already in the library is never
        // appended twice. Either way it becomes the selection and the projection returns to all
        // layers.
        boolean known = library(stack).contains(blueprint);
        ItemData.update(stack, data -> {
            if (!known && needsBlueprints()) {
                // Only a projector that actually requires blueprints remembers a library.
                ListTag learned = data.getList("Library", Tag.TAG_STRING);
                learned.add(StringTag.valueOf(blueprint.id()));
                data.put("Library", learned);
            }
            data.putString("Blueprint", blueprint.id());
            data.putInt("Layer", ALL_LAYERS);
        });
        player.displayClientMessage(Component.translatable(known ? "item.criticality.structure_projector.known"
                : "item.criticality.structure_projector.learned", blueprint.name()).withStyle(ChatFormatting.AQUA), true);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The identity comparison means only this exact stack, held in the main or off hand,
        // drives alignment, and only on the server.
        if (level.isClientSide || !(entity instanceof Player player)
                || (player.getMainHandItem() != stack && player.getOffhandItem() != stack)) {
            return;
        }
        Projection projection = projection(stack);
        // Alignment runs on even game ticks only, which halves the work of scanning every entry.
        if (projection == null || level.getGameTime() % 2 != 0) {
            return;
        }
        align(level, projection, player.blockPosition(), ALIGN_RADIUS);
    }

    // --- placement guidance --------------------------------------------------------

    /**
     * For every blueprint entry within {@code range} of {@code near} in loaded chunks,
     * replace the world block with the state {@link Projection#aligned} returns, if any.
     */
    public static void align(Level level, Projection projection, BlockPos near, int range) {
        BlockPos origin = projection.origin();
        for (Blueprint.Entry entry : projection.blueprint().entries()) {
            BlockPos pos = Blueprint.toWorld(entry.pos(), origin, projection.facing());
            // Each axis is checked separately, so the reach is a cube rather than a sphere.
            // Positions in chunks that aren't loaded are skipped, so alignment never touches them.
            if (Math.abs(pos.getX() - near.getX()) > range || Math.abs(pos.getY() - near.getY()) > range
                    || Math.abs(pos.getZ() - near.getZ()) > range || !level.isLoaded(pos)) {
                continue;
            }
            // The entry's state is rotated to the projection's facing before it is compared with
            // the world block. A null result leaves that block alone.
            BlockState aligned = Projection.aligned(level.getBlockState(pos),
                    entry.state().rotate(projection.rotation()));
            if (aligned != null) {
                // UPDATE_ALL notifies neighbouring blocks and sends the change to clients.
                level.setBlock(pos, aligned, Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void addTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag) {
        Blueprint blueprint = blueprint(stack);
        if (blueprint == null) {
            tooltip.add(Component.translatable("item.criticality.structure_projector.no_blueprints")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("item.criticality.structure_projector.blueprint",
                    blueprint.name(), blueprint.width(), blueprint.height(), blueprint.depth())
                    .withStyle(ChatFormatting.AQUA));
            // The learned count only appears when blueprints must be learned, because otherwise
            // the library is simply every registered blueprint.
            if (needsBlueprints()) {
                int learned = library(stack).size();
                tooltip.add(Component.translatable("item.criticality.structure_projector.library", learned)
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        tooltip.add(Component.translatable("item.criticality.structure_projector.usage").withStyle(ChatFormatting.GRAY));
    }
}
