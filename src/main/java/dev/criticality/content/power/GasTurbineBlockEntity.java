package dev.criticality.content.power;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.core.power.GasTurbine;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hydrogen gas turbine. The rotor spools up while it is fuelled and there is room to store
 * power, coasts down when fed dry, and only generates once the turbine reports efficiency.
 */
public class GasTurbineBlockEntity extends GeneratorBlockEntity {
    public static final double RATED = 100_000.0;
    public static final int TANK = 16_000;

    private final FluidTank hydrogen = new FluidTank(TANK, ModFluids.HYDROGEN::is, this::setChanged);
    private final TankGroup fluids = new TankGroup().input(hydrogen);
    private final GasTurbine turbine = new GasTurbine();

    private double debt;
    private double use;
    private boolean fuelled;
    private int ticksSinceSync;
    private double syncedSpeed;

    public GasTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.GAS_TURBINE_TYPE.get(), pos, state, 60_000, 512);
    }

    /** Millibuckets per tick drawn at full speed. */
    public static double fullFlow() {
        // Fixed full-speed draw in mB per tick; power, the status check and the 0.15 floor all
        // scale from it.
        return 73.52941176470587;
    }

    @Override
    protected double generate() {
        // Hydrogen is drawn from surroundings before the fuel check, so fuel that arrives this
        // tick can already count.
        HydrogenIntake.draw(level, worldPosition, hydrogen, 400);

        // A rotor keeps its momentum when its feed runs dry; flow is drawn at whatever speed
        // it already has, with a floor so it can spool up at all. Spinning the rotor is
        // converting fuel into kinetic energy, so it waits for buffer space — otherwise it
        // would spin up while throwing every joule away.
        double flow = fullFlow() * Math.max(0.15, turbine.speed());
        // Both conditions are checked before stepping; without buffer room the rotor coasts down
        // instead of spinning up.
        fuelled = hydrogen.amount() - debt >= flow && hasRoomFor(RATED);
        turbine.step(fuelled, 0.05);

        use = 0;
        double power = 0;
        if (fuelled) {
            // Flow is fractional mB; debt collects it and only whole millibuckets leave the tank.
            debt += flow;
            int mb = (int) debt;
            hydrogen.drain(mb, false);
            debt -= mb;
            use = flow;
            // 200 J per mB over a 0.05 s tick, scaled by the turbine's current efficiency, which
            // may be 0 while spooling.
            power = flow * 200.0 / 0.05 * turbine.efficiency();
        }

        // Speed drives the client's sound and particles; sync it only once it has moved
        // enough to matter, and no more often than every ten ticks.
        if (++ticksSinceSync >= 10 && Math.abs(turbine.speed() - syncedSpeed) > 0.02) {
            ticksSinceSync = 0;
            syncedSpeed = turbine.speed();
            syncToClients();
        }
        return power;
    }

    @Override
    protected void clientTick() {
        SoundHooks.loop(this, "turbine", ModSounds.TURBINE,
                t -> t.turbine.speed() * 0.6,
                t -> 0.7 + 0.8 * t.turbine.speed());
        if (turbine.speed() > 0.4 && level.random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.CLOUD,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1.1, worldPosition.getZ() + 0.5,
                    0, 0.06 * turbine.speed(), 0);
        }
    }

    @Override
    protected void describeMore(PowerPanel.Layout out) {
        out.tank("hydrogen", hydrogen);
        out.gauge("speed", turbine.speed(),
                turbine.speed() > 0.95 ? 0xFF6BDB6E : 0xFF4FC8C0,
                Format.percent(turbine.speed()));
        if (fuelled && turbine.efficiency() > 0) {
            out.status("running", Inspection.Tone.GOOD);
        } else if (fuelled) {
            out.status("spooling", Inspection.Tone.NORMAL);
        } else if (hydrogen.amount() < fullFlow()) {
            out.status(turbine.speed() > 0 ? "coasting" : "no_hydrogen",
                    turbine.speed() > 0 ? Inspection.Tone.NORMAL : Inspection.Tone.WARNING);
        } else {
            out.status(turbine.speed() > 0 ? "coasting" : "buffer_full", Inspection.Tone.DIM);
        }
        out.reading("speed", Format.percent(turbine.speed()), Inspection.Tone.NORMAL);
        out.reading("hydrogen_use", Format.flow(use), Inspection.Tone.NORMAL);
    }

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    protected void writeState(FriendlyByteBuf buf) {
        writeTank(buf, hydrogen);
        buf.writeDouble(turbine.speed());
        buf.writeDouble(use);
        buf.writeBoolean(fuelled);
    }

    @Override
    protected void readState(FriendlyByteBuf buf) {
        readTank(buf, hydrogen);
        turbine.setSpeed(buf.readDouble());
        use = buf.readDouble();
        fuelled = buf.readBoolean();
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        hydrogen.load(tag, "Hydrogen");
        // Speed is saved so a reloaded rotor carries on at the speed it had instead of starting
        // again.
        turbine.setSpeed(tag.getDouble("Speed"));
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        hydrogen.save(tag, "Hydrogen");
        tag.putDouble("Speed", turbine.speed());
    }

    /**
     * Speed is also sent through sync, which is the path syncToClients in generate triggers.
     */
    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
        tag.putDouble("Speed", turbine.speed());
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
        turbine.setSpeed(tag.getDouble("Speed"));
    }
}
