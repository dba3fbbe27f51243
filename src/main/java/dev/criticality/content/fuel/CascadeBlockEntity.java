/*
 * Controls a centrifuge enrichment multiblock. On forming it groups the interior centrifuges into
 * columns by x and z. Each server tick, formedTick draws energy, moves the actual speed toward the
 * setting, and lets enrich turn that speed into feed drained and product and tails filled. It then
 * rolls for overspeed crashes, updates the blocks' SPINNING state and pushes output fluid through
 * output ports. A crash removes one column, drains a fifth of the feed and marks nearby columns in
 * shaken for a delayed roll. Menu commands change the settings, writeMenuData and readMenuData
 * mirror state to the client in a fixed order, and the NBT methods persist tanks, energy and
 * settings.
 */
package dev.criticality.content.fuel;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.industrial.Humming;
import dev.criticality.core.fuel.Enrichment;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.multiblock.StructureControllerBlockEntity;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.multiblock.StructurePortBlockEntity;
import dev.criticality.multiblock.StructureType;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The controller owns the whole machine: the centrifuge columns, the three fluid tanks, the
 * energy buffer and the enrichment process.
 *
 * <p>Every tick the spin speed, the stage count and the chosen assays are turned into a
 * continuous mass balance (see {@link #enrich}) linking feed, product and tails.
 *
 * <p>Power draw grows with the cube of speed while separative work grows with its fourth power.
 */
public class CascadeBlockEntity extends StructureControllerBlockEntity implements Humming {

    /**
     * Command ids handled by command(); each gives its int value its own meaning.
     */
    public static final int COMMAND_RUN = 0;
    public static final int COMMAND_PRODUCT = 1;
    public static final int COMMAND_TAILS = 2;
    public static final int COMMAND_SPEED = 3;
    public static final int COMMAND_EMPTY = 4;

    /**
     * Grade codes sent with COMMAND_PRODUCT; any value other than PRODUCT_HALEU selects LEU.
     */
    public static final int PRODUCT_LEU = 0;
    public static final int PRODUCT_HALEU = 1;

    // --- tunables ---------------------------------------------------------------------------------

    public static final int MIN_TAILS = 10;
    /**
     * Tails bounds, like MIN_TAILS, are in ten-thousandths of assay: tailsAssay divides by 10_000,
     * so 10..40 becomes 0.0010..0.0040.
     */
    public static final int MAX_TAILS = 40;
    /**
     * Speed bounds are percent of full speed: formedTick divides by 100, so targets run from 0.5
     * to 1.15, and anything above 1.0 feeds hazard().
     */
    public static final int MIN_SPEED = 50;
    public static final int MAX_SPEED = 115;

    /** Separative work per centrifuge per second at full speed, in kg-SWU. */
    public static final double SWU_PER_BLOCK_SECOND = 0.0015;

    /** Energy per centrifuge per tick for routine operation and for spinning up. */
    public static final double RUN_ENERGY = 12.0;
    /**
     * Spin-up costs a flat 40 per centrifuge, while running costs 12 times speed cubed; 10
     * centrifuges draw 400 a tick spinning up, but 120 at speed 1.0 and 15 at speed 0.5.
     */
    public static final double SPIN_UP_ENERGY = 40.0;

    /**
     * Spin-up adds TICK / 15 ≈ 0.00333 per tick, so 0 to 1.0 takes 300 ticks; coasting drag scales
     * with speed over 90 seconds plus a fixed 0.0002.
     */
    private static final double SPIN_UP_SECONDS = 15.0;
    private static final double COAST_SECONDS = 90.0;

    /** Capacity of each of the feed, product and tails tanks. */
    private static final int TANK_CAPACITY = 16_000;

    /**
     * One tick in seconds, 0.05, turning the per-second constants into per-tick amounts.
     */
    private static final double TICK = 50.0 / 1000.0;

    /**
     * Written by enrich() every formed tick and shown by inspectFormed and the menu.
     */
    public enum Status {
        STOPPED, SPINNING_UP, ENRICHING, NO_FEED, WRONG_FEED, TOO_FEW_STAGES, OUTPUT_FULL, NO_POWER, COASTING
    }

    // --- tanks ------------------------------------------------------------------------------------

    private final FluidTank feed = new FluidTank(TANK_CAPACITY,
        stack -> ModFluids.URANIUM_HEXAFLUORIDE.is(stack) || ModFluids.ENRICHED_HEXAFLUORIDE.is(stack), this::setChanged);
    /**
     * Accepts both product fluids, but enrich reports OUTPUT_FULL while the tank holds the grade
     * that is not selected.
     */
    private final FluidTank product = new FluidTank(TANK_CAPACITY,
        stack -> ModFluids.ENRICHED_HEXAFLUORIDE.is(stack) || ModFluids.HALEU_HEXAFLUORIDE.is(stack), this::setChanged);
    private final FluidTank tails = new FluidTank(TANK_CAPACITY, ModFluids.DEPLETED_HEXAFLUORIDE::is, this::setChanged);

    /**
     * Groups handed to ports by portFluids; enrich itself bypasses them and calls set and drain on
     * the tanks directly.
     */
    private final TankGroup inputs = new TankGroup().input(feed);
    private final TankGroup productOut = new TankGroup().output(product);
    private final TankGroup tailsOut = new TankGroup().output(tails);
    /**
     * Drawn by formedTick through consume; portEnergy returns this same buffer for every port and
     * side.
     */
    private final EnergyStorage energy = new EnergyStorage(200_000L, 100_000L, 0L, this::setChanged);

    // --- structure-derived ------------------------------------------------------------------------

    /** Interior centrifuges, grouped by column so a single column can be shaken loose. */
    private final Map<Long, List<BlockPos>> columns = new LinkedHashMap<>();
    /**
     * machines is the centrifuge total that scales separative work and power; columnCount is the
     * number of x/z columns, compared against stagesNeeded.
     */
    private int machines;
    private int columnCount;

    // --- operating state --------------------------------------------------------------------------

    private boolean running;
    /**
     * Player settings, changed by command(), clamped there and saved in writeController.
     */
    private int productGrade = PRODUCT_LEU;
    private int tailsSetting = 25;
    private int speedSetting = 100;

    private double speed; // actual speed, follows the setting asymmetrically
    /**
     * The SPINNING value last pushed to the centrifuge blocks, so showSpinning can skip unchanged
     * ticks.
     */
    private boolean shownSpinning;
    /**
     * Fractional millibuckets of feed owed; only whole mB leave the tank and the remainder carries
     * to the next tick.
     */
    private double feedDebt;

    // --- diagnostics ------------------------------------------------------------------------------

    private double productDebt, tailsDebt;
    /**
     * swuRate is kg-SWU per second after scaling; drawRate is the energy taken this tick, or 0
     * when unpowered.
     */
    private double swuRate, drawRate;
    /**
     * Left at its last value when enrich returns before computing it.
     */
    private int stagesNeeded;
    private Status status = Status.STOPPED;

    /** Columns shaken by a neighbouring crash, with the tick at which they either steady or break. */
    private final Map<Long, Long> shaken = new LinkedHashMap<>();

    /** Formed state as last sent to the client's menu. */
    private boolean clientFormed;

    public CascadeBlockEntity(BlockPos pos, BlockState state) {
        super(ModCascade.CONTROLLER_TYPE.get(), pos, state);
    }

    @Override protected StructureType structureType() { return CascadeStructure.INSTANCE; }

    // --- assembly ---------------------------------------------------------------------------------

    @Override
    protected void onFormed(StructureLayout layout) {
        // Zeroing Y in the key puts every centrifuge with the same x and z in one list: (3,5,7)
        // and (3,6,7) both map to (3,0,7).
        columns.clear();
        for (BlockPos pos : layout.role(CascadeStructure.CENTRIFUGE)) {
            columns.computeIfAbsent(BlockPos.asLong(pos.getX(), 0, pos.getZ()), key -> new ArrayList<>()).add(pos);
        }
        // Taken from the layout count rather than summing columns; the two agree because both come
        // from the centrifuge role.
        machines = layout.count(CascadeStructure.CENTRIFUGE);
        columnCount = columns.size();
        // Start from the opposite state so the blocks are refreshed.
        shownSpinning = speed <= 0.3;
        showSpinning(speed > 0.3);
    }

    @Override
    protected void onUnformed() {
        // Speed, status, tanks and energy are kept, so a broken casing coasts nothing and loses no
        // fluid.
        columns.clear();
        machines = 0;
        columnCount = 0;
        swuRate = drawRate = 0;
    }

    // --- process ----------------------------------------------------------------------------------

    public double feedAssay() {
        return ModFluids.ENRICHED_HEXAFLUORIDE.is(feed.fluid())
            ? 0.04 : 0.00711;
    }

    public double productAssay() {
        return productGrade == PRODUCT_HALEU ? 0.1975 : 0.04;
    }

    public double tailsAssay() {
        return tailsSetting / 10_000.0;
    }

    private Fluid productFluid() {
        return productGrade == PRODUCT_HALEU
            ? ModFluids.HALEU_HEXAFLUORIDE.get() : ModFluids.ENRICHED_HEXAFLUORIDE.get();
    }

    @Override
    protected void formedTick(StructureLayout layout) {
        // When stopped, the target is 0, so the branch below coasts the rotors down instead of
        // stopping them.
        double target = running ? speedSetting / 100.0 : 0;
        // The 0.005 margin stops a last rounding gap from counting as spin-up and billing the
        // higher spin-up energy.
        boolean spinningUp = speed < target - 0.005;

        // Torque grows as the cube of speed, so the bill does too.
        double draw = machines * (spinningUp ? SPIN_UP_ENERGY : RUN_ENERGY * speed * speed * speed);
        // Because of the short circuit, no energy is consumed while stopped or at zero draw; a
        // fractional bill is rounded up, e.g. 15.3 becomes 16.
        boolean powered = running && draw > 0 && energy.consume((long) Math.ceil(draw));
        drawRate = powered ? draw : 0;

        // When powered at target, neither branch runs and speed holds steady.
        if (powered && spinningUp) {
            speed = Math.min(target, speed + TICK / SPIN_UP_SECONDS);
        } else if (!powered || speed > target) {
            // An unpowered rotor still carries stored momentum down rather than stopping dead.
            double drag = speed * TICK / COAST_SECONDS + 0.0002;
            // A powered rotor slowing to a lowered setting stops at the target; an unpowered one
            // may fall to 0. At speed 1.0 the drag is 1.0 × 0.05 / 90 + 0.0002 ≈ 0.00076 per tick.
            speed = Math.max(powered ? target : 0, speed - drag);
        }

        // Runs after the speed update, so this tick's work uses the new speed; crashes come next,
        // and pushOutputs then moves what enrich just produced.
        enrich();
        if (speed > 1.0) hazard();
        shakenColumns();
        showSpinning(speed > 0.3);
        pushOutputs(layout);

        // Clients get a sync every 10 game ticks rather than every tick.
        if (level.getGameTime() % 10 == 0) syncToClients();
        setActive(speed > 0.05);
        setChanged();
    }

    /**
     * Continuous material balance: the work the spinning rotors impart this tick sets the
     * product flow, feed and tails follow from the assays, and everything is scaled down to
     * what the feed and output space allow. Fractions of a millibucket carry over as debts.
     */
    private void enrich() {
        // Reset first so every early return below reports zero separative work.
        swuRate = 0;
        double xf = feedAssay();
        double xp = productAssay();
        double xt = tailsAssay();

        // Worked out up front so the final status can tell spin-up from steady running.
        boolean spinningUp = running && speed < speedSetting / 100.0 - 0.005;
        // While not running, STOPPED is reported only once speed is at or below 0.01; until then
        // the machine keeps enriching and reports COASTING.
        if (!running && speed <= 0.01) { status = Status.STOPPED; return; }
        // Whatever triple Enrichment.valid rejects is reported as WRONG_FEED, before any stage
        // count is computed.
        if (!Enrichment.valid(xf, xp, xt)) { status = Status.WRONG_FEED; return; }

        stagesNeeded = Enrichment.stagesNeeded(xf, xp, xt);
        // Each column is one stage, so a cascade with fewer columns than stagesNeeded produces
        // nothing.
        if (columnCount < stagesNeeded) { status = Status.TOO_FEW_STAGES; return; }
        if (feed.isEmpty()) { status = Status.NO_FEED; return; }

        Fluid out = productFluid();
        // The && binds first: this reads as a product tank holding the other grade, or no space
        // left in product or tails.
        if (!product.isEmpty() && !product.fluid().isSame(out) || product.space() <= 0 || tails.space() <= 0) {
            status = Status.OUTPUT_FULL;
            return;
        }

        // Work rises with speed to the fourth: 100 centrifuges at speed 1.0 give 0.0015 × 100 × 1
        // × 0.05 = 0.0075 kg-SWU this tick, and at 1.1 that becomes 1.4641 times as much.
        double swu = SWU_PER_BLOCK_SECOND * machines * Math.pow(speed, 4.0) * TICK;
        double made = swu / Enrichment.workPerProduct(xf, xp, xt) * 1000.0; // mB of product
        // Tails are whatever feed does not leave as product, keeping the mass balance.
        double fed = made * Enrichment.feedPerProduct(xf, xp, xt);
        double left = fed - made;

        // The limiting flow is taken whole rather than split between the bottlenecks: a cascade
        // is a balance of every stream at once.
        double scale = Math.min(1, Math.min(feed.amount() / Math.max(fed, 1.0e-9),
            Math.min(product.space() / Math.max(made, 1.0e-9), tails.space() / Math.max(left, 1.0e-9))));

        // The 1.0e-9 floors above avoid dividing by zero at zero speed. If a tick needs 2.0 mB of
        // feed but the tank holds 1, scale is 0.5 and all three flows halve together.
        swuRate = swu * scale / TICK;
        feedDebt += fed * scale;
        productDebt += made * scale;
        tailsDebt += left * scale;

        // Only whole millibuckets move: a debt of 2.7 drains 2 and carries 0.7 forward.
        int takeFeed = (int) Math.min(feedDebt, feed.amount());
        if (takeFeed > 0) { feed.drain(takeFeed, false); feedDebt -= takeFeed; }
        int giveProduct = (int) Math.min(productDebt, product.space());
        // Writing the selected fluid is consistent because the check above ensured the tank is
        // empty or already holds it.
        if (giveProduct > 0) { product.set(out, product.amount() + giveProduct); productDebt -= giveProduct; }
        int giveTails = (int) Math.min(tailsDebt, tails.space());
        if (giveTails > 0) { tails.set(ModFluids.DEPLETED_HEXAFLUORIDE.get(), tails.amount() + giveTails); tailsDebt -= giveTails; }

        // COASTING means output is still being made while a stopped machine winds down; NO_POWER
        // means running with nothing consumed this tick.
        status = !running ? Status.COASTING
            : drawRate <= 0 ? Status.NO_POWER
            : spinningUp ? Status.SPINNING_UP : Status.ENRICHING;
    }

    /**
     * Trouble past the design point: above full speed a random column may crash, with a
     * chance that grows exponentially with the overspeed.
     */
    private void hazard() {
        // Probability is per second, applied per tick, so it is far smaller here.
        double p = 2.0e-5 * Math.exp((speed - 1.0) / 0.025);
        // The chance rises e-fold every 0.025 of overspeed: at speed 1.05, p ≈ 2.0e-5 × 7.39 ≈
        // 1.5e-4 per second per column, and at 1.15 it is about 0.0081.
        if (level.random.nextDouble() < p * TICK * columnCount && !columns.isEmpty()) {
            List<Long> keys = new ArrayList<>(columns.keySet());
            // One column is picked uniformly, whichever columns it borders.
            crash(keys.get(level.random.nextInt(keys.size())));
        }
    }

    /** Shaken columns either steady or, while still overspeeding, rupture. */
    private void shakenColumns() {
        // Each entry is due at a stored game tick; once due, it is removed whether or not the
        // column ruptures.
        long now = level.getGameTime();
        Iterator<Map.Entry<Long, Long>> it = shaken.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> entry = it.next();
            if (entry.getValue() <= now) {
                it.remove();
                // A due column ruptures only if the machine is still overspeeding and the column
                // still exists, and then with a 35% chance; otherwise it simply steadies.
                if (speed > 1.0 && columns.containsKey(entry.getKey())
                    && level.random.nextDouble() < 0.35) {
                    // crash() adds entries to shaken, so the loop is left at once; other due
                    // entries are handled on a later tick.
                    crash(entry.getKey());
                    return; // the structure just changed under the iterator's feet
                }
            }
        }
    }

    /**
     * Destroys a whole column of centrifuges: the casing stays intact, the column's blocks are
     * removed in a small explosion with a cloud of toxic gas, a fifth of the feed is lost, and
     * neighbouring columns are shaken.
     */
    public void crash(long key) {
        // Removing first means a second crash on the same key finds nothing and returns early.
        List<BlockPos> column = columns.remove(key);
        if (column == null || column.isEmpty()) return;

        BlockPos middle = column.get(column.size() / 2);
        for (BlockPos pos : column) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Counts drop at once so enrich sees the reduced work before the rescan completes.
        machines -= column.size();
        columnCount = columns.size();

        // ExplosionInteraction.NONE makes a blast that breaks no blocks, so only the removed
        // column disappears.
        level.explode(null, middle.getX() + 0.5, middle.getY() + 0.5, middle.getZ() + 0.5,
            1.2F, Level.ExplosionInteraction.NONE);
        level.playSound(null, middle, ModSounds.ROTOR_CRASH.get(), SoundSource.BLOCKS, 2.0F, 1.0F);
        // The gas cloud and particles are spawned only on a ServerLevel.
        if (level instanceof ServerLevel server) {
            AreaEffectCloud cloud = new AreaEffectCloud(server, middle.getX() + 0.5, middle.getY(), middle.getZ() + 0.5);
            // Over its 400 ticks the radius shrinks by 0.004 a tick, from 3.0 to 1.4; entities
            // inside get Poison II for 160 ticks and Wither for 60.
            cloud.setRadius(3.0F);
            cloud.setDuration(400);
            cloud.setRadiusPerTick(-0.004F);
            cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
            cloud.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
            server.addFreshEntity(cloud);
            server.sendParticles(ParticleTypes.CLOUD, middle.getX() + 0.5, middle.getY() + 0.5, middle.getZ() + 0.5,
                40, 1.0, 1.0, 1.0, 0.05);
        }

        // Integer division: 999 mB loses 199, and under 5 mB loses nothing.
        feed.drain(feed.amount() / 5, false);

        // Columns within dx² + dz² ≤ 8 are shaken, so offsets up to (2,2) are reached but (3,0) is
        // not; each is given a delay of 10 to 39 ticks.
        int x = BlockPos.getX(key), z = BlockPos.getZ(key);
        for (long other : columns.keySet()) {
            int dx = BlockPos.getX(other) - x, dz = BlockPos.getZ(other) - z;
            if (dx * dx + dz * dz <= 8 && !shaken.containsKey(other)) {
                shaken.put(other, level.getGameTime() + 10 + level.random.nextInt(30));
            }
        }

        // Rescan the structure now that the column is gone.
        if (level.getBlockEntity(worldPosition) == this) requestRescan();
    }

    /**
     * Flips the SPINNING property on every centrifuge as the machine crosses the running/idle
     * threshold, so it is visible from outside the casing.
     */
    private void showSpinning(boolean spinning) {
        // Block states are rewritten only when the threshold is crossed, not every tick.
        if (spinning == shownSpinning) return;
        shownSpinning = spinning;
        for (List<BlockPos> column : columns.values()) {
            for (BlockPos pos : column) {
                BlockState seen = level.getBlockState(pos);
                // The property check skips positions that no longer hold a centrifuge.
                if (seen.hasProperty(GasCentrifugeBlock.SPINNING)
                    && seen.getValue(GasCentrifugeBlock.SPINNING) != spinning) {
                    // UPDATE_CLIENTS sends the new state to clients without the neighbour updates
                    // of UPDATE_ALL.
                    level.setBlock(pos, seen.setValue(GasCentrifugeBlock.SPINNING, spinning), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Fluid output ports push tails when set to channel 1 and product otherwise, offering at most
     * 1000 mB per port per tick to the block outside the casing.
     */
    private void pushOutputs(StructureLayout layout) {
        for (BlockPos port : layout.ports()) {
            BlockState pstate = level.getBlockState(port);
            if (!(pstate.getBlock() instanceof StructurePortBlock pb)
                || pb.kind() != StructurePortBlock.Kind.FLUID
                || !pstate.getValue(StructurePortBlock.OUTPUT)) continue;
            if (!(level.getBlockEntity(port) instanceof StructurePortBlockEntity pbe)) continue;
            FluidTank tank = pbe.channel() == 1 ? tails : product;
            Direction outward = layout.bounds().outward(port);
            // The isLoaded check keeps the push from reaching into unloaded chunks.
            if (tank.isEmpty() || outward == null || !level.isLoaded(port.relative(outward))) continue;
            FluidHandler external = Caps.fluids(level, port.relative(outward), outward.getOpposite());
            if (external == null) continue;
            int accepted = external.fill(tank.fluid(), Math.min(tank.amount(), 1000), false);
            // Only the amount the neighbour reports as accepted leaves the tank.
            if (accepted > 0) tank.drain(accepted, false);
        }
    }

    // --- network ----------------------------------------------------------------------------------

    @Override
    public void command(ServerPlayer player, int id, int value) {
        // TAILS and SPEED values are deltas, clamped to their bounds: tails 38 with +5 becomes 40.
        // EMPTY voids the feed for 0, the product for 1 and the tails for any other value.
        switch (id) {
            case COMMAND_RUN -> running = value != 0;
            case COMMAND_PRODUCT -> productGrade = value == PRODUCT_HALEU ? PRODUCT_HALEU : PRODUCT_LEU;
            case COMMAND_TAILS -> tailsSetting = Math.max(MIN_TAILS, Math.min(MAX_TAILS, tailsSetting + value));
            case COMMAND_SPEED -> speedSetting = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speedSetting + value));
            case COMMAND_EMPTY -> {
                FluidTank tank = value == 0 ? feed : value == 1 ? product : tails;
                tank.set(Fluids.EMPTY, 0);
            }
            // Unknown ids return before setChanged, leaving nothing to save.
            default -> { return; }
        }
        setChanged();
    }

    /**
     * Volume is 0.15 + 0.35 × min(1, speed), so 0.5 at full speed; pitch is 0.5 + 0.6 × min(1.2,
     * speed), so about 1.19 at speed 1.15.
     */
    @Override
    protected void clientTick() {
        // The hum rides the actual spin speed rather than a flag, so a machine climbing up to
        // speed gets louder as it goes and only falls silent once it has almost stopped.
        SoundHooks.loop(this, "cascade", ModSounds.CENTRIFUGE,
            be -> be.speed > 0.05
                ? 0.15 + 0.35 * Math.min(1.0, be.speed) : 0,
            be -> 0.5 + 0.6 * Math.min(1.2, be.speed));
    }

    // --- port capabilities ------------------------------------------------------------------------

    @Override
    @Nullable
    public FluidHandler portFluids(StructurePortBlockEntity port, @Nullable Direction side) {
        // Every non-output port shares the feed group, whatever its channel or side.
        if (!port.isOutput()) return inputs;
        return port.channel() == 1 ? tailsOut : productOut;
    }

    @Override
    @Nullable
    public EnergyHandler portEnergy(StructurePortBlockEntity port, @Nullable Direction side) {
        return energy;
    }

    @Override
    public List<Component> outputChannels() {
        // Listed in the same order as the port channels: product first, tails second at channel 1,
        // matching pushOutputs and portFluids.
        return List.of(Component.translatable("gui.criticality.cascade.product"),
            Component.translatable("gui.criticality.cascade.tails"));
    }

    // --- menu -------------------------------------------------------------------------------------

    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CascadeMenu(id, inventory, this);
    }

    // --- inspection -------------------------------------------------------------------------------

    @Override
    protected void inspectFormed(Inspection out, StructureLayout layout, BlockPos looked) {
        // Only ENRICHING is shown as good and STOPPED as dim; every other status, coasting
        // included, is a warning.
        out.word("status", Inspection.full("gui.criticality.cascade.status." + status.name().toLowerCase(Locale.ROOT)),
            status == Status.ENRICHING ? Inspection.Tone.GOOD
                : status == Status.STOPPED ? Inspection.Tone.DIM : Inspection.Tone.WARNING);
        // Speed is shown as a percent, 1.15 as "115 %", and warned once it passes full speed.
        out.text("speed", Math.round(speed * 100) + " %",
            speed > 1.0 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
        out.text("stages", columnCount + " / " + stagesNeeded,
            columnCount < stagesNeeded ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
        // swuRate is per second, so it is multiplied by 60 for a per-minute figure.
        out.text("separative_work", String.format(Locale.ROOT, "%.2f kg-SWU/min", swuRate * 60.0));
        Inspector.tank(out, feed.fluid(0), feed.capacity());
        Inspector.tank(out, product.fluid(0), product.capacity());
        Inspector.tank(out, tails.fluid(0), tails.capacity());
        out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"));
    }

    // --- accessors --------------------------------------------------------------------------------

    public FluidTank feed() { return feed; }
    public FluidTank product() { return product; }
    public FluidTank tails() { return tails; }
    public EnergyStorage energy() { return energy; }
    public boolean running() { return running; }
    public int productGrade() { return productGrade; }
    public int tailsSetting() { return tailsSetting; }
    public int speedSetting() { return speedSetting; }
    public double speed() { return speed; }
    /**
     * Speed is never negative, so this stays between 0 and 1 even when overspeeding.
     */
    @Override public double clientHum() { return Math.min(1.0, speed); }
    public Status status() { return status; }
    public int machines() { return machines; }
    public int columnCount() { return columnCount; }
    public int stagesNeeded() { return stagesNeeded; }
    public double swuRate() { return swuRate; }
    public double drawRate() { return drawRate; }

    /** The menu asks this rather than {@link #isFormed()}, so it has to be right on the client. */
    public boolean formedForMenu() {
        // On the client the structure cannot be checked, so the flag read by readMenuData is used
        // instead.
        return level != null && level.isClientSide ? clientFormed : isFormed();
    }

    // --- serialization ----------------------------------------------------------------------------

    @Override
    public void writeMenuData(net.minecraft.network.FriendlyByteBuf buf) {
        // The write order must match readMenuData field for field; adding a value means adding it
        // to both in the same place.
        writeTank(buf, feed); writeTank(buf, product); writeTank(buf, tails);
        buf.writeVarLong(energy.stored());
        buf.writeBoolean(running);
        buf.writeVarInt(productGrade);
        buf.writeVarInt(tailsSetting);
        buf.writeVarInt(speedSetting);
        buf.writeDouble(speed);
        buf.writeEnum(status);
        buf.writeVarInt(machines);
        buf.writeVarInt(columnCount);
        buf.writeVarInt(stagesNeeded);
        buf.writeDouble(swuRate);
        buf.writeDouble(drawRate);
        // Read on the client into clientFormed for formedForMenu.
        buf.writeBoolean(isFormed());
    }

    @Override
    public void readMenuData(net.minecraft.network.FriendlyByteBuf buf) {
        readTank(buf, feed); readTank(buf, product); readTank(buf, tails);
        energy.setStored(buf.readVarLong());
        running = buf.readBoolean();
        productGrade = buf.readVarInt();
        tailsSetting = buf.readVarInt();
        speedSetting = buf.readVarInt();
        speed = buf.readDouble();
        status = buf.readEnum(Status.class);
        machines = buf.readVarInt();
        columnCount = buf.readVarInt();
        stagesNeeded = buf.readVarInt();
        swuRate = buf.readDouble();
        drawRate = buf.readDouble();
        clientFormed = buf.readBoolean();
    }

    private static void writeTank(net.minecraft.network.FriendlyByteBuf buf, FluidTank tank) {
        // The fluid goes by its registry id string so the client can look it up in its own
        // registry.
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    private static void readTank(net.minecraft.network.FriendlyByteBuf buf, FluidTank tank) {
        // An unparseable id becomes an empty fluid, but the amount is still read so the following
        // fields stay aligned.
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        tank.set(id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id), buf.readVarInt());
    }

    @Override
    protected void writeControllerSync(CompoundTag tag, DataContext ctx) {
        // Speed alone is synced, which is what clientTick and clientHum read.
        tag.putDouble("Speed", speed);
    }

    @Override
    protected void readControllerSync(CompoundTag tag, DataContext ctx) {
        speed = tag.getDouble("Speed");
    }

    @Override
    protected void readController(CompoundTag tag, DataContext ctx) {
        feed.load(tag, "Feed");
        product.load(tag, "Product");
        tails.load(tag, "Tails");
        energy.load(tag, "Energy");
        running = tag.getBoolean("Running");
        productGrade = tag.getInt("Grade");
        // Missing keys fall back to the field defaults of 25 and 100; a missing Grade reads as 0,
        // which is PRODUCT_LEU.
        tailsSetting = tag.contains("TailsAssay") ? tag.getInt("TailsAssay") : 25;
        speedSetting = tag.contains("SpeedSetting") ? tag.getInt("SpeedSetting") : 100;
        speed = tag.getDouble("Speed");
        // Restored so showSpinning compares against what the blocks were last given.
        shownSpinning = tag.getBoolean("ShownSpinning");
    }

    @Override
    protected void writeController(CompoundTag tag, DataContext ctx) {
        feed.save(tag, "Feed");
        product.save(tag, "Product");
        tails.save(tag, "Tails");
        energy.save(tag, "Energy");
        tag.putBoolean("Running", running);
        tag.putInt("Grade", productGrade);
        tag.putInt("TailsAssay", tailsSetting);
        tag.putInt("SpeedSetting", speedSetting);
        tag.putDouble("Speed", speed);
        tag.putBoolean("ShownSpinning", shownSpinning);
    }
}
