package dev.criticality.core.reactor;

/** How a core's coolant loop behaves: what sets its pressure and what moves its coolant. */
public enum LoopKind {
    /** Liquid held below boiling by a pressurizer. */
    PRESSURIZED,
    /** Water boiling in the core at the pressure the steam line holds. */
    BOILING,
    /** A sealed gas circuit; its pressure follows its temperature. */
    GAS,
    /** Open air drawn through the core. */
    AIR,
    /** An open pool of water under its own head. */
    POOL,
    /** A liquid under a cover gas near atmospheric pressure. */
    LOW_PRESSURE_LIQUID,
    /** Heat pipes carrying the heat to a condenser, with no flow at all. */
    HEAT_PIPE
}
