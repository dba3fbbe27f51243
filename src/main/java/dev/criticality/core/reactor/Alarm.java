package dev.criticality.core.reactor;

/**
 * What the core's protection and monitoring can report, in the order the alarm board shows them.
 * Trip causes are alarms as well.
 */
public enum Alarm {
    /**
     * The declaration order is the board's display order. A new alarm goes where it should show.
     */
    FUEL_MELT(Severity.EMERGENCY),
    PRESSURE_BOUNDARY_BREACH(Severity.EMERGENCY),
    GRAPHITE_FIRE(Severity.EMERGENCY),
    CLADDING_DAMAGE(Severity.EMERGENCY),
    HEAT_PIPE_FAILURE(Severity.EMERGENCY),
    HYDROGEN(Severity.ALARM),
    MANUAL_SCRAM(Severity.ALARM),
    HIGH_POWER(Severity.ALARM),
    SHORT_PERIOD(Severity.ALARM),
    LOW_FLOW(Severity.ALARM),
    HIGH_PRESSURE(Severity.ALARM),
    HIGH_FUEL_TEMPERATURE(Severity.ALARM),
    HIGH_COOLANT_TEMPERATURE(Severity.ALARM),
    LOW_DNBR(Severity.ALARM),
    HEAT_PIPE_DRYOUT(Severity.ALARM),
    COOLANT_FROZEN(Severity.ALARM),
    LOW_COOLANT_INVENTORY(Severity.ALARM),
    RELIEF_VALVE_OPEN(Severity.WARNING),
    HEAT_SINK_LIMITED(Severity.WARNING),
    NO_FUEL(Severity.WARNING);

    /** How urgent an alarm is, from least to most. */
    public enum Severity {
        /**
         * Declared least to most urgent, so enum comparison ranks urgency.
         */
        WARNING,
        ALARM,
        EMERGENCY
    }

    private final Severity severity;

    Alarm(Severity severity) {
        this.severity = severity;
    }

    public Severity severity() {
        return severity;
    }
}
