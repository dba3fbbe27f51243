package dev.criticality.config;

import java.util.function.DoubleSupplier;

/**
 * A config number that can be temporarily overridden.
 *
 * <p>Holds nest: each one restores the value it found when it is closed.
 */
public final class DoubleSetting implements DoubleSupplier {

    /** The file's value, read when nothing is held. */
    private final DoubleSupplier file;

    /** The held value, or NaN when no one has taken a hold. */
    private double held = Double.NaN;

    /**
     * The supplier is read on every call while nothing is held, so file edits show through.
     */
    public DoubleSetting(DoubleSupplier file) {
        this.file = file;
    }

    @Override
    public double getAsDouble() {
        // NaN is the "no hold" marker, so holding NaN itself reads the file value.
        return Double.isNaN(held) ? file.getAsDouble() : held;
    }

    /**
     * Override the value until the hold is closed; closing restores the previous value.
     */
    public Hold hold(double value) {
        // Remembers the value in force before this hold so holds close in reverse order.
        double previous = held;
        held = value;
        return () -> held = previous;
    }

    /** A hold to release; its close throws no checked exception. */
    @FunctionalInterface
    public interface Hold extends AutoCloseable {

        /**
         * Narrowed from AutoCloseable so try-with-resources needs no catch.
         */
        @Override
        void close();
    }
}
