// Stand-in for Minecraft's BlockState (the host is not available here): one combination of a block's
// property values; the block's behaviour hooks are reached through it.
package net.minecraft.world.level.block.state;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import standin.DataPack;

public class BlockState {
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final int index;

    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        // Membership is looked up in DataPack by the block's registry key on each call, not
        // through the block's registry holder as in Minecraft.
        return DataPack.tag(tag).contains(BuiltInRegistries.BLOCK.getKey(owner));
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    // ---- property values ----

    public Collection<Property<?>> getProperties() {
        return definition.getProperties();
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return definition.slotOf(property) >= 0;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int slot = definition.slotOf(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) definition.valueAt(index, slot);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int slot = definition.slotOf(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        int valueIndex = property.indexOf(value);
        if (valueIndex < 0) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return definition.with(index, slot, valueIndex);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    // ---- block properties ----

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean canBeReplaced() {
        return owner.properties().isReplaceable();
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude();
    }

    public boolean ignitedByLava() {
        return owner.properties().isIgnitedByLava();
    }

    public boolean liquid() {
        return owner.properties().isLiquid();
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresTool();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime();
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: any face is sturdy exactly when the whole collision shape is a full
        // cube. Minecraft checks the given face, so a bottom slab's down face is sturdy there but
        // not here.
        return isCollisionShapeFullBlock(level, pos);
    }

    public boolean blocksMotion() {
        // Minecraft bases this on isSolid (excluding cobwebs and bamboo saplings); this stub needs
        // only collision and no liquid flag.
        return owner.properties().hasCollision() && !liquid();
    }

    /** Solid for the host: collides, is not a fluid and is not replaceable. */
    public boolean isSolid() {
        // Minecraft derives this from the block's shape and its size, not from the collision,
        // liquid and replaceable flags used here.
        return owner.properties().hasCollision() && !liquid() && !canBeReplaced();
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return owner.propagatesSkylightDown(this, level, pos);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    // ---- hooks, called by the level ----

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        owner.entityInside(this, level, pos, entity);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(owner.toString());
        if (!getProperties().isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> p : getProperties()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(p.getName()).append('=').append(name(p));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String name(Property p) {
        return p.getName(getValue(p));
    }
}
