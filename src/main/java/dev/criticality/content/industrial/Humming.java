package dev.criticality.content.industrial;

/**
 * Implemented by block entities whose hum drives the spin of a nearby
 * {@link RadiatorFanBlockEntity} while the structure is formed.
 */
public interface Humming {
    /** Client-side hum level; the fan clamps it to 1 and scales its spin rate by it. */
    double clientHum();

    /**
     * The fan only follows the hum while this returns true; an unformed structure gives a target
     * speed of zero.
     */
    boolean isFormed();
}
