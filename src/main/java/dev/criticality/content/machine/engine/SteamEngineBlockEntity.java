/*
 * Runs a steam engine block entity around a SteamEngine model. Each server tick tells the model
 * how much steam is present and whether the energy buffer has room. The steam the model used
 * becomes whole mB drained from the tank, and its electrical power becomes whole FE, with
 * fractions kept for later ticks. The buffer is then pushed to neighbours, and engine speed is
 * sent to clients once it has drifted, where it drives the wheel angle and the looping sound. The
 * screen gets the tank, buffer, speed, valve and power through the menu buffer.
 */
package dev.criticality.content.machine.engine;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.core.plant.SteamEngine;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns steam into electricity.
 *
 * <p>The engine only puts load on its generator while the buffer has room for one
 * tick of rated output.
 *
 * <h3>Sizing</h3>
 * The rated power is {@link #RATED_POWER} watts.
 */
public class SteamEngineBlockEntity extends MachineBlockEntity implements Inspectable {
    public static final int TANK_CAPACITY = 8000;

    public static final long ENERGY_CAPACITY = 40_000L;
    /**
     * At 20 ticks per second, 40,000 W is 2000 J per tick, the figure that serverTick uses for
     * maxPerTick.
     */
    public static final double RATED_POWER = 40_000.0;

    /** Most energy pushed to neighbours per tick. */
    private static final long PUSH_RATE = 400L;

    private final FluidTank steam = new FluidTank(TANK_CAPACITY, ModFluids.STEAM::is, this::setChanged);
    private final TankGroup fluids = new TankGroup().input(steam);
    private final EnergyStorage energy = new EnergyStorage(ENERGY_CAPACITY, 0L, PUSH_RATE, this::setChanged);

    private final SteamEngine engine = new SteamEngine(444.0, 30.0, RATED_POWER, 150_000.0);

    /** Steam owed to the engine but not yet taken from the tank, in mB. */
    private double steamDebt;
    /** Electrical energy not yet turned into FE, in joules. */
    private double joules;
    /** Last computed power, kept for the screen between ticks. */
    private double displayedPower;

    /**
     * Client-only wheel angle in radians within [0, 2π), with the previous tick's value kept for
     * interpolation.
     */
    private float wheelAngle;
    private float lastWheelAngle;

    /**
     * Ticks since the last speed sync, and the speed that sync sent.
     */
    private int ticksSinceSync;
    private double syncedSpeed;
    /**
     * Valve position received through menu data, shown on the client in place of the local
     * engine's valve.
     */
    private double clientValve;

    public SteamEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.STEAM_ENGINE_TYPE.get(), pos, state);
    }

    // ------------------------------------------------------------------ tick

    @Override
    protected void serverTick() {
        // Read every tick, so a changed config value applies at once.
        double jpfe = CriticalityConfig.JOULES_PER_FE.getAsDouble();
        // FE for one tick at rated power, 2000 J. With 5 J per FE that is 400 FE.
        long maxPerTick = (long) Math.ceil(2000.0 / jpfe);
        // The load engages only if the buffer's free space can hold that much. With 39,800 of
        // 40,000 FE stored, 200 is less than 400, so the engine runs without load.
        boolean loadAccepts = energy.capacity() - energy.stored() >= maxPerTick;

        // ---- Steam: whole mB leave the tank, the fraction carries over.
        double usedKg = engine.step(steam.amount() * 0.001, loadAccepts, 0.05);
        // The engine returns kilograms, and dividing by 0.001 makes that mB here. For example,
        // 0.0374 kg makes 37.4 mB, so 37 are drained and 0.4 is carried over.
        steamDebt += usedKg / 0.001;
        // The drain is limited by what the tank holds, and the unpaid rest stays in steamDebt. For
        // example, 37.4 owed with 20 mB present drains 20 and leaves 17.4.
        int take = (int) Math.min(steamDebt, steam.amount());
        steamDebt -= take;
        if (take > 0) {
            steam.drain(take, false);
        }

        // ---- Electricity: whole FE only go into the buffer, the remainder carries over.
        joules += engine.electricalPower() * 0.05;
        // Worked example: 40,000 W adds 2000 J, which at 3 J per FE makes 666 FE and leaves 2 J in
        // joules.
        long produced = (long) (joules / jpfe);
        if (produced > 0) {
            energy.generate(produced);
            joules -= produced * jpfe;
        }
        // Kept so the screen and inspect can show the power between ticks.
        displayedPower = engine.electricalPower();

        pushEnergy();
        setActive(engine.speed() > 1.0);
        setChanged();

        // The counter goes up every tick because it is the left operand of &&. A sync needs at
        // least 10 ticks and a speed change over 0.4 since the last sync, and the counter keeps
        // climbing while the speed holds steady.
        if (++ticksSinceSync >= 10 && Math.abs(engine.speed() - syncedSpeed) > 0.4) {
            ticksSinceSync = 0;
            syncedSpeed = engine.speed();
            syncToClients();
        }
    }

    @Override
    protected void clientTick() {
        // ---- Wheel.
        lastWheelAngle = wheelAngle;
        // Advances by speed times 0.05 each tick and wraps at 2π.
        wheelAngle = (float) ((wheelAngle + engine.speed() * 0.05) % (Math.PI * 2));

        // ---- Sound. Volume and pitch both rise with speed.
        SoundHooks.loop(this, "engine", ModSounds.STEAM_ENGINE,
                e -> Math.min(1.0, e.rpm() / e.ratedRpm()) * 0.7,
                e -> 0.5 + 0.5 * e.rpm() / e.ratedRpm());
    }

    private void pushEnergy() {
        // At most PUSH_RATE FE leave per tick in total, shared in Direction.values() order, so
        // earlier faces are served first.
        long budget = Math.min(energy.stored(), PUSH_RATE);
        for (Direction side : Direction.values()) {
            if (budget <= 0) {
                return;
            }
            EnergyHandler target = Caps.energy(level, worldPosition.relative(side), side.getOpposite());
            if (target != null && target.canInsert()) {
                long moved = target.insert(budget, false);
                if (moved > 0) {
                    // Only the amount the target accepted leaves the buffer.
                    energy.consume(moved);
                    budget -= moved;
                }
            }
        }
    }

    // ---------------------------------------------------------------- inspect

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        // power() is in watts. Times 0.05 gives joules per tick, and dividing by joules per FE
        // gives FE per tick.
        double fe = power() * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        out.text("output", Format.energyRate(fe), fe > 0.05 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        out.text("speed", Format.rpm(rpm()) + " / " + Format.rpm(ratedRpm()));
        out.text("valve", Format.percent(valve()));
        Inspector.tank(out, steam.fluid(0), steam.capacity());
        out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"));
        if (steam.isEmpty()) {
            out.note("engine.no_steam", Inspection.Tone.WARNING);
        }
    }

    // ------------------------------------------------------------- accessors

    public FluidTank steam() {
        return steam;
    }

    public EnergyStorage energy() {
        return energy;
    }

    public double rpm() {
        return engine.rpm();
    }

    public double ratedRpm() {
        // Converts rad/s to rpm by multiplying by 60 and dividing by 2π.
        return engine.ratedSpeed() * 60.0 / (Math.PI * 2);
    }

    public double valve() {
        // Clients read the valve sent in menu data, while the server reads the engine directly.
        return level != null && level.isClientSide ? clientValve : engine.valve();
    }

    public double power() {
        return displayedPower;
    }

    /** Between two ticks, so the wheel turns without stepping. */
    public float wheelAngle(float partialTick) {
        // A negative delta means the angle wrapped past 2π, and adding 2π restores the small
        // forward step. For example, going from 6.2 to 0.1 gives about 0.183 rad.
        float delta = wheelAngle - lastWheelAngle;
        if (delta < 0) {
            delta += (float) (Math.PI * 2);
        }
        return lastWheelAngle + delta * partialTick;
    }

    // ----------------------------------------------------------- CapabilityHost

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
        return energy;
    }

    // -------------------------------------------------------------------- menu

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SteamEngineMenu(containerId, inventory, this);
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // The buffer carries no field names, so this order must match readMenuData.
        buf.writeVarInt(steam.amount());
        buf.writeVarLong(energy.stored());
        buf.writeDouble(engine.speed());
        buf.writeDouble(engine.valve());
        buf.writeDouble(displayedPower);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        // No fluid id is sent. The tank accepts only steam, so the client sets STEAM with the
        // received amount.
        steam.set(ModFluids.STEAM.get(), buf.readVarInt());
        energy.setStored(buf.readVarLong());
        engine.setSpeed(buf.readDouble());
        clientValve = buf.readDouble();
        displayedPower = buf.readDouble();
    }

    // ------------------------------------------------------------------- data

    @Override
    protected void readData(CompoundTag tag, DataContext ctx) {
        // Only the tank, buffer and speed are saved, so steamDebt, joules and the sync counters
        // start at zero after loading.
        steam.load(tag, "Steam");
        energy.load(tag, "Energy");
        engine.setSpeed(tag.getDouble("Speed"));
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext ctx) {
        steam.save(tag, "Steam");
        energy.save(tag, "Energy");
        tag.putDouble("Speed", engine.speed());
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext ctx) {
        // Only speed goes to clients, and clientTick uses it for the wheel and the sound.
        tag.putDouble("Speed", engine.speed());
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext ctx) {
        engine.setSpeed(tag.getDouble("Speed"));
    }
}
