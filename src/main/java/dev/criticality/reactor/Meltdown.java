package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.core.MathUtil;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.multiblock.Bounds;
import dev.criticality.platform.Network;
import dev.criticality.platform.Platform;
import dev.criticality.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Meltdown sequence of a reactor controller. {@link #earned} decides which {@link Tier} a core
 * has reached: {@link Tier#STEAM} from a failed pressure boundary on a design that flashes to
 * steam (or circulating fuel meeting a steam generator), or from a partly melted core that still
 * holds water, and the reactor type's own {@link ReactorType#meltdown} tier once the core is
 * destroyed.
 *
 * <p>Once armed, {@link #BLAST} ticks of warning run, then the flash and detonation, then a
 * smoke column for {@link #COLUMN_TICKS} ticks; tiers with fallout contaminate the ground at the
 * end. Block destruction and entity damage only happen when
 * {@link CriticalityConfig#REACTOR_EXPLOSIONS} is enabled.
 */
public final class Meltdown {

    /** Molten-fuel fraction at which the core counts as destroyed. */
    public static final double CORE_DESTROYED = 0.5;

    /** Molten-fuel fraction at which the melt can reach the water. */
    public static final double MELT_INTO_WATER = 0.1;

    /** Water inventory a melting core must still hold for the melt to flash it to steam. */
    private static final double WATER_FOR_MELT = 0.25;

    /** Seconds a core must have been melting before the melt reaches the water. */
    private static final double SLUMPING = 10.0;

    /** Ticks between the warning and the detonation. */
    public static final int BLAST = 60;

    /** Ticks the column rises for. */
    private static final int COLUMN_TICKS = 200;

    /** Ticks the whole sequence takes. */
    private static final int DONE = BLAST + COLUMN_TICKS;

    /** Contamination duration given to living entities caught in a fallout blast. */
    private static final int DOSE_TICKS = 20 * 60;

    /** Sample points per face of the wavefront; only the shell is fired, so blocks are not struck twice. */
    private static final int RAY_GRID = 16;

    /** March a ray in these steps; 0.3 of a block cannot skip a 1-block wall. */
    private static final double RAY_STEP = 0.3;

    /** Blocks at or above this blast resistance are never broken (obsidian, bedrock). */
    private static final double INDESTRUCTIBLE = 1000.0;

    /**
     * Null until the first arm or a load with a stored stage; only read while the sequence runs.
     */
    private Tier tier;

    /** The yield of a meltdown, from least to most severe. */
    public enum Tier {
        /** A steam explosion. */
        STEAM,
        /** A nuclear meltdown with fallout. */
        NUCLEAR,
        /** The most severe meltdown, with fallout. */
        SUPERNOVA;

        /** How far the excavation reaches. */
        public double radius() {
            return switch (this) {
                case STEAM -> 7;
                case NUCLEAR -> 18;
                case SUPERNOVA -> 34;
            };
        }

        /** Expansion work on the surroundings, in blast resistance a block must lose for us to break it. */
        public double power() {
            return switch (this) {
                case STEAM -> 30;
                case NUCLEAR -> 70;
                case SUPERNOVA -> 160;
            };
        }

        /** How high the column rises, in blocks. */
        public double columnHeight() {
            return switch (this) {
                case STEAM -> 26;
                case NUCLEAR -> 130;
                case SUPERNOVA -> 260;
            };
        }

        /** Scale of the blast for this tier. */
        public double blastScale() {
            return switch (this) {
                case STEAM -> 2.5;
                case NUCLEAR -> 9;
                case SUPERNOVA -> 20;
            };
        }

        public boolean fallout() {
            return this != STEAM;
        }

        /** Peak blast damage at the point of impact, fading to nothing at {@code 2 * radius()} blocks. */
        public float damage() {
            return switch (this) {
                case STEAM -> 24;
                case NUCLEAR -> 120;
                case SUPERNOVA -> 400;
            };
        }
    }

    /**
     * Which tier a core has earned so far, or null if none.
     */
    public static Tier earned(ReactorType type, ReactorCore core) {
        // Later checks may only raise the tier: a core that has earned STEAM keeps at least STEAM
        // even if its own meltdown tier is lower.
        var d = type.design;
        Tier t = null;
        boolean saltMeetsWater = d.circulatingFuel && type.cooling == ReactorType.Cooling.STEAM_GENERATOR;
        if (core.events().contains(ReactorCore.Event.PRESSURE_BOUNDARY_FAILURE)
                && (flashesToSteam(d) || saltMeetsWater)) {
            t = Tier.STEAM;
        }
        double melted = core.meltedFraction();
        // A boiling coolant that is still present flashes to steam once the melt has had
        // SLUMPING seconds to reach it.
        if (d.coolant.canBoil() && melted >= MELT_INTO_WATER && core.inventory() >= WATER_FOR_MELT
                && core.secondsSinceMelt() >= SLUMPING) {
            t = Tier.STEAM;
        }
        if (melted >= CORE_DESTROYED) {
            // Ordinals follow severity, so this keeps whichever of STEAM and the type's meltdown
            // tier is worse.
            if (t == null || type.meltdown.ordinal() > t.ordinal()) t = type.meltdown;
        }
        return t;
    }

    /**
     * Does this design flash to steam when its pressure boundary fails? Only a boiling coolant
     * held above four atmospheres does.
     */
    public static boolean flashesToSteam(ReactorDesign d) {
        // 405300 Pa is four standard atmospheres (4 × 101325); a boiling coolant at or below that
        // does not flash.
        return d.coolant.canBoil() && d.nominalPressure > 405300.0;
    }

    /**
     * -1 means idle; 0 to BLAST - 1 is the warning, BLAST the detonation tick, then the column up
     * to DONE - 1.
     */
    private int stage = -1;
    private BlockPos centre;
    private Bounds bounds;

    /** How far away players receive the detonation flash. */
    private static final double SEEN_FROM = 700.0;

    public boolean running() {
        return stage >= 0;
    }

    public Tier tier() {
        return tier;
    }

    /**
     * Ticks until detonation, or zero.
     */
    public int countdown() {
        // Stays at zero through the column phase, since stage only grows past BLAST.
        return stage < 0 ? 0 : Math.max(0, BLAST - stage);
    }

    /**
     * Start, or escalate: a higher tier arriving mid-sequence replaces the current one and
     * still gets at least its detonation tick.
     */
    public void arm(Tier t, BlockPos where, Bounds b) {
        // A fresh start also records where it goes off; an escalation keeps the first centre and
        // bounds.
        if (stage < 0) {
            tier = t;
            stage = 0;
            centre = where;
            bounds = b;
        } else if (t.ordinal() > tier.ordinal()) {
            tier = t;
            // Clamping to BLAST - 1 means an escalation that arrives after detonation rewinds to
            // the tick before it, so the new tier still gets its own flash and crater; one
            // arriving during the warning keeps its remaining countdown.
            stage = Math.min(stage, BLAST - 1);
        }
    }

    /** True when the sequence is finished. */
    public boolean tick(ServerLevel level, BlockPos controller) {
        // A loaded tag with missing centre or bounds leaves the sequence stalled rather than
        // throwing.
        if (stage < 0 || centre == null || bounds == null) return false;
        boolean explode = CriticalityConfig.REACTOR_EXPLOSIONS.getAsBoolean();

        if (stage < BLAST) {
            warning(level, centre, bounds);
        } else if (stage == BLAST) {
            flash(level, centre);
            if (explode) {
                excavate(level, centre, controller);
                harm(level, centre);
            }
        } else {
            column(level, centre);
        }

        // Fallout lands on the last column tick, after the crater, so irradiated ground is not
        // carved away by this sequence's own blast.
        if (stage == DONE - 1 && explode && tier.fallout()) contaminate(level, centre);

        stage++;
        // Returns true once, on the tick that reaches DONE; stage is left at DONE, so running()
        // stays true until the owner resets it.
        return stage >= DONE;
    }

    private static void particles(
            ServerLevel level, ParticleOptions type,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (var player : level.players()) {
            // Sent per player with the long-distance flag set so the effects show beyond the
            // normal particle range.
            level.sendParticles(player, type, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /**
     * The alarm, rising in pitch over the countdown, and smoke inside and above the structure.
     */
    private void warning(ServerLevel level, BlockPos centre, Bounds bounds) {
        if (stage % 10 == 0) {
            // Pitch rises from 0.5 at stage 0 toward 0.9 at the detonation; stage / BLAST is
            // integer arithmetic only after the float multiply, so it does not truncate.
            level.playSound(null, centre, ModSounds.REACTOR_ALARM.get(),
                    SoundSource.BLOCKS, 4, 0.5f + 0.4f * stage / BLAST);
        }
        // Smoke every fourth tick and the alarm every tenth keeps packet volume down over the
        // 60-tick warning.
        if (stage % 4 != 0) return;
        var rng = level.random;
        double x = bounds.min().getX() + rng.nextDouble() * bounds.width();
        double z = bounds.min().getZ() + rng.nextDouble() * bounds.depth();
        // Smoke somewhere inside the structure.
        double y = bounds.min().getY() + rng.nextDouble() * bounds.height();
        particles(level, ParticleTypes.LARGE_SMOKE,
                x, y, z, 4, 0.3, 0.3, 0.3, 0.02);
        // And steam out of the top of it.
        particles(level, ParticleTypes.CLOUD,
                x, bounds.max().getY() + 1, z, 6, 0.5, 0.1, 0.5, 0.08);
    }

    /** The flash, sent to everyone within {@link #SEEN_FROM} blocks. */
    private void flash(ServerLevel level, BlockPos centre) {
        // Positions are block centres, hence the +0.5 on each axis for both the range check and
        // the packet.
        Network.sendToNear(level, centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5, SEEN_FROM,
                new DetonationPacket(centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5, tier.ordinal()));
        level.playSound(null, centre, ModSounds.SCRAM.get(),
                SoundSource.BLOCKS, 8, 0.35f);
        level.playSound(null, centre, ModSounds.BOILER_VENT.get(),
                SoundSource.BLOCKS, 8, 0.4f);
        double r = tier.radius();
        particles(level, ParticleTypes.EXPLOSION_EMITTER,
                centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5,
                tier == Tier.STEAM ? 4 : 24, r * 0.4, r * 0.2, r * 0.4, 0);
        particles(level, ParticleTypes.FLASH,
                centre.getX() + 0.5, centre.getY() + 2, centre.getZ() + 0.5,
                tier == Tier.STEAM ? 1 : 6, r * 0.2, r * 0.2, r * 0.2, 0);
    }

    /**
     * The column. t is how far through it we are: the head rises to full height in the first
     * half, and non-steam tiers grow a drooping mushroom cap from t = 0.3.
     */
    private void column(ServerLevel level, BlockPos centre) {
        double t = (stage - BLAST) / (double) COLUMN_TICKS;
        double height = tier.columnHeight();
        double x = centre.getX() + 0.5;
        double z = centre.getZ() + 0.5;
        double y0 = centre.getY() + 1.0;
        var anvil = tier == Tier.SUPERNOVA
                ? ParticleTypes.END_ROD
                : ParticleTypes.CAMPFIRE_SIGNAL_SMOKE;

        // The head reaches full height at t = 0.5 and then holds, e.g. at t = 0.25 a NUCLEAR head
        // is at 65 of 130 blocks.
        double topT = Math.min(1.0, t * 2.0);
        double topY = topT * height;
        for (int i = 0; i < (tier == Tier.STEAM ? 4 : 14); i++) {
            double u = level.random.nextDouble();
            double y = u * topY;
            // The column widens with height.
            double jitter = 1.2 + 0.035 * y;
            particles(level, anvil, x, y0 + y, z, 3, jitter, 0.5, jitter, 0.02);
        }

        // Non-steam tiers burn at the base early on.
        if (tier != Tier.STEAM && t < 0.2) {
            particles(level, ParticleTypes.FLAME,
                    x, y0 + level.random.nextDouble() * topY * 0.3, z, 6, 2.5, 2.0, 2.5, 0.08);
            particles(level, ParticleTypes.LAVA,
                    x, y0 + 1, z, 2, 2.0, 1.0, 2.0, 0);
        }

        if (tier == Tier.STEAM || t < 0.3) return;
        // The mushroom: it fans out under the head and droops at the rim.
        double capT = MathUtil.clamp((t - 0.3) / 0.4, 0.0, 1.0);
        double capR = height * (0.1 + 0.2 * capT);
        double capY = y0 + topY * 0.88;
        // Particle count scales with the cap radius: a full NUCLEAR cap of 39 blocks gives 156 per
        // tick, a full SUPERNOVA cap of 78 gives 468.
        int ring = (int) Math.round(capR * (tier == Tier.SUPERNOVA ? 6.0 : 4.0));
        for (int i = 0; i < ring; i++) {
            double theta = 2 * Math.PI * level.random.nextDouble();
            // The square root spreads points evenly over the disc's area rather than bunching them
            // at its centre.
            double rr = capR * Math.sqrt(level.random.nextDouble());
            // droop runs from 0 at the middle to 1 at the rim; the max keeps a cap under one block
            // from dividing by less than 1.
            double droop = rr / Math.max(1.0, capR);
            // Drop is quadratic toward the rim, reaching 0.55 × capR at the edge.
            double dy = droop * droop * capR * 0.55;
            particles(level, anvil,
                    x + rr * Math.cos(theta), capY - dy + level.random.nextDouble() * 3.0,
                    z + rr * Math.sin(theta), 1, 0.8, 0.8, 0.8, 0.01);
        }
        if (stage % 2 == 0) {
            double theta = 2 * Math.PI * level.random.nextDouble();
            double rr = capR * (0.6 + 0.4 * level.random.nextDouble());
            particles(level, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    x + rr * Math.cos(theta), y0 + level.random.nextDouble() * topY * 0.4,
                    z + rr * Math.sin(theta), 2, 0.6, 1.0, 0.6, 0.02);
        }
    }

    /**
     * Ray-casts a spherical wavefront out from {@code centre}. Each ray starts with a randomised
     * share of {@code power}, loses a little per step and more through every block by its blast
     * resistance, and stops at a randomised fraction of {@code maxReach}. Rays are aimed at the
     * outer shell of a {@link #RAY_GRID}-sided cube. {@code spared} and blocks inside
     * {@code structure} are left alone.
     */
    private static void carve(
            ServerLevel level, BlockPos centre, double power, double maxReach,
            BlockPos spared, @Nullable Bounds structure) {
        var rng = level.random;
        var clear = Blocks.AIR.defaultBlockState();
        var scorch = Blocks.BLACKSTONE.defaultBlockState();
        var at = new BlockPos.MutableBlockPos();
        double cx = centre.getX() + 0.5, cy = centre.getY() + 0.5, cz = centre.getZ() + 0.5;

        for (int ix = 0; ix < RAY_GRID; ix++)
            for (int iy = 0; iy < RAY_GRID; iy++)
                for (int iz = 0; iz < RAY_GRID; iz++) {
                    boolean edge = ix == 0 || ix == RAY_GRID - 1 || iy == 0 || iy == RAY_GRID - 1
                            || iz == 0 || iz == RAY_GRID - 1;
                    // Only the 1352 shell points of the 16³ grid are fired; interior points would
                    // duplicate directions already covered.
                    if (!edge) continue;
                    double dx = ix / (double) (RAY_GRID - 1) * 2 - 1;
                    double dy = iy / (double) (RAY_GRID - 1) * 2 - 1;
                    double dz = iz / (double) (RAY_GRID - 1) * 2 - 1;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length; dy /= length; dz /= length;
                    // Each ray gets 75% to 125% of power, and downward rays only 80% of that, so
                    // craters are shallower than they are wide.
                    double budget = power * (0.75 + 0.5 * rng.nextDouble()) * (dy < 0 ? 0.8 : 1.0);
                    double remaining = budget;
                    // Reach varies from 85% to 115% of maxReach, giving a ragged crater edge.
                    double reach = maxReach * (0.85 + 0.3 * rng.nextDouble());
                    double x = cx, y = cy, z = cz;
                    // Every step costs some energy, even through air.
                    for (double travelled = 0; remaining > 0 && travelled < reach;
                            travelled += RAY_STEP, remaining -= 0.75 * RAY_STEP) {
                        at.set(x, y, z);
                        // Stops at unloaded chunks so the blast never forces chunk loads, and
                        // never works at the bottom build layer.
                        if (!level.isLoaded(at) || at.getY() <= level.getMinBuildHeight()) break;
                        var state = level.getBlockState(at);
                        // Resistance is charged per 0.3-block step, so crossing a whole block
                        // costs about (resistance + 0.3) per block.
                        if (!state.isAir()) remaining -= (state.getBlock().getExplosionResistance() + 0.3) * RAY_STEP;
                        if (remaining <= 0) break;
                        if (!state.isAir() && !at.equals(spared)
                                && (structure == null || !structure.contains(at))
                                && state.getBlock().getExplosionResistance() < INDESTRUCTIBLE) {
                            // Near the end of a ray, blocks are mostly scorched instead of
                            // cleared, leaving a blackened rim.
                            boolean rim = remaining < budget * 0.22 || travelled > reach - 1.5;
                            level.setBlock(at, rim && rng.nextInt(3) > 0 ? scorch : clear, 3);
                        }
                        x += dx * RAY_STEP; y += dy * RAY_STEP; z += dz * RAY_STEP;
                    }
                }
    }

    /** The main crater; the controller block itself is spared. */
    private void excavate(ServerLevel level, BlockPos centre, BlockPos controller) {
        carve(level, centre, tier.power(), tier.radius(), controller, null);
    }

    /**
     * A hydrogen explosion at {@code roof}: sound and particles always, and when explosions are
     * enabled a crater of the given strength that leaves {@code structure} intact, plus blast
     * damage and knock-back without fallout.
     */
    public static void hydrogenBurst(ServerLevel level, BlockPos roof, double strength, @Nullable Bounds structure) {
        level.playSound(null, roof, ModSounds.BOILER_VENT.get(),
            SoundSource.BLOCKS, 6, 0.5f);
        particles(level, ParticleTypes.EXPLOSION_EMITTER, roof.getX() + 0.5,
            roof.getY() + 1, roof.getZ() + 0.5, 3, strength * 0.4, 0.5, strength * 0.4, 0);
        particles(level, ParticleTypes.LARGE_SMOKE, roof.getX() + 0.5,
            roof.getY() + 2, roof.getZ() + 0.5, 90, strength * 0.5, 1.5, strength * 0.5, 0.35);
        if (!CriticalityConfig.REACTOR_EXPLOSIONS.getAsBoolean()) return;
        // Here strength serves as both the energy budget and the reach of every ray.
        carve(level, roof, strength, strength, null, structure);
        blastEntities(level, roof, strength * 1.5, (float) (6.0 * strength), false);
    }

    /** Blast damage of the detonation, reaching twice the tier's radius. */
    private void harm(ServerLevel level, BlockPos centre) {
        blastEntities(level, centre, tier.radius() * 2.0, tier.damage(), tier.fallout());
    }

    /**
     * Damage and push everything within {@code reach} blocks of {@code centre}, falling off with
     * distance, and optionally {@link Platform#contaminate} the living entities that survive.
     */
    private static void blastEntities(ServerLevel level, BlockPos centre, double reach, float damage, boolean fallout) {
        var epicentre = Vec3.atCenterOf(centre);
        var box = new AABB(centre).inflate(reach);
        // Entities are found in a cube and then filtered to the sphere of radius reach.
        for (var entity : level.getEntities((Entity) null, box, e -> e.isAlive())) {
            double d = entity.position().distanceTo(epicentre);
            if (d > reach) continue;
            // Falloff is quadratic in s: halfway out, damage is a quarter of the peak.
            double s = 1.0 - d / reach;
            entity.hurt(level.damageSources().explosion(null, null), (float) (damage * s * s));
            // Pushes away from the centre with up to 3 blocks per tick sideways plus up to 1
            // upward; an entity exactly at the centre gets no horizontal push.
            var shove = entity.position().subtract(epicentre).normalize().scale(s * 3.0).add(0, s, 0);
            entity.setDeltaMovement(entity.getDeltaMovement().add(shove));
            // Marks velocity dirty so the change is sent to clients.
            entity.hurtMarked = true;
            // Checked again after the hurt so only survivors are contaminated.
            if (fallout && entity instanceof LivingEntity living && living.isAlive()) {
                Platform.contaminate(living, DOSE_TICKS);
            }
        }
    }

    /**
     * Turns surface blocks around {@code centre} into irradiated ground, densest near the centre
     * and thinning out to 1.6 times the tier's radius.
     */
    private void contaminate(ServerLevel level, BlockPos centre) {
        double r = tier.radius() * 1.6;
        int box = (int) Math.ceil(r);
        var rng = level.random;
        var dust = ModIndustrial.IRRADIATED_GROUND.get()
                .defaultBlockState();
        var at = new BlockPos.MutableBlockPos();
        for (int dx = -box; dx <= box; dx++)
            for (int dz = -box; dz <= box; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Coverage falls linearly with distance: certain at the centre, about half at r/2,
                // none at r.
                if (d > r || rng.nextDouble() > 1.0 - d / r) continue;
                int x = centre.getX() + dx, z = centre.getZ() + dz;
                // Skips unloaded columns rather than loading them for the heightmap query.
                if (!level.isLoaded(new BlockPos(x, level.getMinBuildHeight() + 1, z))) continue;
                int y = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                at.set(x, y, z);
                // Only solid surface blocks, never air or fluids.
                var state = level.getBlockState(at);
                // Fluids at the surface are left alone.
                if (!state.isAir() && state.getFluidState().isEmpty()) level.setBlock(at, dust, 3);
            }
    }

    public void save(CompoundTag tag) {
        // An idle sequence writes nothing, so load sees no MeltdownStage and resets to idle.
        if (stage < 0 || centre == null || bounds == null) return;
        tag.putInt("MeltdownStage", stage);
        tag.putString("MeltdownTier", tier.name());
        tag.putLong("MeltdownCentre", centre.asLong());
        bounds.save(tag, "MeltdownBounds");
    }

    public void load(CompoundTag tag) {
        if (!tag.contains("MeltdownStage")) {
            stage = -1;
            return;
        }
        stage = tag.getInt("MeltdownStage");
        centre = BlockPos.of(tag.getLong("MeltdownCentre"));
        bounds = Bounds.load(tag, "MeltdownBounds");
        // An unknown or missing tier name falls back to STEAM.
        try {
            tier = Tier.valueOf(tag.getString("MeltdownTier"));
        } catch (IllegalArgumentException stale) {
            tier = Tier.STEAM;
        }
    }
}
