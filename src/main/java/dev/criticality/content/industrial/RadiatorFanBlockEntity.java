/*
 * Client-only spin animation for a radiator fan. Every 40 ticks it scans the loaded 3x3 chunks
 * around itself for the nearest Humming block entity within 16 blocks. On each tick it eases its
 * speed toward that entity's capped hum times FULL_SPEED, and only while the entity reports itself
 * formed. angle(partialTick) extrapolates between ticks. Nothing is saved, so a freshly loaded fan
 * starts still and spins up again.
 */
package dev.criticality.content.industrial;

import dev.criticality.platform.BaseBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RadiatorFanBlockEntity extends BaseBlockEntity {
    private static final int REACH = 16;
    /**
     * Ticks between scans; searchCooldown starts at 0, so the first tick scans at once.
     */
    private static final int SEARCH_TICKS = 40;
    private static final float FULL_SPEED = 0.55f;
    /**
     * Fraction of the gap closed per tick. From rest toward 0.55, the first tick reaches 0.011,
     * and after 100 ticks about 87% of the gap is closed.
     */
    private static final float INERTIA = 0.02f;

    @Nullable private BlockPos reactor;
    private int searchCooldown;
    private float speed;
    private float angle;

    public RadiatorFanBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModIndustrial.RADIATOR_FAN_TYPE.get(), pos, state);
    }

    /** Client-side animation; the server needs no ticker at all. */
    public void clientTick() {
        if (this.level == null) {
            return;
        }
        if (--this.searchCooldown <= 0) {
            this.searchCooldown = SEARCH_TICKS;
            this.reactor = nearestReactor();
        }

        float target = 0f;
        if (this.reactor != null && this.level.getBlockEntity(this.reactor) instanceof Humming hum
                && hum.isFormed()) {
            // Hum above 1 is capped, so hum 2.0 gives a target of 0.55 and hum 0.5 gives 0.275
            // radians per tick.
            target = (float) Math.min(1, hum.clientHum()) * FULL_SPEED;
        }
        this.speed += (target - this.speed) * INERTIA;
        this.angle = (this.angle + this.speed) % (float) (Math.PI * 2);
    }

    @Nullable
    private BlockPos nearestReactor() {
        final net.minecraft.world.level.ChunkPos cp = new net.minecraft.world.level.ChunkPos(this.worldPosition);
        BlockPos best = null;
        // The starting bound is 16 squared, and the strict less-than keeps only entities closer
        // than 16 blocks. On equal distance the first one found wins.
        double bestDist = REACH * REACH;
        // Chunks are 16 wide, so the 3x3 ring around the fan's chunk reaches at least 16 blocks in
        // each horizontal direction.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!this.level.hasChunk(cp.x + dx, cp.z + dz)) {
                    continue;
                }
                for (final BlockEntity be : this.level.getChunk(cp.x + dx, cp.z + dz).getBlockEntities().values()) {
                    if (be instanceof Humming) {
                        final double d = be.getBlockPos().distSqr(this.worldPosition);
                        if (d < bestDist) {
                            bestDist = d;
                            best = be.getBlockPos();
                        }
                    }
                }
            }
        }
        return best;
    }

    public float angle(final float partialTick) {
        return this.angle + this.speed * partialTick;
    }

    @Override
    protected void readData(final net.minecraft.nbt.CompoundTag tag, final dev.criticality.platform.DataContext ctx) {}

    @Override
    protected void writeData(final net.minecraft.nbt.CompoundTag tag, final dev.criticality.platform.DataContext ctx) {}
}
