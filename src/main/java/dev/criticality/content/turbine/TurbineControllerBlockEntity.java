/*
 * Runs a formed steam turbine multiblock and keeps its readings visible on clients. Each server
 * tick, formedTick passes steam from the steam tank through the SteamTurbine. The drained steam,
 * the electrical output and the condenser's condensing and cooling are carried as fractional
 * remainders until whole mB or FE can move. The filled tanks and the energy buffer are then
 * emptied through the structure's ports. onFormed records the rotor geometry and sizes the tanks
 * from the turbine's configuration. Clients get that geometry and the speed through controller
 * sync, and the other readings through menu data, which the accessors return whenever the level is
 * client-side.
 */
package dev.criticality.content.turbine;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.MathUtil;
import dev.criticality.core.plant.Condenser;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.plant.SteamTurbine;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.multiblock.Bounds;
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
import dev.criticality.util.Climate;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The turbine controller's state and ticking.
 *
 * <pre>
 *   inputs  - steam of any grade
 *             cooling water for the condenser
 *   outputs - condensate
 *             warm water (closed cooling loop only)
 *             energy
 * </pre>
 *
 * <p>The condenser's back pressure sets the work the steam can do ({@link Condenser}). Plain water
 * cools in an open circuit and is used up; loop cooling water comes back out as warm water.
 */
public class TurbineControllerBlockEntity extends StructureControllerBlockEntity {
    /** Rated (synchronous) speed, in RPM. */
    public static final double RATED_RPM = 1800;

    /** Overspeed trip speed, in RPM. */
    public static final double TRIP_RPM = 1980;

    // ---- Tuning ----------------------------------------------------------------------

    /**
     * The rotor is rendered this many times slower than it actually turns, so the blades stay
     * visible. The RPM shown and used everywhere else is still the real one.
     */
    public static final double VISUAL_SLOWDOWN = 15;

    /** Floor on tank capacity, in mB. */
    private static final int MIN_TANK = 8000;

    /**
     * Floor on the generator buffer's capacity, in the units the energy buffer counts; resize and
     * readController never set it lower.
     */
    private static final long MIN_BUFFER = 40_000;

    /** How many ticks of maximum flow and rated output the tanks and energy buffer hold. */
    private static final int BUFFER_TICKS = 40;

    /**
     * Chosen at the end of each formedTick; INCOMPLETE is set on unforming and is sent in menu
     * data whenever the structure is not formed.
     */
    public enum Status {INCOMPLETE, IDLE, SPINNING_UP, RUNNING, NO_LOAD, COASTING, TRIPPED}

    /**
     * Accepts only fluids for which grade is non-null. All four tanks start at MIN_TANK, and
     * resize grows them together.
     */
    private final FluidTank steam = new FluidTank(MIN_TANK, TurbineControllerBlockEntity::isSteam, this::setChanged);
    /**
     * Takes plain water for an open circuit or loop cooling water for a closed loop; whichever
     * fluid is in the tank decides the circuit in formedTick.
     */
    private final FluidTank coolingWater = new FluidTank(MIN_TANK,
            f -> f.isSame(Fluids.WATER) || ModFluids.COOLING_WATER.is(f), this::setChanged);
    /**
     * Filled only in a closed loop, with the loop water the condenser has used.
     */
    private final FluidTank warmWater = new FluidTank(MIN_TANK, ModFluids.WARM_COOLING_WATER::is, this::setChanged);
    private final FluidTank condensate = new FluidTank(MIN_TANK, ModFluids.DEMINERALIZED_WATER::is, this::setChanged);
    /**
     * Filled by generate in formedTick and emptied by consume in pushOutputs.
     */
    private final EnergyStorage energy = new EnergyStorage(MIN_BUFFER, 0, Long.MAX_VALUE, this::setChanged);

    /**
     * Exposed to ports that are not outputs; see portFluids.
     */
    private final TankGroup inputs = new TankGroup().input(steam).input(coolingWater);
    /**
     * Exposed to output ports, which also push into neighbours from pushOutputs.
     */
    private final TankGroup outputs = new TankGroup().output(condensate).output(warmWater);

    private final SteamTurbine turbine = new SteamTurbine();
    private final Condenser condenser = new Condenser();

    /**
     * Counts taken from the layout in onFormed; on the client, blades, coils and tubes are
     * overwritten by menu data.
     */
    private int shaftLength;
    private int blades;
    private int coils;
    private int tubes;
    /**
     * mB of steam the turbine has passed but not yet drained. It carries fractions from tick to
     * tick: 0.4 mB per tick drains nothing on the first two ticks, then 1 mB on the third, leaving
     * 0.2.
     */
    private double steamDebt;
    /**
     * mB of cooling water owed to the condenser but not yet drained, with the same whole-mB carry
     * as steamDebt.
     */
    private double coolingDebt;
    /**
     * mB of condensate made but not yet added to the tank, because the tank takes whole mB only.
     */
    private double condensateCarry;
    /**
     * Generator energy in joules not yet turned into whole FE.
     */
    private double joules;
    private Status status = Status.INCOMPLETE;
    /**
     * Game time of the last vent sound; ventEffects plays the next one no sooner than 40 ticks
     * later.
     */
    private long lastVentSound;

    /**
     * Speed syncs need at least 10 ticks since the last one and a speed change of more than 0.5
     * from syncedSpeed.
     */
    private int ticksSinceSync;
    private double syncedSpeed;

    // ---- Rotor geometry and client-side state ----------------------------------------

    /** The shaft column's lowest block, the origin for blade coordinates. */
    @Nullable
    private BlockPos shaftBase;

    /** The blades as {@link #packOffset packed offsets} from {@link #shaftBase}. */
    private int[] rotorBlades = new int[0];

    /**
     * Client copies of the server readings, set by readMenuData and returned by the accessors only
     * when client() is true.
     */
    private double clientValve;
    private double clientPower;
    private double clientFlow;
    private double clientPressure;
    private double clientVented;
    private double clientMaxFlow;
    private double clientRating;
    private boolean clientFormedMenu;

    /** Rotor angle in radians, advanced client-side. Render state. */
    private float rotorAngle;
    /**
     * The previous tick's angle, kept so rotorAngle(float) can interpolate between ticks.
     */
    private float lastRotorAngle;

    public TurbineControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModTurbine.CONTROLLER_TYPE.get(), pos, state);
    }

    /** Whether the fluid is steam of any grade. */
    public static boolean isSteam(Fluid fluid) {
        return grade(fluid) != null;
    }

    /** The grade of steam a fluid is, or {@code null} if it is not steam at all. */
    @Nullable
    public static SteamGrade grade(Fluid fluid) {
        if (ModFluids.STEAM.is(fluid)) {
            return SteamGrade.LOW_PRESSURE;
        }
        if (ModFluids.HIGH_PRESSURE_STEAM.is(fluid)) {
            return SteamGrade.HIGH_PRESSURE;
        }
        if (ModFluids.SUPERHEATED_STEAM.is(fluid)) {
            return SteamGrade.SUPERHEATED;
        }
        // A null grade makes formedTick's work and exhaust enthalpy zero, and the steam tank
        // refuses the fluid.
        return null;
    }

    @Override
    protected StructureType structureType() {
        return TurbineStructure.INSTANCE;
    }

    @Override
    protected void onFormed(StructureLayout layout) {
        // Expects at least one shaft block, since get(0) seeds the search. The lowest shaft block
        // becomes the base; on equal heights, the first one in the list wins.
        List<BlockPos> shaft = layout.role("shaft");
        BlockPos base = shaft.get(0);
        for (BlockPos s : shaft) {
            if (s.getY() < base.getY()) {
                base = s;
            }
        }
        shaftBase = base;
        shaftLength = shaft.size();
        blades = layout.count("blade");
        coils = layout.count("coil");
        tubes = layout.count("tubes");
        // Must come before resize, which sizes everything from the configured turbine's maximum
        // flow and generator capacity.
        turbine.configure(shaftLength, blades, coils);
        resize();

        // The blades as offsets from the shaft base, for the renderer.
        List<BlockPos> bladeBlocks = layout.role("blade");
        // Offsets are taken from the chosen base, so they match what the renderer gets from
        // shaftBase.
        rotorBlades = new int[bladeBlocks.size()];
        for (int i = 0; i < rotorBlades.length; i++) {
            BlockPos p = bladeBlocks.get(i);
            rotorBlades[i] = packOffset(p.getX() - base.getX(), p.getY() - base.getY(), p.getZ() - base.getZ());
        }
        // Marks every shaft and blade block as formed once the geometry has been recorded.
        hideRotor(shaft);
        hideRotor(bladeBlocks);
    }

    /** Sets the formed flag on every rotor block in the list that does not have it yet. */
    private void hideRotor(List<BlockPos> positions) {
        // Blocks that are already formed are left alone, so re-forming causes no extra block
        // updates; UPDATE_CLIENTS sends each change to clients.
        for (BlockPos pos : positions) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof RotorBlock && !state.getValue(RotorBlock.FORMED)) {
                level.setBlock(pos, state.setValue(RotorBlock.FORMED, true), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * The inverse: clears the formed flag on rotor blocks in the bounds. Returns {@code false} if
     * part of the bounds was not loaded.
     */
    @Override
    protected boolean onDissolved(Bounds bounds) {
        // Walks every position in the bounds, inclusive of both corners. Unloaded positions are
        // skipped but make the result false, and loaded ones are still cleared.
        boolean complete = true;
        for (BlockPos pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
            if (!level.isLoaded(pos)) {
                complete = false;
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof RotorBlock && state.getValue(RotorBlock.FORMED)) {
                level.setBlock(pos, state.setValue(RotorBlock.FORMED, false), Block.UPDATE_CLIENTS);
            }
        }
        return complete;
    }

    @Override
    protected void onUnformed() {
        // Drops the rotor geometry so nothing is rendered; the blade, coil and tube counts stay as
        // they were.
        shaftBase = null;
        rotorBlades = new int[0];
        status = Status.INCOMPLETE;
    }

    /** Size the tanks and the generator buffer for this turbine's maximum flow and rating. */
    private void resize() {
        // Divides by 0.001 to get mB per second, multiplies by 0.05 for mB per tick, and then by
        // BUFFER_TICKS. A maximum flow of 10.0 gives 10000 × 0.05 × 40 = 20000 mB; a flow of 2.0
        // gives 4000, which is floored at 8000.
        int tank = Math.max(MIN_TANK, (int) Math.ceil(turbine.maxSteamFlow() / 0.001 * 0.05 * BUFFER_TICKS));
        steam.setCapacity(tank);
        coolingWater.setCapacity(tank);
        warmWater.setCapacity(tank);
        condensate.setCapacity(tank);

        // Generator capacity × 0.05 / joules-per-FE is the rated FE per tick. For example,
        // 1,000,000 × 0.05 / 10 = 5000, times 40 ticks gives a 200,000 buffer.
        double ratingPerTick = turbine.generatorCapacity()
                * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        energy.setCapacity(Math.max(MIN_BUFFER, (long) Math.ceil(ratingPerTick * BUFFER_TICKS)));
    }

    /** Six bits each for {@code x+32}, {@code z+32} and {@code y}: a 64x64x64 box from the base. */
    public static int packOffset(int dx, int dy, int dz) {
        // Round-trips only when dx and dz lie in -32..31 and dy in 0..63. For example, (-1, 3, 2)
        // packs to (31<<12)|(34<<6)|3 = 129155.
        return ((dx + 32) << 12) | ((dz + 32) << 6) | dy;
    }

    public static int offsetX(int packed) {
        // Masks each six-bit field back out and removes the +32 bias that packOffset added to x
        // and z.
        return ((packed >> 12) & 0x3F) - 32;
    }

    public static int offsetY(int packed) {
        return packed & 0x3F;
    }

    public static int offsetZ(int packed) {
        return ((packed >> 6) & 0x3F) - 32;
    }

    // ---- Ticking ---------------------------------------------------------------------

    @Override
    protected void formedTick(StructureLayout layout) {
        // Seconds per game tick.
        double dt = 0.05;
        double joulesPerFe = CriticalityConfig.JOULES_PER_FE.getAsDouble();

        // ---- The steam drives the rotor ---------------------------------------------
        SteamGrade grade = grade(steam.fluid());
        // Reads the pressure before condenser.step runs below, so the work uses the previous
        // tick's back pressure.
        double work = grade == null ? 0 : grade.work(condenser.pressure());
        double ratingPerTick = turbine.generatorCapacity() * dt / joulesPerFe;
        // Free buffer space as a fraction of one tick's rated output: a full buffer unloads the
        // generator.
        double load = ratingPerTick <= 0 ? 0 : Math.min(1, (energy.capacity() - energy.stored()) / ratingPerTick);

        // The turbine works in tank mB × 0.001, so passed / 0.001 converts back to mB for the
        // debt.
        double passed = turbine.step(steam.amount() * 0.001, work, load, dt);
        steamDebt += passed / 0.001;
        // The drain is capped at what the tank holds; any steam owed beyond that stays in
        // steamDebt.
        int used = (int) Math.min(steamDebt, steam.amount());
        steamDebt -= used;
        if (used > 0) {
            steam.drain(used, false);
        }

        // ---- Electricity --------------------------------------------------------------
        joules += turbine.electricalPower() * dt;
        // For example, 1000 W × 0.05 s adds 50 J; at 20 J per FE that makes 2 FE and leaves 10 J
        // for the next tick.
        long made = (long) (joules / joulesPerFe);
        if (made > 0) {
            energy.generate(made);
            joules -= made * joulesPerFe;
        }

        // ---- The exhaust meets the condenser ------------------------------------------
        double exhaustEnthalpy = grade == null ? 0 : grade.enthalpy() - turbine.extractedPerKilogram();
        // Plain water, or an empty tank, means an open circuit.
        boolean closedLoop = ModFluids.COOLING_WATER.is(coolingWater.fluid());
        double loopPerMillibucket = 50_000; // J per mB of loop water
        // A closed loop is limited by both the loop water present and the free warm-water space,
        // so every mB it cools can be returned. For example, 1000 mB of loop water with 600 mB of
        // space gives 600 × 50,000 = 3e7 J, while 1000 mB of plain water gives 1 × 2.4e6 J.
        double coolingCapacity = closedLoop
                ? Math.min(coolingWater.amount(), warmWater.space()) * loopPerMillibucket
                : coolingWater.amount() * 0.001 * 2.4e6;

        // Condensate space is scaled by 0.001, the same way the steam amount is scaled for the
        // turbine.
        condenser.step(passed, exhaustEnthalpy, tubes, coolingCapacity, condensate.space() * 0.001,
                Climate.ambientTemperature(level, worldPosition), dt);

        // A closed loop returns its water as warm water; an open circuit uses it up.
        coolingDebt += closedLoop ? condenser.coolingHeat() / loopPerMillibucket : condenser.coolingUsed() / 0.001;
        // A closed loop owes its heat divided by 50,000 J per mB, and an open circuit owes
        // coolingUsed in mB. The drain is capped the same way coolingCapacity was, so warm water
        // can never overflow its tank.
        int cooled = (int) Math.min(coolingDebt,
                closedLoop ? Math.min(coolingWater.amount(), warmWater.space()) : coolingWater.amount());
        coolingDebt -= cooled;
        if (cooled > 0) {
            coolingWater.drain(cooled, false);
            if (closedLoop) {
                // Setting the fluid and amount together also starts the warm-water tank when it
                // was empty.
                warmWater.set(ModFluids.WARM_COOLING_WATER.get(), warmWater.amount() + cooled);
            }
        }

        // Production is capped by the free space in the condensate tank; any overflow waits in
        // condensateCarry.
        condensateCarry += condenser.condensed() / 0.001;
        int produced = (int) Math.min(condensateCarry, condensate.space());
        condensateCarry -= produced;
        if (produced > 0) {
            condensate.set(ModFluids.DEMINERALIZED_WATER.get(), condensate.amount() + produced);
        }

        // ---- Venting --------------------------------------------------------------------
        if (condenser.vented() > 0 && level.getGameTime() % 4 == 0) {
            // Effects run on every fourth game tick only, and they receive the vented amount per
            // second rather than per tick.
            ventEffects(layout.bounds(), condenser.vented() / dt);
        }

        // Pushes after this tick's production, so the new condensate, warm water and FE can leave
        // at once.
        pushOutputs(layout);
        // 85% of synchronous speed, in rad/s.
        boolean synchronous = turbine.speed() >= 160.22122533307945;
        // The checks are made in order. Tripped wins over everything; a rotor at synchronous speed
        // with load under 0.05 reports NO_LOAD even while steam passes; a rotor with no steam
        // passing is COASTING above 1 rad/s and IDLE below it.
        status = turbine.tripped() ? Status.TRIPPED
                : synchronous && load < 0.05 ? Status.NO_LOAD
                : passed <= 0 ? (turbine.speed() > 1 ? Status.COASTING : Status.IDLE)
                : synchronous ? Status.RUNNING : Status.SPINNING_UP;

        // The active flag follows the same 1 rad/s threshold as COASTING.
        setActive(turbine.speed() > 1);
        setChanged();
        // Only forces a sync when the speed has drifted; steady running sends nothing between
        // syncs.
        if (++ticksSinceSync >= 10 && Math.abs(turbine.speed() - syncedSpeed) > 0.5) {
            ticksSinceSync = 0;
            syncedSpeed = turbine.speed();
            syncToClients();
        }
    }

    /** Clouds above the structure while the condenser vents, and a vent sound at most every 40 ticks. */
    private void ventEffects(Bounds bounds, double ventedPerSecond) {
        // Particles and sound are sent from the server only; on a client this returns at once.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Adding 1 to max centres the clouds on the whole blocks: bounds from 0 to 3 give 2.0.
        double x = (bounds.min().getX() + bounds.max().getX() + 1) * 0.5;
        double z = (bounds.min().getZ() + bounds.max().getZ() + 1) * 0.5;
        // Four puffs per unit vented per second, clamped to between 1 and 10.
        int puffs = (int) MathUtil.clamp(ventedPerSecond * 4, 1, 10);
        server.sendParticles(ParticleTypes.CLOUD, x, bounds.max().getY() + 1.1,
                z, puffs, bounds.width() * 0.2, 0.1, bounds.depth() * 0.2, 0.05);

        if (level.getGameTime() - lastVentSound >= 40) {
            lastVentSound = level.getGameTime();
            level.playSound(null, BlockPos.containing(x, bounds.max().getY() + 1, z),
                    ModSounds.BOILER_VENT.get(), SoundSource.BLOCKS,
                    0.8f, 0.8f + level.random.nextFloat() * 0.2f);
        }
    }

    private void pushOutputs(StructureLayout layout) {
        // Counts down across all energy ports, so one call never hands out more than was stored
        // when it began.
        long available = energy.stored();
        for (BlockPos port : layout.ports()) {
            // Ports for which outward gives no direction are skipped.
            Direction out = layout.bounds().outward(port);
            BlockPos target = out == null ? null : port.relative(out);
            if (target == null || !level.isLoaded(target)) {
                continue;
            }
            BlockState state = level.getBlockState(port);
            if (!(state.getBlock() instanceof StructurePortBlock portBlock)) {
                continue;
            }

            if (portBlock.kind() == StructurePortBlock.Kind.ENERGY) {
                // The neighbour's energy handler is looked up only while energy is left to give.
                EnergyHandler dest = available > 0 ? Caps.energy(level, target, out.getOpposite()) : null;
                if (dest != null && dest.canInsert()) {
                    long into = dest.insert(available, false);
                    if (into > 0) {
                        energy.consume(into);
                        available -= into;
                    }
                }
                continue;
            }

            // Only output ports push fluid; the channel picks the tank.
            if (!state.getValue(StructurePortBlock.OUTPUT)
                    || !(level.getBlockEntity(port) instanceof StructurePortBlockEntity pbe)) {
                continue;
            }
            // Channel 1 pushes warm water and every other channel pushes condensate, matching the
            // order of outputChannels.
            FluidTank tank = pbe.channel() == 1 ? warmWater : condensate;
            FluidHandler dest = tank.isEmpty() ? null : Caps.fluids(level, target, out.getOpposite());
            if (dest != null) {
                // Offers the whole tank and drains only what the neighbour accepted.
                int into = dest.fill(tank.fluid(), tank.amount(), false);
                if (into > 0) {
                    tank.drain(into, false);
                }
            }
        }
    }

    // ---- Client ----------------------------------------------------------------------

    @Override
    protected void clientTick() {
        // Advanced at the visual speed; see VISUAL_SLOWDOWN.
        lastRotorAngle = rotorAngle;
        // Advances by speed × 0.05 / 15 radians per tick and wraps at 2π; the rated 188.5 rad/s
        // turns 0.628 rad per tick.
        rotorAngle = (float) ((rotorAngle + turbine.speed() * 0.05 / VISUAL_SLOWDOWN) % (Math.PI * 2));

        // Volume and pitch follow the rotor speed.
        SoundHooks.loop(this, "turbine", ModSounds.TURBINE,
                be -> be.isFormed() ? Math.min(1, be.rpm() / RATED_RPM) * 0.8 : 0,
                be -> 0.5 + 0.5 * Math.min(1.5, be.rpm() / RATED_RPM));
    }

    // ---- Capabilities ----------------------------------------------------------------

    @Override
    @Nullable
    public FluidHandler portFluids(StructurePortBlockEntity port, @Nullable Direction side) {
        // Output ports expose condensate and warm water; every other port takes steam and cooling
        // water.
        return port.isOutput() ? outputs : inputs;
    }

    /**
     * Every port and side gets the same buffer.
     */
    @Override
    @Nullable
    public EnergyHandler portEnergy(StructurePortBlockEntity port, @Nullable Direction side) {
        // Energy only comes out of a turbine.
        return energy;
    }

    @Override
    public List<Component> outputChannels() {
        // The index of each entry is the port channel number that pushOutputs reads: 0 for
        // condensate and 1 for warm water.
        return List.of(Component.translatable("gui.criticality.turbine.condensate"),
                Component.translatable("gui.criticality.turbine.warm_water"));
    }

    /**
     * Opens the server-side menu directly on this controller.
     */
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TurbineMenu(containerId, inventory, this);
    }

    // ---- Inspection ------------------------------------------------------------------

    @Override
    protected void inspectFormed(Inspection out, StructureLayout layout, BlockPos looked) {
        // Statuses that are not listed, including IDLE and SPINNING_UP, show as NORMAL.
        Inspection.Tone tone = switch (status) {
            case RUNNING -> Inspection.Tone.GOOD;
            case NO_LOAD, COASTING -> Inspection.Tone.WARNING;
            case TRIPPED -> Inspection.Tone.ALARM;
            default -> Inspection.Tone.NORMAL;
        };
        out.word("status", Inspection.full("gui.criticality.turbine.status."
                + status.name().toLowerCase(Locale.ROOT)), tone);

        // Power in watts × 0.05 s / joules-per-FE gives FE per tick; anything above 0.5 shows as
        // GOOD.
        double fePerTick = power() * 0.05
                / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        out.text("output", Format.energyRate(fePerTick) + "  (" + Format.power(power()) + ")",
                fePerTick > 0.5 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        out.text("speed", Format.rpm(rpm()));
        // Flow is in mB × 0.001 per second, so ×1000 ×0.05 gives mB per tick: a flow of 2.0 shows
        // as 100 mB/t.
        out.text("steam_flow", String.format(Locale.ROOT, "%,.0f / %,.0f mB/t", flow() * 1000 * 0.05,
                maxFlow() * 1000 * 0.05));
        out.text("valve", Format.percent(valve()));
        out.text("vacuum", Format.pressure(backPressure()),
                vented() > 0 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
        if (vented() > 0) {
            out.note("turbine.venting", Inspection.Tone.WARNING);
        }

        out.word("rotor", "rotor_parts", Inspection.Tone.NORMAL,
                String.valueOf(blades), String.valueOf(coils), String.valueOf(tubes));

        Inspector.tank(out, steam.fluid(0), steam.capacity());
        Inspector.tank(out, condensate.fluid(0), condensate.capacity());
    }

    // ---- Accessors -------------------------------------------------------------------

    public FluidTank steam() {
        return steam;
    }

    public FluidTank warmWater() {
        return warmWater;
    }

    public FluidTank coolingWater() {
        return coolingWater;
    }

    public FluidTank condensate() {
        return condensate;
    }

    public EnergyStorage energy() {
        return energy;
    }

    private boolean client() {
        // A block entity with no level counts as server-side, so the live simulation is read.
        return level != null && level.isClientSide;
    }

    public double rpm() {
        // Read from the turbine on both sides, because clients receive the speed through
        // controller sync and menu data.
        return turbine.rpm();
    }

    public double valve() {
        return client() ? clientValve : turbine.valve();
    }

    public double power() {
        return client() ? clientPower : turbine.electricalPower();
    }

    public double flow() {
        return client() ? clientFlow : turbine.steamFlow();
    }

    public double maxFlow() {
        return client() ? clientMaxFlow : turbine.maxSteamFlow();
    }

    public double rating() {
        return client() ? clientRating : turbine.generatorCapacity();
    }

    /** The condenser's pressure, in Pa - the turbine's back pressure. */
    public double backPressure() {
        return client() ? clientPressure : condenser.pressure();
    }

    public double vented() {
        // The condenser's vented amount is per tick; dividing by 0.05 gives the rate per second,
        // as writeMenuData sends.
        return client() ? clientVented : condenser.vented() / 0.05;
    }

    public Status status() {
        return status;
    }

    public int blades() {
        return blades;
    }

    public int coils() {
        return coils;
    }

    public int tubes() {
        return tubes;
    }

    public boolean formedForMenu() {
        return client() ? clientFormedMenu : isFormed();
    }

    @Nullable
    public BlockPos shaftBase() {
        return shaftBase;
    }

    public int shaftLength() {
        return shaftLength;
    }

    public int[] rotorBlades() {
        return rotorBlades;
    }

    /** The rotor's angle blended between ticks, for smooth rendering. */
    public float rotorAngle(float partialTick) {
        // Adding 2π when the angle wrapped keeps interpolation moving forwards: from 6.2 to 0.1
        // gives -6.1 + 6.283 = 0.183.
        float delta = rotorAngle - lastRotorAngle;
        if (delta < 0) {
            delta += (float) (Math.PI * 2);
        }
        return lastRotorAngle + delta * partialTick;
    }

    // ---- Menu sync -------------------------------------------------------------------

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // Field order and encodings must match readMenuData exactly, since the buffer carries no
        // keys.
        writeTank(buf, steam);
        writeTank(buf, coolingWater);
        writeTank(buf, warmWater);
        writeTank(buf, condensate);
        buf.writeVarLong(energy.capacity());
        buf.writeVarLong(energy.stored());
        buf.writeDouble(turbine.speed());
        buf.writeDouble(turbine.valve());
        buf.writeDouble(turbine.electricalPower());
        buf.writeDouble(turbine.steamFlow());
        buf.writeDouble(turbine.maxSteamFlow());
        buf.writeDouble(turbine.generatorCapacity());
        buf.writeDouble(condenser.pressure());
        buf.writeDouble(condenser.vented() / 0.05);
        // A dissolved structure always reports INCOMPLETE, whatever status was last set.
        buf.writeEnum(isFormed() ? status : Status.INCOMPLETE);
        buf.writeVarInt(blades);
        buf.writeVarInt(coils);
        buf.writeVarInt(tubes);
        buf.writeBoolean(isFormed());
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        // Mirrors writeMenuData in the same order. The speed goes into the client's turbine so
        // that rpm() and the rotor animation use it.
        readTank(buf, steam);
        readTank(buf, coolingWater);
        readTank(buf, warmWater);
        readTank(buf, condensate);
        energy.setCapacity(buf.readVarLong());
        energy.setStored(buf.readVarLong());
        turbine.setSpeed(buf.readDouble());
        clientValve = buf.readDouble();
        clientPower = buf.readDouble();
        clientFlow = buf.readDouble();
        clientMaxFlow = buf.readDouble();
        clientRating = buf.readDouble();
        clientPressure = buf.readDouble();
        clientVented = buf.readDouble();
        status = buf.readEnum(Status.class);
        blades = buf.readVarInt();
        coils = buf.readVarInt();
        tubes = buf.readVarInt();
        clientFormedMenu = buf.readBoolean();
    }

    private static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
        buf.writeVarInt(tank.capacity());
        // The fluid travels as its registry key string, and readTank parses it back.
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    private static void readTank(FriendlyByteBuf buf, FluidTank tank) {
        tank.setCapacity(buf.readVarInt());
        ResourceLocation key = Ids.tryParse(buf.readUtf());
        // An unparsable key leaves the tank empty but still reads the amount, so the buffer stays
        // aligned.
        tank.set(key == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(key), buf.readVarInt());
    }

    // ---- Persistence and sync --------------------------------------------------------

    @Override
    protected void writeControllerSync(CompoundTag tag, DataContext context) {
        // Speed is always sent, and the rotor geometry only while the structure has a shaft base.
        tag.putDouble("Speed", turbine.speed());
        // The rotor geometry travels with the sync, so clients can render it without rescanning.
        if (shaftBase != null) {
            tag.putLong("ShaftBase", shaftBase.asLong());
            tag.putInt("ShaftLength", shaftLength);
            tag.putIntArray("Blades", rotorBlades);
        }
    }

    @Override
    protected void readControllerSync(CompoundTag tag, DataContext context) {
        turbine.setSpeed(tag.getDouble("Speed"));
        // A missing ShaftBase clears the base; a missing length or blade array reads as 0 or an
        // empty array, by CompoundTag's defaults.
        shaftBase = tag.contains("ShaftBase") ? BlockPos.of(tag.getLong("ShaftBase")) : null;
        shaftLength = tag.getInt("ShaftLength");
        rotorBlades = tag.getIntArray("Blades");
    }

    @Override
    protected void readController(CompoundTag tag, DataContext context) {
        // Capacities are restored before the contents are loaded. All four tanks take the steam
        // tank's saved capacity, floored at MIN_TANK.
        steam.setCapacity(Math.max(MIN_TANK, tag.getInt("TankCapacity")));
        coolingWater.setCapacity(steam.capacity());
        warmWater.setCapacity(steam.capacity());
        condensate.setCapacity(steam.capacity());
        energy.setCapacity(Math.max(MIN_BUFFER, tag.getLong("EnergyCapacity")));

        steam.load(tag, "Steam");
        coolingWater.load(tag, "CoolingWater");
        warmWater.load(tag, "WarmWater");
        condensate.load(tag, "Condensate");
        energy.load(tag, "Energy");
        turbine.setSpeed(tag.getDouble("Speed"));
        // Saves without a back pressure start at 101325 Pa, one standard atmosphere.
        condenser.setPressure(tag.contains("BackPressure") ? tag.getDouble("BackPressure") : 101325.0);
    }

    @Override
    protected void writeController(CompoundTag tag, DataContext context) {
        // A single tank capacity is enough, because resize always gives all four tanks the same
        // size.
        tag.putInt("TankCapacity", steam.capacity());
        tag.putLong("EnergyCapacity", energy.capacity());

        steam.save(tag, "Steam");
        coolingWater.save(tag, "CoolingWater");
        warmWater.save(tag, "WarmWater");
        condensate.save(tag, "Condensate");
        energy.save(tag, "Energy");
        tag.putDouble("Speed", turbine.speed());
        tag.putDouble("BackPressure", condenser.pressure());
    }
}
