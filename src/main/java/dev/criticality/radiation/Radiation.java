package dev.criticality.radiation;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.power.RtgBlockEntity;
import dev.criticality.core.radiation.Dose;
import dev.criticality.multiblock.Bounds;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.registry.ModTags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * The radiological model: how strongly each source emits, how that falls off with distance and
 * through blocks, and what a given dose does to a player.
 *
 * <p>The fall-off with distance comes from {@link Dose#rate(double, double)}; blocks on the line
 * between source and point attenuate it further.</p>
 *
 * <p><strong>Two quantities, deliberately separate.</strong> The <em>dose-rate</em> around you (what the
 * counter clicks at) lives only in the {@link #RATES} map and is recomputed from the field every scan:
 * it rises and falls with the source. The <em>accumulated dose</em> (what the dosimeter records) lives in
 * the player's persistent data, grows while the rate exceeds the background, and slowly <em>repairs</em>
 * over time.</p>
 */
public final class Radiation {

    /** The persistent-data key the accumulated dose is stored under. */
    private static final String KEY = "criticality.dose";

    /** The reach, in blocks, around a point within which source <em>blocks</em> are counted. */
    private static final int BLOCK_REACH = 6;

    /** The reach, in blocks, within which a machine (reactor or RTG) contributes. */
    private static final int MACHINE_REACH = 32;

    /** The source strength a formed reactor contributes per watt of its thermal output. */
    private static final double PER_REACTOR_WATT = 1.0e-8;

    /** The source strength of each spent fuel element. */
    private static final double SPENT_FUEL = 0.01;

    /** The source strength of each item in the {@link ModTags#RADIOACTIVE} tag. */
    private static final double LOW = 2.0e-5;
    /** The source strength of each item in the {@link ModTags#HIGHLY_RADIOACTIVE} tag. */
    private static final double HIGH = 0.02;

    /** The freshest measured dose-rate per player. Rebuilt from the field every scan, never persisted. */
    private static final Map<UUID, Double> RATES = new HashMap<>();

    /** Lazily built: source strength per block, keyed by identity. */
    private static Map<Block, Double> blockSources;

    /**
     * Built on first use, not at class load, because the block RegEntry values must already be
     * registered before get() is called. IdentityHashMap fits because Block instances are
     * singletons.
     */
    private static Map<Block, Double> blockSources() {
        if (blockSources == null) {
            Map<Block, Double> map = new IdentityHashMap<>();
            map.put(ModIndustrial.CORIUM.get(), 300.0);
            map.put(ModFuelCycle.VITRIFIED_WASTE.get(), 20.0);
            map.put(ModIndustrial.IRRADIATED_GROUND.get(), 0.5);
            blockSources = map;
        }
        return blockSources;
    }

    private Radiation() {
    }

    // ---------------------------------------------------------------- the server tick

    /**
     * Every 20 ticks, measures the field around the player, stores the dose-rate, adds the dose taken
     * over that second to the accumulated dose, lets the dose repair a little, and applies the effects
     * of the resulting stage.
     */
    public static void tick(ServerPlayer player) {
        // The scan runs once a second. Every step below then covers 20 ticks, which is why 20.0 s
        // is passed to Dose.taken and Dose.repaired.
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Spectators return early: their rate goes stale and their dose neither grows nor repairs.
        if (player.isSpectator()) {
            return;
        }
        double rate = measure(player.serverLevel(), player.getEyePosition(), player);
        // The rate is stored before the config check, so meters still read the field when
        // radiation damage is disabled.
        RATES.put(player.getUUID(), rate);

        double dose = dose(player);
        // Nothing is taken when radiation is disabled; creative players are immune.
        if (CriticalityConfig.RADIATION.getAsBoolean() && !player.isCreative()) {
            // Only the rate above the 1e-7 Sv/s background adds to the dose.
            double excess = Math.max(0.0, rate - 1.0e-7);
            dose += Dose.taken(excess, 20.0) * CriticalityConfig.DOSE_SCALE.getAsDouble();
        }
        // Repair happens even for creative players and with radiation off, so an existing dose
        // keeps fading in those cases.
        dose = Dose.repaired(dose, 20.0);
        setDose(player, dose);
        harm(player, Dose.Stage.of(dose));
    }

    /** Forget a player's measurement once they leave (so the map does not grow on a long-lived server). */
    public static void forget(Player player) {
        RATES.remove(player.getUUID());
    }

    /** The last measured dose-rate, sievert/s, or the background rate if none was measured yet. */
    public static double rate(Player player) {
        // The 1e-7 default matches the background that measure starts from.
        return RATES.getOrDefault(player.getUUID(), 1.0e-7);
    }

    // ---------------------------------------------------------------- accumulated dose

    /** An entity's accumulated whole-body dose, sievert. */
    public static double dose(LivingEntity entity) {
        // A missing key reads as 0.0, so an entity that was never dosed needs no initialisation.
        return entity.getPersistentData().getDouble(KEY);
    }

    /** Set the accumulated dose, removing the key entirely once it is negligible. */
    public static void setDose(LivingEntity entity, double dose) {
        CompoundTag tag = entity.getPersistentData();
        // Values of 1e-9 Sv or less, including negatives, drop the key so the saved data stays
        // small; reads then return 0.
        if (dose <= 1e-9) {
            tag.remove(KEY);
        } else {
            tag.putDouble(KEY, dose);
        }
    }

    /** Add to the accumulated dose, e.g. from a one-off exposure. */
    public static void addDose(LivingEntity entity, double sievert) {
        // Unlike tick, this path has no creative exemption.
        if (!CriticalityConfig.RADIATION.getAsBoolean()) {
            return;
        }
        setDose(entity, dose(entity) + sievert * CriticalityConfig.DOSE_SCALE.getAsDouble());
    }

    // ---------------------------------------------------------------- the health effects

    /**
     * Applies the effects of a dose stage. They are short and re-applied every second, so they lapse
     * once the stage is left.
     */
    private static void harm(ServerPlayer player, Dose.Stage stage) {
        // Effects last 40 ticks, just longer than the 20-tick scan, so they overlap without gaps
        // while the stage holds. Chance rolls per scan: MILD confuses with chance 1/30, SICK with
        // 1/20, SEVERE withers with 1/4.
        switch (stage) {
            case NONE -> { /* clean: nothing */ }
            case MILD -> {
                if (player.getRandom().nextInt(30) == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
                }
            }
            case SICK -> {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 0));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
                if (player.getRandom().nextInt(20) == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
                }
            }
            case SEVERE -> {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 1));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                if (player.getRandom().nextInt(4) == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
                }
            }
            case CRITICAL -> {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 2));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 1));
            }
            case LETHAL -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 3));
            }
        }
    }

    // ---------------------------------------------------------------- the field model

    /**
     * The total dose-rate at a point: the background, nearby source blocks (attenuated by what lies
     * between), reactors and RTGs in loaded chunks nearby, and the carrier's inventory.
     *
     * @param carrier the player whose inventory is consulted, or {@code null} for no inventory contribution
     */
    public static double measure(ServerLevel level, Vec3 at, Player carrier) {
        // The 1e-7 background is always included, so the result is never below it.
        double rate = 1.0e-7;
        BlockPos center = BlockPos.containing(at);

        // Source blocks nearby, attenuated by the blocks between them and the point.
        Map<Block, Double> sources = blockSources();
        // Scans a 13×13×13 cube (2197 block reads) each time; widening BLOCK_REACH grows this as a
        // cube.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-BLOCK_REACH, -BLOCK_REACH, -BLOCK_REACH),
                center.offset(BLOCK_REACH, BLOCK_REACH, BLOCK_REACH))) {
            Double strength = sources.get(level.getBlockState(pos).getBlock());
            if (strength != null) {
                rate += fromSource(level, Vec3.atCenterOf(pos), at, strength, pos);
            }
        }

        // Machines as point sources. Block entities only live in loaded chunks, so walk a small ring of
        // loaded chunks around the point rather than scanning the world.
        int chunkX = SectionPos.blockToSectionCoord(center.getX());
        int chunkZ = SectionPos.blockToSectionCoord(center.getZ());
        // Scans 7×7 chunks. At 3 chunks (48+ blocks) this always covers the 32-block MACHINE_REACH
        // sphere from any position within the centre chunk.
        final int CHUNK_REACH = 3;
        for (int cx = chunkX - CHUNK_REACH; cx <= chunkX + CHUNK_REACH; cx++) {
            for (int cz = chunkZ - CHUNK_REACH; cz <= chunkZ + CHUNK_REACH; cz++) {
                // hasChunk stops getChunk from loading or generating chunks just to take a
                // measurement.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    rate += fromMachine(level, be, at);
                }
            }
        }

        if (carrier != null) {
            rate += carried(carrier);
        }
        return rate;
    }

    /**
     * The dose-rate a single machine block entity contributes at {@code at}, read as a point source and
     * ignored beyond {@link #MACHINE_REACH} blocks.
     *
     * <ul>
     *   <li><b>A formed fission reactor</b>: strength is its thermal power scaled by
     *       {@link #PER_REACTOR_WATT}, centred on its bounds; nothing when it produces no heat.</li>
     *   <li><b>An RTG</b>: strength is {@link RtgBlockEntity#sourceStrength()}, at its own block.</li>
     * </ul>
     *
     * Anything else contributes nothing.
     */
    private static double fromMachine(ServerLevel level, BlockEntity be, Vec3 at) {
        // The core is the midpoint of the inclusive bounds. The +1 moves to the far face, e.g. min
        // 0, max 4 gives 2.5, the centre of five blocks.
        if (be instanceof ReactorControllerBlockEntity reactor && reactor.isFormed()) {
            double watts = reactor.readout().thermalPower;
            if (watts <= 0.0) {
                return 0.0;
            }
            Bounds b = reactor.formedBounds();
            Vec3 core = new Vec3(
                    (b.min().getX() + b.max().getX() + 1) / 2.0,
                    (b.min().getY() + b.max().getY() + 1) / 2.0,
                    (b.min().getZ() + b.max().getZ() + 1) / 2.0);
            // The distance cut is done before fromSource so that distant reactors skip the
            // line-walk. With no own position, the reactor's own blocks attenuate.
            if (core.distanceToSqr(at) > MACHINE_REACH * (double) MACHINE_REACH) {
                return 0.0;
            }
            return fromSource(level, core, at, watts * PER_REACTOR_WATT, null);
        }
        if (be instanceof RtgBlockEntity rtg) {
            Vec3 source = Vec3.atCenterOf(rtg.getBlockPos());
            if (source.distanceToSqr(at) > MACHINE_REACH * (double) MACHINE_REACH) {
                return 0.0;
            }
            return fromSource(level, source, at, rtg.sourceStrength(), rtg.getBlockPos());
        }
        return 0.0;
    }

    /** The dose-rate from everything in the player's inventory: four times each stack's strength. */
    public static double carried(Player player) {
        double rate = 0.0;
        // Every slot counts: armour, offhand and the hotbar all contribute. The ×4 treats carried
        // items as in contact with the body.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            double strength = strength(player.getInventory().getItem(i));
            rate += strength * 4.0;
        }
        return rate;
    }

    /** The source strength of one stack (0 when inert). */
    public static double strength(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0.0;
        }
        // An item that reports its own strength takes precedence.
        if (stack.getItem() instanceof RadioactiveItem item) {
            // The RadioactiveItem strength is used as returned, with no multiplication by stack
            // count here.
            return item.strength(stack);
        }
        // Fully burnt-up fuel elements count as spent fuel.
        if (stack.getItem() instanceof FuelElementItem && FuelElementItem.burnup(stack) >= 1.0) {
            // Spent fuel is checked ahead of the tags, so a burnt-up tagged element counts only as
            // spent fuel. HIGH is checked before LOW, so an item in both tags gets HIGH.
            return SPENT_FUEL * stack.getCount();
        }
        // Otherwise: the tagged items.
        if (stack.is(ModTags.HIGHLY_RADIOACTIVE)) {
            return HIGH * stack.getCount();
        }
        if (stack.is(ModTags.RADIOACTIVE)) {
            return LOW * stack.getCount();
        }
        return 0.0;
    }

    /**
     * The dose-rate from one source at {@code at}, attenuated by each block on the line to it, so
     * standing behind a wall helps. A clear line gets the full rate from {@link Dose#rate}.
     */
    static double fromSource(Level level, Vec3 source, Vec3 at, double strength, BlockPos own) {
        double dist2 = source.distanceToSqr(at);
        double unobstructed = Dose.rate(strength, dist2);
        if (unobstructed < 1.0e-12) {
            return 0.0; // negligible already: skip the line-walk
        }
        // Walk the line in small steps and attenuate once per block met.
        double transmitted = unobstructed;
        double length = Math.sqrt(dist2);
        // Sampling every quarter block catches most cells the line crosses. The loop runs from 1
        // to steps-1, so the endpoints themselves are never sampled.
        int steps = Mth.ceil(length * 4.0); // a sample every quarter block
        Set<BlockPos> counted = new HashSet<>();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        BlockPos readingCell = BlockPos.containing(at);
        for (int i = 1; i < steps; i++) {
            Vec3 p = source.lerp(at, (double) i / steps);
            probe.set(p.x, p.y, p.z);
            // The source's own cell and the cell the reading is taken in do not shield.
            if (probe.equals(own) || probe.equals(readingCell)) {
                continue;
            }
            // Each block cell attenuates once, however many samples land in it. immutable() is
            // needed because probe is mutated.
            BlockPos here = probe.immutable();
            if (!counted.add(here)) {
                continue;
            }
            transmitted *= transmission(level.getBlockState(here));
            if (transmitted < 1.0e-12) {
                // The line-walk stops early once transmission is negligible. Example: eight
                // shielding blocks give 0.15^8 ≈ 2.6e-7 of the rate.
                return 0.0;
            }
        }
        return transmitted;
    }

    /** The fraction of radiation that passes through a block. */
    static double transmission(BlockState state) {
        if (state.isAir()) {
            return 1.0;
        }
        // Shielding is checked before water, so a tagged waterlogged block gets 0.15.
        if (state.is(ModTags.RADIATION_SHIELDING)) {
            return 0.15; // a shielding block passes only a sliver
        }
        if (state.getFluidState().is(FluidTags.WATER)) {
            return 0.5; // water shields, somewhat
        }
        return state.canOcclude() ? 0.6 : 0.9; // occluding blocks absorb more than thin ones
    }
}
