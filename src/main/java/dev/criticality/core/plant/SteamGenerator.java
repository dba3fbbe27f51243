package dev.criticality.core.plant;

import dev.criticality.core.thermo.Water;

/**
 * A reactor's steam generators, lumped into one: the primary coolant gives up its heat across the
 * tube bundle, and feedwater leaves as steam of the generator's grade.
 *
 * <p>A recirculating generator boils its water at the grade's temperature; the primary leaves it
 * a little above that, as a bundle of {@link #DRUM_NTU} transfer units allows. A once-through
 * generator ({@link #setOnceThrough}) heats the feedwater all the way to the grade's steam
 * temperature in counterflow, its feed trimmed to hold the primary's return at the design inlet.
 *
 * <p>The tube metal has a heat capacity: heat warms it to the steam temperature before any steam
 * is made, and heat the water cannot take (no feedwater, no room for steam) heats it further, so a
 * dried-out generator no longer cools the primary. Water coming back flashes that stored heat off.
 */
public final class SteamGenerator {
    /** Heat capacity of the tube metal per watt of rating, J/K per W. */
    private static final double HEAT_CAPACITY_PER_WATT = 0.03;

    /** Standing-loss conductance per watt of rating, W/K per W. */
    private static final double LOSS_PER_WATT = 4.0e-6;

    /** Mean primary-to-boiling-water difference a recirculating generator runs at its rating, K. */
    private static final double DRUM_DIFFERENCE = 12;

    /** Transfer units of a recirculating generator's bundle at full primary flow. */
    private static final double DRUM_NTU = 2;

    private final SteamGrade grade;
    private final double enthalpyRise;
    /** Mean secondary temperature of a once-through generator, feedwater to steam, K. */
    private final double meanSecondary;

    private boolean onceThrough;
    private double designInlet;
    private double hotEnd;

    private double rating;
    private double temperature;
    private double load;
    /** Heat the water can take as steam this tick, J, as {@link #capacity} found it. */
    private double boilLimit;

    public SteamGenerator(SteamGrade grade, double feedwaterTemperature) {
        this.grade = grade;
        this.enthalpyRise = grade.enthalpy() - Water.liquidEnthalpy(feedwaterTemperature);
        this.meanSecondary = 0.5 * (feedwaterTemperature + grade.temperature);
        this.temperature = feedwaterTemperature;
    }

    /**
     * Runs once-through, holding the primary return at {@code designInlet} (K); {@code hotEnd} is
     * how far the design primary outlet stands above the steam temperature (K).
     */
    public void setOnceThrough(double designInlet, double hotEnd) {
        this.onceThrough = true;
        this.designInlet = designInlet;
        this.hotEnd = hotEnd;
    }

    /** The steam temperature the generator delivers, K. */
    public double outletTemperature() {
        return grade.temperature;
    }

    /** Heat that turns a kilogram of feedwater into steam of the grade, J/kg. */
    public double enthalpyRise() {
        return enthalpyRise;
    }

    public void setRating(double watts) {
        rating = Math.max(0, watts);
    }

    public double rating() {
        return rating;
    }

    /** The tube metal and secondary water temperature, K. */
    public double temperature() {
        return temperature;
    }

    public void setTemperature(double kelvin) {
        temperature = kelvin;
    }

    /** Heat carried last tick as a share of the rating. */
    public double load() {
        return load;
    }

    public void setLoad(double share) {
        load = share;
    }

    /** Whether the generator has warmed to its steam temperature. */
    public boolean hot() {
        return temperature >= grade.temperature - 1;
    }

    /** Steam-side pressure, Pa: the vapour pressure of the secondary, up to the grade's. */
    public double secondaryPressure() {
        return Math.min(grade.pressure, Water.saturationPressure(temperature));
    }

    /** Standing losses to the surroundings over {@code dt} seconds. */
    public void cool(double ambient, double dt) {
        double c = heatCapacity();
        // Loss conductance and heat capacity both scale with the rating, so the cooling rate does
        // not depend on it: 4e-6 / 0.03 gives a time constant of 7500 s. The c > 0 guard leaves an
        // unrated generator untouched rather than dividing by zero.
        if (c > 0) temperature -= LOSS_PER_WATT * rating * (temperature - ambient) * dt / c;
    }

    /**
     * The most heat (J) the generators can take from the primary over {@code dt} with the hot
     * leg at {@code hotLeg} (K): what the bundle transfers, and no more than the water there is to
     * boil ({@code waterKg}), the room there is for its steam ({@code roomKg}) and the metal can
     * store on its way up to the hot leg.
     */
    public double capacity(double hotLeg, double waterKg, double roomKg, double dt) {
        // Recomputed on every call and drawn down by accept, so accept must follow capacity within
        // the same tick to boil anything.
        boilLimit = Math.max(0, Math.min(waterKg, roomKg)) * enthalpyRise;
        double transfer;
        if (onceThrough) {
            // Below the steam temperature the sink is the metal, but never above the mean
            // secondary. Metal heated past the steam temperature adds its excess, so a dried-out
            // once-through generator takes less heat.
            double sink = Math.min(temperature, meanSecondary) + Math.max(0, temperature - grade.temperature);
            // The design difference is primary outlet against mean secondary at rating. The 10 K
            // floor stops a small or negative hotEnd giving a huge or negative conductance.
            double design = Math.max(10, grade.temperature + hotEnd - meanSecondary);
            transfer = rating / design * Math.max(0, hotLeg - sink);
        } else {
            // The log-mean difference over a bundle of DRUM_NTU units is this share of the hot end's.
            double lmtd = (1 - Math.exp(-DRUM_NTU)) / DRUM_NTU;
            transfer = rating / DRUM_DIFFERENCE * lmtd * Math.max(0, hotLeg - temperature);
        }
        // The metal can store heat up to the hot leg. Boiling counts only when the hot leg is
        // above the steam temperature, since cooler primary cannot raise steam.
        double store = heatCapacity() * Math.max(0, hotLeg - temperature)
                + (hotLeg > grade.temperature ? boilLimit : 0);
        return Math.min(transfer * dt, store);
    }

    /** The temperature (K) the primary comes back at from a hot leg at {@code hotLeg} (K). */
    public double returnTemperature(double hotLeg) {
        if (onceThrough) {
            // The return is held at the design inlet, lifted by any metal excess over the steam
            // temperature, and never above the hot leg itself.
            return Math.min(hotLeg, designInlet + Math.max(0, temperature - grade.temperature));
        }
        // No heat flows when the hot leg is no warmer than the metal, so the primary comes back
        // unchanged.
        if (hotLeg <= temperature) return hotLeg;
        // e^-2, about 0.135 of the hot-end difference, remains at the cold end.
        return temperature + (hotLeg - temperature) * Math.exp(-DRUM_NTU);
    }

    /** The settled cold-leg temperature at the present load, K, for a plant started hot. */
    public double coldLegTemperature() {
        if (onceThrough) return designInlet;
        // At load L the bundle passes L x rating with a log-mean difference of L x DRUM_DIFFERENCE;
        // over DRUM_NTU units the cold end is then this far above the boiling water.
        double e = Math.exp(-DRUM_NTU);
        // e / (1 - e) is about 0.1565, so at full load the cold leg settles 12 x 2 x 0.1565, about
        // 3.8 K, above the boiling water.
        return grade.temperature + load * DRUM_DIFFERENCE * DRUM_NTU * e / (1 - e);
    }

    /**
     * Takes {@code joules} of primary heat over {@code dt} seconds and returns the kilograms of
     * steam made. Heat first warms the metal to the steam temperature, then boils what water
     * {@link #capacity} found; anything beyond heats the metal.
     */
    public double accept(double joules, double dt) {
        double c = heatCapacity();
        // Load is set before the capacity check, so an unrated generator reports 0. dt must be
        // positive here.
        load = rating > 0 ? joules / (dt * rating) : 0;
        if (c <= 0) return 0;
        // Heat stored above the steam temperature flashes off with the new heat.
        double heat = Math.max(0, joules) + c * Math.max(0, temperature - grade.temperature);
        // Once the excess has been counted as heat, the metal restarts from at most the steam
        // temperature.
        temperature = Math.min(temperature, grade.temperature);
        double warm = Math.min(heat, c * (grade.temperature - temperature));
        temperature += warm / c;
        heat -= warm;
        // Boiling is limited to what capacity allowed, and the allowance is spent, so a second
        // accept in the same tick cannot boil it twice.
        double boiled = Math.min(heat, boilLimit);
        boilLimit -= boiled;
        // Heat the water could not take goes into the metal above the steam temperature.
        temperature += (heat - boiled) / c;
        return boiled / enthalpyRise;
    }

    private double heatCapacity() {
        return HEAT_CAPACITY_PER_WATT * rating;
    }
}
