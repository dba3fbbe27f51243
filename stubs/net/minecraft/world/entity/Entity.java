// Stand-in for Minecraft's Entity (the host is not available here): a thing in a level with a position,
// rotation, bounding box, persistent data and a tick that applies the blocks it stands in.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean shiftKeyDown;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** Set when the velocity was changed by damage, so the client is told (nothing to tell here). */
    public boolean hurtMarked;
    @Nullable
    private RemovalReason removalReason;
    private UUID uuid = UUID.randomUUID();
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;

    protected Entity(Level level) {
        this.level = level;
    }

    // ---- level and position ----

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Velocity in blocks per tick; kept but not integrated (the stand-in has no entity physics). */
    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    // ---- size ----

    public float getBbWidth() {
        // Fixed sizes here; the game takes width and height from the entity type's dimensions.
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- identity and data ----

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The game gives the custom name if one is set, else the type's name; this stub gives the Java
     * class's simple name.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    /** Data other code may keep on the entity (NeoForge). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    // ---- life ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /**
     * Only records the reason here; the game's removal also ends any riding and tells the level,
     * through its callback, to drop the entity.
     */
    public void remove(RemovalReason reason) {
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** One game tick: counts up and lets the blocks the entity stands in, and the one it stands on, act on it. */
    public void tick() {
        tickCount++;
        checkInsideBlocks();
        BlockPos below = BlockPos.containing(x, y - 0.5, z);
        if (level != null && !isRemoved() && Math.abs(y - below.getY() - 1) < 1.0E-6) {
            BlockState state = level.getBlockState(below);
            state.getBlock().stepOn(level, below, state, this);
        }
    }

    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox().deflate(1.0E-7);
        BlockPos from = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos to = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (isRemoved()) return;
            level.getBlockState(pos).entityInside(level, pos.immutable(), this);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getServer(), level instanceof ServerLevel server ? server : null, position(),
                new Vec2(xRot, yRot), 0, getName().getString(), this, false);
    }
}
