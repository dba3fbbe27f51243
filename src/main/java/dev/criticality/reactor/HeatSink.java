package dev.criticality.reactor;

import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * What is attached to the far side of the coolant loop.
 *
 * <p>The core does not know what it is warming. It is given a coolant inlet temperature, and
 * what it returns is carried away by this.
 */
public interface HeatSink {

    /** Sets the sink up for the reactor's type, lattice and parts. Most sinks need nothing. */
    default void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {}

    /** Fill in this tick's inputs, given the state the previous tick left behind. */
    void prepare(
            ReactorInputs inputs, double ambientTemperature, ReactorCore core);

    /** Take this tick's heat out of the loop. */
    void accept(double joules, ReactorCore core);

    /**
     * Bring this sink up to a running operating point for an instant start-up.
     *
     * <p>The default delegates to {@link #prepare(ReactorInputs, double, ReactorCore)}, which
     * seeds from the core's current state.
     */
    default void startAt(
            double power, ReactorInputs inputs, ReactorCore core) {
        // Startup power is ignored by default; the sink seeds from the core as on a normal tick.
        prepare(inputs, inputs.ambientTemperature, core);
    }

    /** Bring every medium to a running operating point. */
    default void prime() {}

    // -- ports and view, so the host neither knows nor switches on the sink --
    // Defaults describe an air-cooled core.

    @Nullable
    default FluidHandler fluidInputs() {
        return null;
    }

    @Nullable
    default FluidHandler fluidOutputs() {
        return null;
    }

    default List<Component> outputChannels() {
        return List.of();
    }

    @Nullable
    default FluidTank outputTank(int channel) {
        return null;
    }

    @Nullable
    default EnergyHandler energy() {
        return null;
    }

    /** Coolant held in the loop. */
    default double loopMass() {
        return 0.0;
    }

    /** Coolant vapourised this tick. */
    default double venting() {
        return 0.0;
    }

    default boolean hasPumps() {
        return false;
    }

    default double hum(ReactorCore core) {
        // By default the sound level simply follows pump speed.
        return core.pumpSpeed();
    }

    /** Coolant-gated readouts to append. Nothing to say is a perfectly good answer. */
    default void readings(List<ReactorReadout.Reading> out) {}

    /** Persist the sink's state. */
    default void save(CompoundTag tag) {}

    default void load(CompoundTag tag) {}

    /** Air cooling: inlet at ambient, unlimited capacity and no pump demand. */
    HeatSink AIR =
            new HeatSink() {
                @Override
                public void prepare(
                        ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
                    // Infinite capacity means air never limits heat removal.
                    inputs.inletTemperature = ambientTemperature;
                    inputs.heatSinkCapacity = Double.POSITIVE_INFINITY;
                    inputs.pumpDemand = 0.0;
                }

                @Override
                public void accept(double joules, ReactorCore core) {}
            };
}
