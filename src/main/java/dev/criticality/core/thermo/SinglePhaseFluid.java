package dev.criticality.core.thermo;

/**
 * A coolant the core treats as one phase throughout: a gas, or a liquid kept far below its boiling
 * point. Turned into a {@link Coolant} by {@link Coolant#of}.
 */
public enum SinglePhaseFluid {
    /**
     * Arguments: gas, freezing point K, normal boiling point K, molar latent heat J/mol, molar
     * mass kg/mol, heat capacity J/kg K, liquid density kg/m3. Zero latent heat makes Coolant
     * treat a gas as never boiling, with a vapour ratio of 1.
     */
    AIR(true, 60.0, 0.0, 0.0, 0.029, 1005.0, 0.0),
    HELIUM(true, 1.0, 0.0, 0.0, 0.004, 5193.0, 0.0),
    CARBON_DIOXIDE(true, 195.0, 0.0, 0.0, 0.044, 1200.0, 0.0),
    /** Liquid sodium, as the working fluid of heat pipes. */
    SODIUM(false, 370.9, 1156.0, 97_400.0, 0.023, 1270.0, 780.0),
    /** A fluoride fuel salt. */
    FUEL_SALT(false, 732.0, 1703.0, 150_000.0, 0.033, 2390.0, 1940.0);

    /** Whether it is a gas, whose pressure follows its temperature. */
    public final boolean gas;
    /** Freezing point, K. */
    public final double freezingPoint;
    /** Boiling point at one atmosphere, K; 0 for a gas. */
    public final double normalBoilingPoint;
    /** Molar heat of vaporisation, J/mol; 0 for a gas. */
    public final double latentHeat;
    /** Molar mass, kg/mol. */
    public final double molarMass;
    /** Heat capacity, J/kg K. */
    public final double specificHeat;
    /** Density as a liquid, kg/m3; 0 for a gas. */
    public final double liquidDensity;

    SinglePhaseFluid(boolean gas, double freezingPoint, double normalBoilingPoint, double latentHeat, double molarMass,
            double specificHeat, double liquidDensity) {
        this.gas = gas;
        this.freezingPoint = freezingPoint;
        this.normalBoilingPoint = normalBoilingPoint;
        this.latentHeat = latentHeat;
        this.molarMass = molarMass;
        this.specificHeat = specificHeat;
        this.liquidDensity = liquidDensity;
    }
}
