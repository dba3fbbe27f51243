package dev.criticality.reactor;

import dev.criticality.core.Units;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.core.thermo.Water;
import dev.criticality.util.Format;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * A pool-type reactor's heat sink: a body of water with no loop. The core heats the pool and
 * the pool loses heat to the surroundings through a fixed conductance.
 */
public final class PoolSink implements HeatSink {

    /** Joules to warm one block of water by a kelvin. */
    private static final double BLOCK_CAPACITY = 4.186E06;
    /** Watts per kelvin lost per block of footprint. */
    private static final double LOSS_PER_BLOCK = 40.0;

    /**
     * These defaults stand for a single block until configure sizes them to the lattice.
     */
    private double capacity = BLOCK_CAPACITY;
    private double conductance = LOSS_PER_BLOCK;
    private double temperature = Units.fromCelsius(20);
    private double ambient = Units.fromCelsius(20);
    private boolean settled;

    @Override
    public void configure(ReactorType type, ReactorLattice lattice, ReactorParts parts) {
        int footprint = lattice.geometry().width() * lattice.geometry().depth();
        capacity = footprint * lattice.height() * BLOCK_CAPACITY;
        // Loss scales with twice the footprint, as though both the top and bottom faces exchange
        // heat.
        conductance = LOSS_PER_BLOCK * footprint * 2;
    }

    @Override
    public void prepare(ReactorInputs inputs, double ambientTemperature, ReactorCore core) {
        ambient = ambientTemperature;
        // Only the first prepare sets the pool to ambient; the flag is saved so a reload does not
        // reset a warm pool.
        if (!settled) {
            // The pool starts at ambient temperature.
            temperature = ambientTemperature;
            settled = true;
        }
        // The pool carries no loop: nothing flows in, nothing is pumped.
        inputs.inletTemperature = temperature;
        // An infinite sink capacity means the pool never limits how much heat the core can dump.
        inputs.heatSinkCapacity = Double.POSITIVE_INFINITY;
        inputs.pumpDemand = 0.0;
    }

    @Override
    public void accept(double joules, ReactorCore core) {
        double dt = 0.05;
        // Heat input and the loss over one 0.05 s tick are divided by the total heat capacity to
        // give the temperature change.
        temperature += (joules - conductance * (temperature - ambient) * dt) / capacity;
        // The pool cannot get hotter than boiling at atmospheric pressure.
        temperature = Math.min(temperature, Water.saturationTemperature(101325.0));
    }

    public double temperature() {
        return temperature;
    }

    @Override
    public void readings(List<ReactorReadout.Reading> out) {
        double boiling = Water.saturationTemperature(101325.0);
        ReactorReadout.Level level = temperature > boiling - 10 ? ReactorReadout.Level.ALARM
                : temperature > boiling - 40 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
        out.add(ReactorReadout.Reading.of("pool", Format.celsius(temperature), level,
                "pool.detail", Format.celsius(ambient)));
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putDouble("PoolTemperature", temperature);
        tag.putBoolean("Settled", settled);
    }

    @Override
    public void load(CompoundTag tag) {
        // Temperature is restored only when settled, so an unsettled pool is still set to ambient
        // on the next prepare.
        settled = tag.getBoolean("Settled");
        if (settled) temperature = tag.getDouble("PoolTemperature");
    }
}
