/*
 * Server logic for a heliostat that picks the nearest receiver above it within 24 blocks and
 * pushes reflected solar power into that receiver every tick. serverTick rescans the target, line
 * of sight and sky access on a staggered schedule, then works out this tick's power from Sky and
 * Sunlight and hands it to the receiver's receive. Only the target position is synced and saved,
 * while blocked, shaded and delivered come from ticks; describe reports all four on the inspection
 * panel.
 */
package dev.criticality.content.power;

import dev.criticality.core.power.Sunlight;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.util.Format;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Reflects direct sunlight onto the nearest solar receiver above it. Power
 * per mirror is direct beam x area x reflectivity x the cosine of half the
 * angle between the sun and the receiver direction.
 */
public class HeliostatBlockEntity extends PowerMachineBlockEntity {
    /** Reflective panel area, m². */
    public static final double MIRROR_AREA = 25;
    public static final double REFLECTIVITY = 0.9;
    /** Receiver search radius, blocks. */
    public static final int RANGE = 24;
    /** Mirror pivot, blocks above the block. */
    public static final double PIVOT = 1.25;

    /**
     * Position of the receiver being served, and the only field written to sync and save data.
     */
    @Nullable
    private BlockPos target;
    /**
     * Holds the result of the last rescan, not of the current tick.
     */
    private boolean blocked;
    private boolean shaded;
    /**
     * Power sent during this tick; it is reset to zero at the start of every tick, so describe
     * always shows the latest value.
     */
    private double delivered;

    public HeliostatBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.HELIOSTAT_TYPE.get(), pos, state);
    }

    @Override
    public boolean hasScreen() {
        // Returning false makes PowerBlock's use handler show the machine summary on the action
        // bar instead of opening a menu.
        return false;
    }

    /** The receiver this mirror serves, null if none in range. */
    @Nullable
    public BlockPos target() {
        return target;
    }

    @Override
    protected void serverTick() {
        // Adding the packed position shifts each heliostat's rescan tick, so mirrors placed
        // together do not all scan on the same tick; floorMod keeps the phase in 0..99 even when
        // the sum is negative.
        long phase = Math.floorMod(level.getGameTime() + worldPosition.asLong(), 100);
        // A full rescan runs every 100 ticks, or every 20 ticks while there is no target, that is
        // at phases 0, 20, 40, 60 and 80.
        if (phase == 0 || (target == null && phase % 20 == 0)) {
            BlockPos previous = target;
            target = findReceiver();
            blocked = target != null && !clearLine(target);
            shaded = !Sky.open(level, worldPosition.above());
            // Clients only need the target, so only a change of target triggers a sync.
            if (!Objects.equals(previous, target)) {
                syncToClients();
            }
        }
        delivered = 0;
        // The pattern check also catches a receiver that has been removed since the last rescan.
        if (target == null || blocked || shaded
                || !(level.getBlockEntity(target) instanceof SolarReceiverBlockEntity receiver)) {
            setActive(false);
            return;
        }
        double elevation = Sky.elevation(level);
        double beam = Sunlight.directNormal(elevation, Sky.cloud(level, worldPosition));
        if (beam > 0) {
            double[] sun = Sky.sun(level.getTimeOfDay(1.0F));
            Vec3 toReceiver = Vec3.atCenterOf(target).subtract(mirror()).normalize();
            double cosTwoTheta = sun[0] * toReceiver.x + sun[1] * toReceiver.y + sun[2] * toReceiver.z;
            // Half-angle identity: the mirror normal bisects the sun and receiver directions, so
            // its cosine factor is sqrt((1 + cos 2θ) / 2). A sun along the receiver direction
            // gives 1, a sun at right angles gives about 0.707, and an opposite sun gives 0; the
            // max stops rounding from pushing the value below zero.
            double cosine = Math.sqrt(Math.max(0, (1 + cosTwoTheta) / 2));
            // For example, a beam of 800 at cosine 1 gives 800 × 25 × 0.9 = 18000.
            delivered = beam * MIRROR_AREA * REFLECTIVITY * cosine;
            receiver.receive(delivered);
        }
        setActive(delivered > 0);
    }

    private Vec3 mirror() {
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + PIVOT, worldPosition.getZ() + 0.5);
    }

    @Nullable
    private BlockPos findReceiver() {
        BlockPos nearest = null;
        // Starts just above 24², so a receiver at a squared distance of exactly 576 still
        // qualifies.
        double bestDistance = RANGE * RANGE + 1;
        int chunkX = SectionPos.blockToSectionCoord(worldPosition.getX());
        int chunkZ = SectionPos.blockToSectionCoord(worldPosition.getZ());
        // 24 / 16 + 1 = 2, so the scan covers a 5 by 5 square of chunks centred on the mirror's
        // chunk.
        int reach = RANGE / 16 + 1;
        for (int cx = chunkX - reach; cx <= chunkX + reach; cx++) {
            for (int cz = chunkZ - reach; cz <= chunkZ + reach; cz++) {
                // Unloaded chunks are skipped rather than loaded.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity candidate : chunk.getBlockEntities().values()) {
                    if (!(candidate instanceof SolarReceiverBlockEntity)) {
                        continue;
                    }
                    double distance = candidate.getBlockPos().distSqr(worldPosition);
                    // Only receivers strictly above the mirror qualify.
                    if (distance < bestDistance && candidate.getBlockPos().getY() > worldPosition.getY()) {
                        // Because the comparison is strict, the first receiver found wins a tie on
                        // distance.
                        bestDistance = distance;
                        nearest = candidate.getBlockPos();
                    }
                }
            }
        }
        return nearest;
    }

    /** March the mirror-to-receiver segment through the blocks; solid
    * occluders in between block the beam. The mirror's own block and
    * the receiver never count. */
    private boolean clearLine(BlockPos receiver) {
        Vec3 from = mirror();
        Vec3 to = Vec3.atCenterOf(receiver);
        double length = from.distanceTo(to);
        // Takes four samples per block of length, so a 10-block segment gives 40 steps; i runs
        // from 1 to 39, which leaves out both endpoints.
        int steps = Mth.ceil(length * 4);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.lerp(to, (double) i / steps);
            // Setting from doubles floors each coordinate to the block that contains the point.
            cursor.set(point.x, point.y, point.z);
            if (!cursor.equals(worldPosition) && !cursor.equals(receiver)
                    && level.getBlockState(cursor).canOcclude()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void describe(PowerPanel.Layout out) {
        // The checks run in priority order, so a missing receiver hides the blocked and shaded
        // states, and the reflecting status needs a nonzero delivery.
        if (target == null) {
            out.status("no_receiver", Inspection.Tone.WARNING);
        } else if (blocked) {
            out.status("blocked", Inspection.Tone.WARNING);
        } else if (shaded) {
            out.status("shaded", Inspection.Tone.WARNING);
        } else if (delivered <= 0) {
            out.status("night", Inspection.Tone.DIM);
        } else {
            out.status("reflecting", Inspection.Tone.GOOD);
        }
        out.reading("reflected", Format.power(delivered),
                delivered > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        if (target != null) {
            out.reading("receiver", target.getX() + ", " + target.getY() + ", " + target.getZ(),
                    Inspection.Tone.NORMAL);
        }
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
        if (target != null) {
            tag.putLong("Target", target.asLong());
        }
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
        // A missing Target key clears the target, so a sync sent with no target drops the old
        // receiver.
        target = tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : null;
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        // Saved data reuses the sync format, so the target survives a reload.
        readSync(tag, context);
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        writeSync(tag, context);
    }

    /**
     * No extra machine state is exchanged through the buffer.
     */
    @Override
    protected void writeState(FriendlyByteBuf buf) {
    }

    @Override
    protected void readState(FriendlyByteBuf buf) {
    }
}
