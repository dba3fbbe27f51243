// Stand-in for Minecraft's Level (the host is not available here): sparse block and block-entity storage,
// block placement with removal/placement hooks and neighbour updates, per-tick block-entity tickers,
// random ticks, game/day time, weather, heightmaps, biomes, entities, explosions and capability lookup.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Every block is kept in in-memory maps and every chunk counts as present, so nothing is loaded,
 * unloaded or saved, unlike Minecraft's Level, which keeps blocks in chunks that load and unload.
 */
public abstract class Level implements LevelAccessor {
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    /** A sound the level played (the stand-in has no audio; the last few are kept for inspection). */
    public record PlayedSound(BlockPos pos, SoundEvent sound) {}

    private static final int RANDOM_TICK_SPEED = 3;

    public final boolean isClientSide;
    public final RandomSource random;

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Ticking> tickingByPos = new HashMap<>();
    private final List<Ticking> ticking = new ArrayList<>();
    private final List<Ticking> pendingTicking = new ArrayList<>();
    private final LinkedHashSet<Long> randomTicking = new LinkedHashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<Player> players = new ArrayList<>();
    private final Deque<PlayedSound> sounds = new ArrayDeque<>();
    private final DimensionType dimensionType;
    private final DamageSources damageSources = new DamageSources();
    private final RecipeManager recipeManager = new RecipeManager();

    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private int rainTime;
    private int thunderTime;

    protected Level(boolean isClientSide, DimensionType dimensionType, long seed) {
        this.isClientSide = isClientSide;
        this.dimensionType = dimensionType;
        this.random = RandomSource.create(seed);
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true here, and isLoaded and hasChunksAt check only build height, whereas
        // Minecraft answers by which chunks are actually loaded.
        return true;
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return Math.max(from.getY(), to.getY()) >= getMinBuildHeight() && Math.min(from.getY(), to.getY()) < getMaxBuildHeight();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Block states stay in this level's own map, not in the chunk object, unlike Minecraft,
        // where the chunk holds its blocks.
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk());
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        store(pos, key, old, state);

        if (!isClientSide) old.onRemove(this, pos, state, moved);
        BlockEntity oldBe = blockEntities.get(key);
        if (oldBe != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) removeBlockEntity(pos);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(key);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateTicker(be);
            }
        }
        if (!isClientSide && getBlockState(pos) == state) state.onPlace(this, pos, old, moved);

        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(pos, getBlockState(pos), flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS),
                    recursionLeft - 1);
        }
        return true;
    }

    private void store(BlockPos pos, long key, BlockState old, BlockState state) {
        long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        if (state.isAir()) {
            blocks.remove(key);
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(pos.getY());
                if (ys.isEmpty()) columns.remove(column);
            }
        } else {
            blocks.put(key, state);
            if (old.isAir()) columns.computeIfAbsent(column, k -> new TreeSet<>()).add(pos.getY());
        }
        if (state.isRandomlyTicking()) randomTicking.add(key);
        else randomTicking.remove(key);
    }

    /** Lets each neighbour re-shape itself against the changed block (connections, waterlogging...). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction side : Direction.values()) {
            BlockPos at = pos.relative(side);
            BlockState neighbour = getBlockState(at);
            BlockState updated = neighbour.updateShape(side.getOpposite(), state, this, at, pos);
            if (updated == neighbour) continue;
            if (updated.isAir() && !neighbour.isAir()) {
                destroyBlock(at, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            } else {
                setBlock(at, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction side : Direction.values()) neighborChanged(pos.relative(side), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    /** Client sync of a block change; the stand-in has no separate client world to send to. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- block entities ----

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        long key = pos.asLong();
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(key, be);
        if (old != null && old != be) {
            old.setRemoved();
            Ticking t = tickingByPos.remove(key);
            if (t != null) t.dead = true;
        }
        getChunkAt(pos).putBlockEntity(be);
        updateTicker(be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        long key = pos.asLong();
        BlockEntity be = blockEntities.remove(key);
        if (be == null) return;
        be.setRemoved();
        getChunkAt(pos).dropBlockEntity(be.getBlockPos());
        Ticking t = tickingByPos.remove(key);
        if (t != null) t.dead = true;
    }

    /** Marks a block entity's data as changed (nothing is saved by the stand-in). */
    public void blockEntityChanged(BlockPos pos) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateTicker(BlockEntity be) {
        long key = be.getBlockPos().asLong();
        BlockState state = be.getBlockState();
        BlockEntityTicker ticker = state.getBlock() instanceof EntityBlock eb ? eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType()) : null;
        Ticking existing = tickingByPos.get(key);
        if (existing != null && existing.be == be) {
            if (ticker == null) {
                existing.dead = true;
                tickingByPos.remove(key);
            } else {
                existing.ticker = ticker;
            }
        } else if (ticker != null) {
            if (existing != null) existing.dead = true;
            Ticking t = new Ticking(be, ticker);
            tickingByPos.put(key, t);
            pendingTicking.add(t);
        }
    }

    private static final class Ticking {
        final BlockEntity be;
        @SuppressWarnings("rawtypes")
        BlockEntityTicker ticker;
        boolean dead;

        @SuppressWarnings("rawtypes")
        Ticking(BlockEntity be, BlockEntityTicker ticker) {
            this.be = be;
            this.ticker = ticker;
        }
    }

    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        if (!pendingTicking.isEmpty()) {
            ticking.addAll(pendingTicking);
            pendingTicking.clear();
        }
        boolean anyDead = false;
        for (int i = 0, n = ticking.size(); i < n; i++) {
            Ticking t = ticking.get(i);
            if (t.dead || t.be.isRemoved()) {
                t.dead = true;
                anyDead = true;
                continue;
            }
            t.ticker.tick(this, t.be.getBlockPos(), t.be.getBlockState(), t.be);
        }
        if (anyDead) ticking.removeIf(t -> t.dead);
    }

    // ---- ticks ----

    /** One game tick of this level: time, weather, random ticks, entities, block entities. */
    public void tick() {
        gameTime++;
        dayTime++;
        tickWeather();
        if (this instanceof ServerLevel server) tickRandom(server);
        tickEntities();
        tickBlockEntities();
    }

    private void tickWeather() {
        // Weather only counts down and clears: unlike Minecraft, rain and thunder never start on
        // their own, and their levels switch at once instead of fading.
        if (rainTime > 0 && --rainTime == 0) rainLevel = 0;
        if (thunderTime > 0 && --thunderTime == 0) thunderLevel = 0;
    }

    private void tickRandom(ServerLevel server) {
        if (randomTicking.isEmpty()) return;
        for (Long key : randomTicking.toArray(new Long[0])) {
            // Each randomly ticking block gets a 3-in-4096 chance per tick, which matches
            // Minecraft's average of three random picks per 16x16x16 section; here the speed is
            // fixed at 3 instead of following the randomTickSpeed game rule.
            if (random.nextInt(4096) >= RANDOM_TICK_SPEED) continue;
            BlockPos pos = BlockPos.of(key);
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking()) state.randomTick(server, pos, random);
        }
    }

    private void tickEntities() {
        if (entities.isEmpty()) return;
        for (Entity e : entities.toArray(new Entity[0])) {
            if (!e.isRemoved() && !(e instanceof Player)) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Fluid ticks would make fluids flow; the stand-in does not simulate flowing fluids. */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** Fraction of the day: 0 at noon (day time 6000), 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        // Any fixed-time dimension gives 0.5 here; Minecraft uses that dimension's own fixed time
        // instead, so a fixed time of 6000 would give 0.
        if (dimensionType.hasFixedTime()) return 0.5F;
        // A straight line in day time, where Minecraft bends the curve with a cosine term; both
        // give 0 at day time 6000 and 0.5 at 18000.
        double f = ((dayTime % 24000L) / 24000.0) - 0.25;
        return (float) (f - Math.floor(f));
    }

    /** clearTime and weatherTime in ticks: how long the set weather lasts (0 = until changed). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.rainLevel = raining ? 1.0F : 0.0F;
        this.thunderLevel = thundering ? 1.0F : 0.0F;
        this.rainTime = raining ? weatherTime : 0;
        this.thunderTime = thundering ? weatherTime : 0;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    // ---- sky, heightmaps, biomes, dimension ----

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return columnTop(x, z, type.isOpaque());
    }

    private int columnTop(int x, int z, Predicate<BlockState> counts) {
        TreeSet<Integer> ys = columns.get(BlockPos.asLong(x, 0, z));
        if (ys != null) {
            for (Iterator<Integer> it = ys.descendingIterator(); it.hasNext(); ) {
                int y = it.next();
                if (counts.test(blocks.get(BlockPos.asLong(x, y, z)))) return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** Open to the sky when every block above lets skylight down. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        TreeSet<Integer> ys = columns.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
        if (ys == null) return true;
        for (int y : ys.tailSet(pos.getY(), true)) {
            BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(at).propagatesSkylightDown(this, at)) return false;
        }
        return true;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position is plains here, whereas Minecraft returns the biome generated or stored
        // for that spot.
        return registryAccess().<Biome>registryOrThrow(Registries.BIOME).getHolder(Biomes.PLAINS).orElseThrow();
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // ---- capabilities ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** Capability lookups are not cached by the stand-in, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (entity instanceof Player player) {
            if (!players.contains(player)) players.add(player);
        } else if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** Takes an entity out of this level's lists (players leaving, entities moved elsewhere). */
    public void removeEntity(Entity entity) {
        if (entity instanceof Player player) players.remove(player);
        else entities.remove(entity);
    }

    public List<? extends Player> players() {
        return players;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        collect(entities, type, area, filter, found);
        collect(players, type, area, filter, found);
        return found;
    }

    private static <T extends Entity> void collect(List<? extends Entity> from, Class<T> type, AABB area,
            Predicate<? super T> filter, List<T> into) {
        for (Entity e : from) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(area) && filter.test(type.cast(e))) {
                into.add(type.cast(e));
            }
        }
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /**
     * Blows up blocks around the centre: a block goes when the blast, radius * (0.7..1.3) less 0.75
     * per block of distance, still exceeds its resistance share (resistance + 0.3) * 0.3. Living
     * entities within twice the radius take damage falling off with distance. NONE breaks no blocks.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        List<BlockPos> toBlow = new ArrayList<>();
        Vec3 center = new Vec3(x, y, z);
        if (!isClientSide && interaction != ExplosionInteraction.NONE && radius > 0) {
            // Each block in the cube is judged only by its own distance, without Minecraft's rays
            // that lose strength through the blocks in between, so blocks behind a resistant wall
            // can still be blown up here.
            int reach = (int) Math.ceil(radius * 1.3 / 0.75);
            BlockPos c = BlockPos.containing(x, y, z);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dy = -reach; dy <= reach; dy++) {
                    for (int dz = -reach; dz <= reach; dz++) {
                        BlockPos pos = c.offset(dx, dy, dz);
                        BlockState state = getBlockState(pos);
                        if (state.isAir()) continue;
                        double d = Math.sqrt(pos.getCenter().distanceToSqr(center));
                        double blast = radius * (0.7 + random.nextFloat() * 0.6) - 0.75 * d;
                        double resistance = Math.max(state.getBlock().getExplosionResistance(), state.getFluidState().isEmpty() ? 0 : 100);
                        if (blast - (resistance + 0.3) * 0.3 > 0) toBlow.add(pos);
                    }
                }
            }
            // Blown blocks just become air with no drops, and the fire argument is ignored;
            // Minecraft drops some blocks as items and can start fires when fire is set.
            for (BlockPos pos : toBlow) setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        double hurtRadius = radius * 2.0;
        if (!isClientSide && hurtRadius > 0) {
            for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, new AABB(x - hurtRadius, y - hurtRadius,
                    z - hurtRadius, x + hurtRadius, y + hurtRadius, z + hurtRadius))) {
                double d = Math.sqrt(living.distanceToSqr(x, y, z));
                if (d < hurtRadius && living != source) {
                    // Damage falls linearly with distance and ignores cover, and no knockback is
                    // given; Minecraft scales both by how much of the entity the blast can reach.
                    living.hurt(damageSources.explosion(source, source), (float) ((1.0 - d / hurtRadius) * 4.0 * radius));
                }
            }
        }
        return new Explosion();
    }

    // ---- sounds and particles ----

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.addLast(new PlayedSound(pos.immutable(), sound));
        if (sounds.size() > 64) sounds.removeFirst();
    }

    /** The last sounds played here, oldest first. */
    public List<PlayedSound> playedSounds() {
        return List.copyOf(sounds);
    }

    /** Particles are visual only; the stand-in draws nothing. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
