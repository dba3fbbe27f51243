package dev.criticality.content.cooling;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.Units;
import dev.criticality.core.plant.CoolingTower;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * A cooling tower's controller.
 *
 * <p>It takes in {@link ModFluids#WARM_COOLING_WATER warm cooling water} and plain makeup water,
 * rejects the heat to the air, and sends {@link ModFluids#COOLING_WATER cooling water} out through
 * its output ports. Evaporation is paid for out of the makeup tank, which also charges the loop.
 */
public class CoolingTowerBlockEntity extends StructureControllerBlockEntity {

    /** The smallest capacity any of the tanks is given. */
    private static final int MIN_TANK = 8_000;

    /**
     * Seconds per tick, at 20 ticks per second.
     */
    private static final double DT = 0.05D;

    /**
     * Ticks of full-flow volume each tank is sized to buffer.
     */
    private static final int BUFFER_TICKS = 40;

    /** The most makeup water moved into the loop per tick. */
    private static final int CHARGE_RATE = 200;

    /**
     * Heat carried per millibucket of loop water, in joules.
     */
    private static final double HEAT_PER_MILLIBUCKET = 50_000.0D;

    /** The warm return, index 0 of our input group. */
    private final FluidTank warm = new FluidTank(MIN_TANK, ModFluids.WARM_COOLING_WATER::is, this::setChanged);

    /** The cold water sent on, index 0 of our output group. */
    private final FluidTank cold = new FluidTank(MIN_TANK, ModFluids.COOLING_WATER::is, this::setChanged);

    /**
     * Plain water, index 1 of our input group: it charges the loop and replaces what evaporates.
     */
    private final FluidTank makeup = new FluidTank(MIN_TANK, fluid -> fluid.isSame(Fluids.WATER), this::setChanged);

    /**
     * Index order matters: warm is 0 and makeup 1, as the tank comments state.
     */
    private final TankGroup inputs = new TankGroup().input(warm).input(makeup);
    private final TankGroup outputs = new TankGroup().output(cold);

    /**
     * Simulation state for heat rejection and evaporation; its step results are read right after
     * each step.
     */
    private final CoolingTower tower = new CoolingTower();

    /** The formed fill-block count, read off the layout when the structure forms. */
    private int fill;

    /** The structure's height, from the same layout. */
    private int height;

    /** Millibuckets of loop water owed and not yet moved: the remainder is kept across ticks so
     *  a quarter-millibucket a tick is still a millibucket once in four. */
    private double loopDebt;
    /** The same, for the makeup water lost to evaporation. */
    private double makeupDebt;

    /** Makeup water charged into the loop so far, in millibuckets. */
    private long charged;

    /** Thermal watts rejected last tick, for the menu and the gauge. */
    private double rejected;

    /** Millibuckets evaporated last tick, for the menu and the plume. */
    private double evaporated;

    /** The ambient temperature it last saw. */
    private double ambient = Units.fromCelsius(20.0D);

    private boolean clientFormedMenu;

    public CoolingTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModCooling.CONTROLLER_TYPE.get(), pos, state);
    }

    @Override
    protected StructureType structureType() {
        return CoolingTowerStructure.INSTANCE;
    }

    @Override
    protected void onFormed(StructureLayout layout) {
        // The FILL role key from the structure; fill and height drive the tower's capacity.
        this.fill = layout.count(CoolingTowerStructure.FILL);
        this.height = layout.bounds().height();
        // Sized at a fixed 20 °C ambient so the tanks do not change with the weather.
        double loop = CoolingTower.wetCapacity(fill, height, Units.fromCelsius(20.0D));
        // Watts to millibuckets per second, then over 40 ticks; e.g. 10 MW / 50 kJ × 0.05 × 40 =
        // 400, raised to the minimum 8000.
        int circuit = (int) Math.ceil(loop / HEAT_PER_MILLIBUCKET * DT * BUFFER_TICKS);
        this.warm.setCapacity(Math.max(MIN_TANK, circuit));
        // Cold matches warm so a full warm tank can always pass into cold.
        this.cold.setCapacity(warm.capacity());

        // The makeup tank buffers the evaporation at the rated load, with 70% of the heat
        // leaving as latent heat at 2.4 MJ/kg.
        int pond = (int) Math.ceil(loop * 0.7D / 2_400_000.0D / 0.001D * DT * BUFFER_TICKS);
        // Latent watts / 2.4 MJ/kg gives kg/s, / 0.001 turns kg into mB, then 40 ticks of it.
        this.makeup.setCapacity(Math.max(MIN_TANK, pond));
    }

    @Override
    protected void onUnformed() {
        // Height and tank capacities are kept; only what the menu and probe show as live goes to
        // zero.
        this.fill = 0;
        this.rejected = 0.0D;
        this.evaporated = 0.0D;
    }

    @Override
    protected void formedTick(StructureLayout layout) {
        ambient = Climate.ambientTemperature(level, worldPosition);

        chargeLoop();
        // Only water the cold tank can take is offered, so chilling never overfills it.
        int flow = Math.min(warm.amount(), cold.space());
        // Makeup is passed in as kilograms, 1 mB to 0.001 kg.
        tower.step(flow * HEAT_PER_MILLIBUCKET, fill, height, ambient, makeup.amount() * 0.001D, DT);
        this.rejected = tower.rejected() / DT;
        // Kilograms back to millibuckets.
        this.evaporated = tower.evaporated() / 0.001D;

        // Move fluid whole, carrying the remainder, so fractional amounts per tick still add up
        // instead of flooring to zero forever.
        loopDebt += tower.rejected() / HEAT_PER_MILLIBUCKET;
        // Bounded by flow, so debt beyond what can move this tick is kept for later.
        int chilled = (int) Math.min(loopDebt, flow);
        loopDebt -= chilled;
        if (chilled > 0) {
            warm.drain(chilled, false);
            cold.set(ModFluids.COOLING_WATER.get(), cold.amount() + chilled);
        }

        makeupDebt += evaporated;
        // Evaporation short of makeup water stays owed in the debt instead of being lost.
        int consumed = (int) Math.min(makeupDebt, makeup.amount());
        makeupDebt -= consumed;
        if (consumed > 0) {
            makeup.drain(consumed, false);
        }

        plume(layout.bounds());
        pushOutputs(layout);

        // Drives the client loop sound through isActive.
        setActive(rejected > 0.0D);
        setChanged();
    }

    /**
     * Top the loop up from the makeup tank until warm and cold together hold half the cold
     * tank's capacity, at most {@link #CHARGE_RATE} millibuckets per tick.
     */
    private void chargeLoop() {
        // Can go negative when the loop is already full, which skips charging.
        int room = cold.capacity() / 2 - cold.amount() - warm.amount();
        int fed = Math.min(Math.min(room, CHARGE_RATE), makeup.amount());
        if (fed > 0) {
            makeup.drain(fed, false);
            cold.set(ModFluids.COOLING_WATER.get(), cold.amount() + fed);
            charged += fed;
        }
    }

    /** Makeup water charged into the loop so far, in millibuckets. */
    public long charged() {
        return charged;
    }

    /**
     * Cloud particles above the roof while water is evaporating, every other tick, scaled with
     * the evaporation rate.
     */
    private void plume(Bounds bounds) {
        // Particles are sent from the server only, on even game ticks.
        if (evaporated <= 0.0D || level.getGameTime() % 2L != 0L || !(level instanceof ServerLevel server)) {
            return;
        }
        // The +1 takes the centre of the block volume rather than of the min and max corners.
        double cx = (bounds.min().getX() + bounds.max().getX() + 1) * 0.5D;
        double cz = (bounds.min().getZ() + bounds.max().getZ() + 1) * 0.5D;
        // One to fourteen clouds, one per 40 mB evaporated.
        int count = (int) Math.max(1.0D, Math.min(14.0D, evaporated / 40.0D));
        server.sendParticles(ParticleTypes.CLOUD, cx, bounds.max().getY() + 1.2D, cz, count,
                bounds.width() * 0.2D, 0.3D, bounds.depth() * 0.2D, 0.06D);
    }

    /**
     * Feed the cold cooling water to whatever sits outside the fluid ports set to output.
     */
    private void pushOutputs(StructureLayout layout) {
        if (cold.isEmpty()) {
            return;
        }
        for (BlockPos port : layout.ports()) {
            Direction outward = layout.bounds().outward(port);
            // A port with no outward face is skipped.
            BlockPos neighbour = outward == null ? null : port.relative(outward);
            // Unloaded neighbours are skipped so pushing never loads chunks.
            if (neighbour == null || !level.isLoaded(neighbour)) {
                continue;
            }
            BlockState state = level.getBlockState(port);
            if (!(state.getBlock() instanceof StructurePortBlock block)
                    || block.kind() != StructurePortBlock.Kind.FLUID
                    || !state.getValue(StructurePortBlock.OUTPUT)) {
                continue;
            }
            FluidHandler peer = Caps.fluids(level, neighbour, outward.getOpposite());
            if (peer == null) {
                continue;
            }
            // Simulate false: the peer fills for real, and only what it took leaves the cold tank.
            int moved = peer.fill(cold.fluid(), cold.amount(), false);
            if (moved > 0) {
                cold.drain(moved, false);
                if (cold.isEmpty()) {
                    return;
                }
            }
        }
    }

    @Override
    protected void clientTick() {
        // Quiet unless active, which mirrors rejected heat above zero on the server.
        SoundHooks.loop(this, "cooling_tower", ModSounds.COOLING_TOWER, be -> be.isActive() ? 0.55D : 0.0D, be -> 1.0D);
    }

    /**
     * Output ports reach the cold tank; every other port reaches the warm and makeup tanks.
     */
    @Override
    @Nullable
    public FluidHandler portFluids(StructurePortBlockEntity port, @Nullable Direction side) {
        // Ports reach tank groups, not single tanks, so input ports feed both warm and makeup.
        return port.isOutput() ? outputs : inputs;
    }

    /**
     * What comes out of the output ports: the cold cooling water.
     */
    @Override
    public List<Component> outputChannels() {
        return List.of(Component.translatable("gui.criticality.cooling_tower.cold"));
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CoolingTowerMenu(containerId, inventory, this);
    }

    /**
     * What the probe reports while formed.
     */
    @Override
    protected void inspectFormed(Inspection out, StructureLayout layout, BlockPos looked) {
        boolean plume = evaporated > 0.0D;
        boolean busy = rejected > 0.0D;

        // Idle when nothing is rejected; busy with no evaporation reads as dry.
        out.word("status", Inspection.full("gui.criticality.cooling_tower.status." + (!busy ? "idle" : plume ? "wet" : "dry")),
                !busy ? Inspection.Tone.DIM : plume ? Inspection.Tone.GOOD : Inspection.Tone.WARNING);
        out.text("heat", Format.power(rejected) + " / " + Format.power(capacity()),
                busy ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        out.text("air", Format.celsius(ambient));
        out.text("plume", String.format(Locale.ROOT, "%,.1f mB/t", evaporated));
        out.word("size", "tower", Inspection.Tone.NORMAL, String.valueOf(fill), String.valueOf(height));
        Inspector.tank(out, warm.fluid(0), warm.capacity());
        Inspector.tank(out, cold.fluid(0), cold.capacity());
        Inspector.tank(out, makeup.fluid(0), makeup.capacity());
    }

    // --- what the menu shows --------------------------------------------------

    public FluidTank warm() {
        return warm;
    }

    public FluidTank cold() {
        return cold;
    }

    public FluidTank makeup() {
        return makeup;
    }

    public double rejected() {
        return rejected;
    }

    /** The rated capacity at the current ambient: the gauge's ceiling, which moves with the
     *  weather rather than with the plant. */
    public double capacity() {
        return CoolingTower.wetCapacity(fill, height, ambient);
    }

    public double evaporated() {
        return evaporated;
    }

    public int fill() {
        return fill;
    }

    public int towerHeight() {
        return height;
    }

    public double ambientTemperature() {
        return ambient;
    }

    public boolean formedForMenu() {
        // On the client the formed flag comes only from the last menu packet.
        return level != null && level.isClientSide ? clientFormedMenu : isFormed();
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // Order must match readMenuData field for field.
        writeTank(buf, warm);
        writeTank(buf, cold);
        writeTank(buf, makeup);
        buf.writeDouble(rejected);
        buf.writeDouble(evaporated);
        buf.writeDouble(ambient);
        buf.writeVarInt(fill);
        buf.writeVarInt(height);
        buf.writeBoolean(isFormed());
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        readTank(buf, warm);
        readTank(buf, cold);
        readTank(buf, makeup);
        this.rejected = buf.readDouble();
        this.evaporated = buf.readDouble();
        this.ambient = buf.readDouble();
        this.fill = buf.readVarInt();
        this.height = buf.readVarInt();
        this.clientFormedMenu = buf.readBoolean();
    }

    private static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
        buf.writeVarInt(tank.capacity());
        // Fluids travel by registry id; an unparseable id reads back as empty.
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    private static void readTank(FriendlyByteBuf buf, FluidTank tank) {
        // Capacity is set before the amount so the amount fits.
        tank.setCapacity(buf.readVarInt());
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        tank.set(id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id), buf.readVarInt());
    }

    @Override
    protected void readController(CompoundTag tag, DataContext context) {
        // Capacities are restored before loading contents so saved amounts are not clipped to the
        // 8000 minimum.
        warm.setCapacity(Math.max(MIN_TANK, tag.getInt("LoopCapacity")));
        cold.setCapacity(warm.capacity());
        makeup.setCapacity(Math.max(MIN_TANK, tag.getInt("MakeupCapacity")));
        warm.load(tag, "Warm");
        cold.load(tag, "Cold");
        makeup.load(tag, "Makeup");
        this.fill = tag.getInt("Fill");
        this.height = tag.getInt("Height");
        // Loop and makeup debts are not saved, so fractional remainders restart at zero.
        this.charged = tag.getLong("Charged");
    }

    @Override
    protected void writeController(CompoundTag tag, DataContext context) {
        tag.putInt("LoopCapacity", warm.capacity());
        tag.putInt("MakeupCapacity", makeup.capacity());
        warm.save(tag, "Warm");
        cold.save(tag, "Cold");
        makeup.save(tag, "Makeup");
        tag.putInt("Fill", fill);
        tag.putInt("Height", height);
        tag.putLong("Charged", charged);
    }
}
