package dev.criticality.multiblock;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public record Projection(Blueprint blueprint, BlockPos anchor, Direction facing, int layer,
        boolean building) {
    /**
     * A negative sentinel: with it every layer is shown, otherwise only the matching y.
     */
    public static final int ALL_LAYERS = -1;
    public BlockPos origin() {
        return blueprint.origin(anchor, facing);
    }

    public Rotation rotation() {
        return Blueprint.rotation(facing);
    }

    public boolean shows(int y) {
        return layer == ALL_LAYERS || layer == y;
    }

    public boolean includes(BlockPos local) {
        // With building off, only wall, edge and core positions are shown.
        return shows(local.getY()) && (building
                || blueprint.zone(local) != Blueprint.Zone.BUILDING);
    }

    /** Every block the projection places, as absolute positions. */
    public Map<BlockPos, BlockState> blocks() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        BlockPos origin = origin();
        Rotation rotation = rotation();
        for (Blueprint.Entry entry : blueprint.entries()) {
            if (building
                    || blueprint.zone(entry.pos()) != Blueprint.Zone.BUILDING) {
                blocks.put(Blueprint.toWorld(entry.pos(), origin, facing),
                        entry.state().rotate(rotation));
            }
        }
        return blocks;
    }

    /** What belongs at an absolute position, derived in local coordinates. */
    public Blueprint.Zone zone(BlockPos world) {
        // World positions are turned back into local coordinates so the zone map, which is keyed
        // locally, can be read.
        return blueprint.zone(Blueprint.toLocal(world, origin(), facing));
    }

    /**
     * Wall and edge positions are judged by the blueprint's zone rules; a
     * block that fails them, or stands anywhere else, is compared with the
     * wanted block.
     */
    public Status status(BlockGetter level, BlockPos pos,
            BlockState present, BlockState wanted) {
        Blueprint.Zone zone = zone(pos);
        // An accepted wall or edge block counts as built even when it differs from the blueprint's
        // own block.
        if (zone.free() && blueprint.accepts(zone, level, pos, present)) {
            return Status.DONE;
        }
        return status(present, wanted);
    }

    /** The world-space box spanned by the blueprint's full extent. */
    public Bounds bounds() {
        BlockPos origin = origin();
        // The two opposite corners are rotated and then sorted per axis, since rotation can swap
        // which corner is the minimum.
        BlockPos a = Blueprint.toWorld(BlockPos.ZERO, origin, facing);
        BlockPos b = Blueprint.toWorld(
                new BlockPos(blueprint.width() - 1, blueprint.height() - 1, blueprint.depth() - 1),
                origin, facing);
        return new Bounds(
                new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                        Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                        Math.max(a.getZ(), b.getZ())));
    }

    /** How a position compares with what the blueprint wants there. */
    public enum Status {
        /** Already the wanted block — nothing to do. */
        DONE,
        /** Replaceable: a build can be placed. */
        MISSING,
        /** Anything else: a build would have to break it first. */
        WRONG
    }

    public static Status status(BlockState present, BlockState wanted) {
        if (matches(present, wanted)) {
            return Status.DONE;
        }
        return present.canBeReplaced() ? Status.MISSING : Status.WRONG;
    }

    /** Water counts as built only as a source block; anything else only by
     *  its block, whatever its state. */
    public static boolean matches(BlockState present, BlockState wanted) {
        if (wanted.is(Blocks.WATER)) {
            // A flowing water block is not yet built; only a source counts.
            return present.is(Blocks.WATER) && present.getFluidState().isSource();
        }
        return present.is(wanted.getBlock());
    }

    /**
     * {@code present} with the orientation properties of {@code wanted}
     * copied over. {@code null} when the blocks differ or the orientation
     * already matches.
     */
    public static @Nullable BlockState aligned(BlockState present, BlockState wanted) {
        if (!present.is(wanted.getBlock())) {
            return null;
        }
        BlockState result = present;
        for (Property<?> prop : wanted.getProperties()) {
            if (!isOrientation(prop) || !present.hasProperty(prop)) {
                continue;
            }
            result = copy(result, wanted, prop);
        }
        // Returns null when nothing changed, so callers can tell there is no work to do.
        return result == present ? null : result;
    }

    private static boolean isOrientation(Property<?> prop) {
        // Only direction and axis properties are copied; other properties of present are kept.
        return prop instanceof DirectionProperty
                || prop instanceof EnumProperty
                        && prop.getValueClass() == Direction.Axis.class;
    }

    private static <T extends Comparable<T>> BlockState copy(
            BlockState target, BlockState wanted, Property<T> prop) {
        T value = wanted.getValue(prop);
        return target.getValue(prop).equals(value) ? target : target.setValue(prop, value);
    }

    /** The item that builds a block; air means there is none. */
    public static Item itemFor(BlockState wanted) {
        if (wanted.is(Blocks.WATER)) {
            return Items.WATER_BUCKET;
        }
        return wanted.getBlock().asItem();
    }

    public static boolean buildable(BlockState wanted) {
        // A block without an item, such as air, cannot be built.
        return itemFor(wanted) != Items.AIR;
    }

    /** What a container item becomes when used — its empty form, if any. */
    public static ItemStack leftover(BlockState wanted) {
        // Placing water from a bucket hands back an empty bucket; other blocks leave nothing.
        return wanted.is(Blocks.WATER) ? new ItemStack(Items.BUCKET) : ItemStack.EMPTY;
    }

    /** Whether the wanted block could survive at {@code pos}. */
    public static boolean canStand(Level level, BlockPos pos, BlockState wanted) {
        return wanted.canSurvive(level, pos);
    }

    /** Places the wanted block, updating neighbours and clients. */
    public static void place(Level level, BlockPos pos, BlockState wanted) {
        level.setBlock(pos, wanted, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }
}
