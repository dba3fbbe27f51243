package dev.criticality.core.reactor;

import dev.criticality.core.thermo.Coolant;

/**
 * Everything the core model needs to know about a reactor design: its neutronics, its thermal
 * hydraulics at nominal power, its limits. Temperatures in K, pressures in Pa, times in s, power in
 * W, reactivity in Δk. Built with {@link #builder}.
 */
public final class ReactorDesign {

    /**
     * Returned by toString.
     */
    public final String id;
    public final LoopKind loop;
    public final Coolant coolant;

    /** Prompt-neutron generation time. */
    public final double generationTime;
    /** Source strength, in power per second. */
    public final double neutronSource;
    /** Excess reactivity of a full core of fresh design fuel, hot and without poisons or leakage. */
    public final double fuelReactivity;
    /** Reactivity lost per unit burnup. */
    public final double burnupReactivityLoss;
    /** Reactivity lost by a core whose fuel all faces open space. */
    public final double leakageWorth;
    /** Worth of all rods together. */
    public final double rodWorth;
    /** Rod travel per second when driven, and when scrammed. */
    public final double rodDriveSpeed, rodScramSpeed;
    /** The reactivity graphite followers add over the first part of a rod's travel, and that part. */
    public final double displacerWorth, displacerTravel;
    /** Bit mask of the banks that are rotating drums rather than rods. */
    public final int drumBanks;

    /** Temperature coefficients (Δk/K) and the void coefficient (Δk per unit void). */
    public final double dopplerCoefficient, moderatorCoefficient, coolantCoefficient, voidCoefficient;
    /** Temperatures at which the feedback is zero. */
    public final double fuelReferenceTemperature, moderatorReferenceTemperature, coolantReferenceTemperature;

    /** Worths of full-power equilibrium xenon and samarium, and their burnout parameters. */
    public final double xenonWorth, xenonBurnout, samariumWorth, samariumBurnout;
    /**
     * Reactivity per ppm of boron, in Δk.
     */
    public final double boronWorthPerPpm;

    /** The power shape: migration length in columns, flux at the core edge, and settling time. */
    public final double migrationLength, edgeFlux, shapeTime;

    /**
     * Heat per fuel block at nominal power, in W.
     */
    public final double powerPerFuelBlock;
    /** Fuel time constant and fuel-to-coolant temperature difference at nominal power. */
    public final double fuelTimeConstant, fuelTemperatureRise;
    /** Coolant temperature rise across the core and its transit time, at nominal power and flow. */
    public final double coolantRise, coolantTransitTime;
    /**
     * In K; nominalOutletTemperature adds coolantRise to it.
     */
    public final double nominalInletTemperature;
    /** Core exit steam quality at nominal power, and the steam-to-water velocity ratio. */
    public final double nominalQuality, slip;
    /** Exponent of the heat transfer's dependence on flow. */
    public final double flowSensitivity;
    /** Share of the heat deposited in the moderator, its time constant and its rise over the coolant. */
    public final double moderatorHeatShare, moderatorTimeConstant, moderatorRise;
    /** Temperature the moderator's own cooling holds, or 0 for a moderator cooled by the coolant. */
    public final double moderatorCooling;
    /** Time the coolant takes round the loop outside the core. */
    public final double loopTransitTime;
    /** Flow with the pumps stopped, as a fraction of full flow. */
    public final double naturalCirculation;
    /** Pump spin-up and coast-down times; 0 for a core with no pumps. */
    public final double pumpStartTime, pumpCoastTime;
    /**
     * All three are in Pa.
     */
    public final double nominalPressure, reliefPressure, failurePressure;
    /**
     * Both are in K.
     */
    public final double fuelMeltingPoint, claddingLimit;
    /** Departure from nucleate boiling ratio at nominal power. */
    public final double nominalDnbr;
    /**
     * In seconds.
     */
    public final double claddingFailureTime;
    /** Where the cladding sits between coolant (0) and fuel (1) temperature. */
    public final double claddingPosition;
    /** Share of nominal power passive cooling carries at nominal temperature, and the temperature it rejects to. */
    public final double passiveCoolingShare, passiveSinkTemperature;
    /** Heat-pipe capacity as a multiple of nominal, working and bursting temperatures. */
    public final double heatPipeLimit, heatPipeWorkingTemperature, heatPipeMaxTemperature;
    /** Wigner energy stored per second at full flux, its release in kelvin of graphite, the annealing and ignition temperatures. */
    public final double wignerRate, wignerRelease, annealTemperature, graphiteIgnitionTemperature;
    /** Coated-particle fuel: no metal cladding to oxidise. */
    public final boolean ceramicFuel;
    /** Full-power seconds the fuel lasts. */
    public final double fuelLifetime;
    /** Fission shares of fresh and of spent fuel, by nuclide. */
    private final double[] freshFissionFractions, spentFissionFractions;
    /** Reactivity molten fuel adds as it slumps together. */
    public final double compaction;
    /** Whether a pool's natural circulation grows with the heat it carries. */
    public final boolean poolConvection;
    /** Whether the fuel is dissolved in the circulating coolant. */
    public final boolean circulatingFuel;
    /** Share of the fuel salt in the core. */
    public final double circulatingShare;
    /** Blanket: depth, protactinium decay time, protactinium capture, worths of bred fissile and of protactinium, breeding. */
    public final double blanketDepth, blanketDecayTime, blanketCapture, blanketFissileWorth, blanketProtactiniumWorth,
            blanketBreeding;

    /**
     * Copies every builder field, so the builder stays reusable, and later setter calls do not
     * reach a design already built.
     */
    private ReactorDesign(Builder b) {
        id = b.id;
        loop = b.loop;
        coolant = b.coolant;
        generationTime = b.generationTime;
        neutronSource = b.neutronSource;
        fuelReactivity = b.fuelReactivity;
        burnupReactivityLoss = b.burnupReactivityLoss;
        leakageWorth = b.leakageWorth;
        rodWorth = b.rodWorth;
        rodDriveSpeed = b.rodDriveSpeed;
        rodScramSpeed = b.rodScramSpeed;
        displacerWorth = b.displacerWorth;
        displacerTravel = b.displacerTravel;
        drumBanks = b.drumBanks;
        dopplerCoefficient = b.dopplerCoefficient;
        moderatorCoefficient = b.moderatorCoefficient;
        coolantCoefficient = b.coolantCoefficient;
        voidCoefficient = b.voidCoefficient;
        fuelReferenceTemperature = b.fuelReference;
        moderatorReferenceTemperature = b.moderatorReference;
        coolantReferenceTemperature = b.coolantReference;
        xenonWorth = b.xenonWorth;
        xenonBurnout = b.xenonBurnout;
        samariumWorth = b.samariumWorth;
        samariumBurnout = b.samariumBurnout;
        boronWorthPerPpm = b.boronWorthPerPpm;
        migrationLength = b.migrationLength;
        edgeFlux = b.edgeFlux;
        shapeTime = b.shapeTime;
        powerPerFuelBlock = b.powerPerFuelBlock;
        fuelTimeConstant = b.fuelTimeConstant;
        fuelTemperatureRise = b.fuelTemperatureRise;
        coolantRise = b.coolantRise;
        coolantTransitTime = b.coolantTransitTime;
        nominalInletTemperature = b.nominalInletTemperature;
        nominalQuality = b.nominalQuality;
        slip = b.slip;
        flowSensitivity = b.flowSensitivity;
        moderatorHeatShare = b.moderatorHeatShare;
        moderatorTimeConstant = b.moderatorTimeConstant;
        moderatorRise = b.moderatorRise;
        moderatorCooling = b.moderatorCooling;
        loopTransitTime = b.loopTransitTime;
        naturalCirculation = b.naturalCirculation;
        pumpStartTime = b.pumpStartTime;
        pumpCoastTime = b.pumpCoastTime;
        nominalPressure = b.nominalPressure;
        reliefPressure = b.reliefPressure;
        failurePressure = b.failurePressure;
        fuelMeltingPoint = b.fuelMeltingPoint;
        claddingLimit = b.claddingLimit;
        nominalDnbr = b.nominalDnbr;
        claddingFailureTime = b.claddingFailureTime;
        claddingPosition = b.claddingPosition;
        passiveCoolingShare = b.passiveCoolingShare;
        passiveSinkTemperature = b.passiveSinkTemperature;
        heatPipeLimit = b.heatPipeLimit;
        heatPipeWorkingTemperature = b.heatPipeWorkingTemperature;
        heatPipeMaxTemperature = b.heatPipeMaxTemperature;
        wignerRate = b.wignerRate;
        wignerRelease = b.wignerRelease;
        annealTemperature = b.annealTemperature;
        graphiteIgnitionTemperature = b.graphiteIgnitionTemperature;
        ceramicFuel = b.ceramicFuel;
        fuelLifetime = b.fuelLifetime;
        // The array is copied so that later builder calls, or another build from the same builder,
        // leave this design unchanged.
        freshFissionFractions = b.freshFissionFractions.clone();
        // Spent shares fall back to the fresh ones, so a design that never sets them gets a
        // constant fission share at every burnup. The copy keeps this design from sharing its
        // array with the builder or with another design built from it.
        spentFissionFractions = (b.spentFissionFractions != null ? b.spentFissionFractions : b.freshFissionFractions).clone();
        compaction = b.compaction;
        poolConvection = b.poolConvection;
        circulatingFuel = b.circulatingFuel;
        circulatingShare = b.circulatingShare;
        // The blanket array holds six values in the order of the Builder.blanket parameters. A
        // design whose builder never calls blanket() gets zero for all six.
        blanketDepth = b.blanket[0];
        blanketDecayTime = b.blanket[1];
        blanketCapture = b.blanket[2];
        blanketFissileWorth = b.blanket[3];
        blanketProtactiniumWorth = b.blanket[4];
        blanketBreeding = b.blanket[5];
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** Coolant temperature at the core exit at nominal power. */
    public double nominalOutletTemperature() {
        // With the builder defaults this is 293.15 + 30 = 323.15 K.
        return nominalInletTemperature + coolantRise;
    }

    /** The fission share of a nuclide at a burnup, moving from fresh to spent fuel as it burns. */
    public double fissionFraction(int nuclide, double burnup) {
        // Burnup is clamped to 0..1, so past full burnup the shares stay at the spent values.
        // Example: fresh 1.0, spent 0.6, burnup 0.25 gives 1.0 + 0.25 × (0.6 − 1.0) = 0.9.
        double t = Math.min(1.0, Math.max(0.0, burnup));
        return freshFissionFractions[nuclide] + t * (spentFissionFractions[nuclide] - freshFissionFractions[nuclide]);
    }

    @Override
    public String toString() {
        return id;
    }

    /** Builds a {@link ReactorDesign}; every setter returns the builder. */
    public static final class Builder {
        private final String id;
        private LoopKind loop = LoopKind.PRESSURIZED;
        private Coolant coolant = Coolant.WATER;
        private double generationTime = 1.0e-4, neutronSource = 1.0e-7;
        private double fuelReactivity, burnupReactivityLoss, leakageWorth, rodWorth;
        private double rodDriveSpeed = 0.01, rodScramSpeed = 0.5;
        private double displacerWorth, displacerTravel;
        private int drumBanks;
        private double dopplerCoefficient, moderatorCoefficient, coolantCoefficient, voidCoefficient;
        /**
         * The feedback reference temperatures default to 293.15 K, the same as the default nominal
         * inlet temperature and the ReactorInputs defaults.
         */
        private double fuelReference = 293.15, moderatorReference = 293.15, coolantReference = 293.15;
        /**
         * Only the burnout parameters have defaults here. The xenon and samarium worths stay 0
         * unless xenon() or samarium() sets them.
         */
        private double xenonWorth, xenonBurnout = 3.8, samariumWorth, samariumBurnout = 0.33;
        /**
         * The default boron worth is negative, -1.0e-5 Δk per ppm.
         */
        private double boronWorthPerPpm = -1.0e-5;
        private double migrationLength = 2.0, edgeFlux = 0.7, shapeTime = 2.0;
        private double powerPerFuelBlock = 1.0e5;
        private double fuelTimeConstant = 5.0, fuelTemperatureRise = 300.0;
        private double coolantRise = 30.0, coolantTransitTime = 1.0;
        private double nominalInletTemperature = 293.15;
        private double nominalQuality, slip = 1.0, flowSensitivity;
        private double moderatorHeatShare, moderatorTimeConstant = 1.0, moderatorRise, moderatorCooling;
        /**
         * The pump times default to 0, which the field comment documents as a core with no pumps,
         * until pumps() is called.
         */
        private double loopTransitTime = 5.0, naturalCirculation = 0.05, pumpStartTime, pumpCoastTime;
        /**
         * The default nominal pressure is 101 325 Pa, one standard atmosphere, below the relief
         * pressure of 2.0e5 Pa and the failure pressure of 5.0e5 Pa. pressures() does not check
         * that order.
         */
        private double nominalPressure = 101_325.0, reliefPressure = 2.0e5, failurePressure = 5.0e5;
        private double fuelMeltingPoint = 3120.0, claddingLimit = 1478.0, nominalDnbr = 2.0;
        private double claddingFailureTime = 30.0, claddingPosition = 0.5;
        private double passiveCoolingShare, passiveSinkTemperature = 313.15;
        /**
         * Heat pipes, graphite and the blanket all default to zero values.
         */
        private double heatPipeLimit, heatPipeWorkingTemperature, heatPipeMaxTemperature;
        private double wignerRate, wignerRelease, annealTemperature, graphiteIgnitionTemperature;
        private boolean ceramicFuel;
        /**
         * The default fuel lasts 3600 full-power seconds, one hour.
         */
        private double fuelLifetime = 3600.0;
        /**
         * By default all fission is in U-235 and the fraction never moves with burnup, because no
         * spent shares are set.
         */
        private double[] freshFissionFractions = fractions(1.0, 0.0, 0.0, 0.0, 0.0);
        private double[] spentFissionFractions;
        private double compaction;
        private boolean poolConvection, circulatingFuel;
        private double circulatingShare;
        /**
         * Six slots, indexed 0 to 5 in the order of the blanket() parameters, which the design
         * constructor reads by the same indices.
         */
        private final double[] blanket = new double[6];

        /**
         * The id is stored as given; it is not checked here, and toString returns it as it stands.
         */
        private Builder(String id) {
            this.id = id;
        }

        /** Fission shares in the order U-235, U-233, Pu-239, Pu-241, U-238. */
        public static double[] fractions(double u235, double u233, double pu239, double pu241, double u238) {
            // This order fixes the nuclide indices fissionFraction expects. Reordering the
            // parameters changes the meaning of every stored array.
            return new double[] { u235, u233, pu239, pu241, u238 };
        }

        public Builder loop(LoopKind v) { loop = v; return this; }
        public Builder coolant(Coolant v) { coolant = v; return this; }
        public Builder generationTime(double v) { generationTime = v; return this; }
        public Builder neutronSource(double v) { neutronSource = v; return this; }
        public Builder fuelReactivity(double v) { fuelReactivity = v; return this; }
        public Builder burnupReactivityLoss(double v) { burnupReactivityLoss = v; return this; }
        public Builder leakageWorth(double v) { leakageWorth = v; return this; }
        public Builder rodWorth(double v) { rodWorth = v; return this; }
        public Builder rodDriveSpeed(double v) { rodDriveSpeed = v; return this; }
        public Builder rodScramSpeed(double v) { rodScramSpeed = v; return this; }

        public Builder displacers(double worth, double travel) {
            displacerWorth = worth;
            displacerTravel = travel;
            return this;
        }

        /** Marks banks as rotating drums. */
        public Builder drums(int... banks) {
            // Each bank sets bit (1 << bank) and never clears it, so repeated calls add banks and
            // duplicates do nothing. Java uses only the low five bits of the shift distance, so
            // only banks 0 to 31 get bits of their own.
            for (int bank : banks) drumBanks |= 1 << bank;
            return this;
        }

        public Builder dopplerCoefficient(double v) { dopplerCoefficient = v; return this; }
        public Builder moderatorCoefficient(double v) { moderatorCoefficient = v; return this; }
        public Builder coolantCoefficient(double v) { coolantCoefficient = v; return this; }
        public Builder voidCoefficient(double v) { voidCoefficient = v; return this; }

        public Builder referenceTemperatures(double fuel, double moderator, double coolant) {
            fuelReference = fuel;
            moderatorReference = moderator;
            coolantReference = coolant;
            return this;
        }

        public Builder xenon(double worth, double burnout) {
            xenonWorth = worth;
            xenonBurnout = burnout;
            return this;
        }

        public Builder samarium(double worth, double burnout) {
            samariumWorth = worth;
            samariumBurnout = burnout;
            return this;
        }

        public Builder boronWorthPerPpm(double v) { boronWorthPerPpm = v; return this; }

        public Builder shape(double migration, double edge, double time) {
            migrationLength = migration;
            edgeFlux = edge;
            shapeTime = time;
            return this;
        }

        public Builder powerPerFuelBlock(double v) { powerPerFuelBlock = v; return this; }

        public Builder fuelThermal(double timeConstant, double rise) {
            fuelTimeConstant = timeConstant;
            fuelTemperatureRise = rise;
            return this;
        }

        public Builder coolantFlow(double rise, double transitTime) {
            coolantRise = rise;
            coolantTransitTime = transitTime;
            return this;
        }

        public Builder nominalInletTemperature(double v) { nominalInletTemperature = v; return this; }
        public Builder nominalQuality(double v) { nominalQuality = v; return this; }
        public Builder slip(double v) { slip = v; return this; }
        public Builder flowSensitivity(double v) { flowSensitivity = v; return this; }

        public Builder moderator(double heatShare, double timeConstant, double rise) {
            moderatorHeatShare = heatShare;
            moderatorTimeConstant = timeConstant;
            moderatorRise = rise;
            return this;
        }

        public Builder moderatorCooling(double v) { moderatorCooling = v; return this; }
        public Builder loopTransitTime(double v) { loopTransitTime = v; return this; }
        public Builder naturalCirculation(double v) { naturalCirculation = v; return this; }

        public Builder pumps(double startTime, double coastTime) {
            pumpStartTime = startTime;
            pumpCoastTime = coastTime;
            return this;
        }

        /**
         * All three pressures are in Pa.
         */
        public Builder pressures(double nominal, double relief, double failure) {
            nominalPressure = nominal;
            reliefPressure = relief;
            failurePressure = failure;
            return this;
        }

        /**
         * The melting point and cladding limit are in K. The DNBR is a ratio at nominal power.
         */
        public Builder limits(double fuelMelt, double cladding, double dnbr) {
            fuelMeltingPoint = fuelMelt;
            claddingLimit = cladding;
            nominalDnbr = dnbr;
            return this;
        }

        public Builder claddingFailureTime(double v) { claddingFailureTime = v; return this; }
        public Builder claddingPosition(double v) { claddingPosition = v; return this; }

        /**
         * The share is a fraction of nominal power, and the sink temperature is in K.
         */
        public Builder passiveCooling(double share, double sinkTemperature) {
            passiveCoolingShare = share;
            passiveSinkTemperature = sinkTemperature;
            return this;
        }

        /**
         * The limit is a multiple of nominal power; both temperatures are in K.
         */
        public Builder heatPipes(double limit, double working, double max) {
            heatPipeLimit = limit;
            heatPipeWorkingTemperature = working;
            heatPipeMaxTemperature = max;
            return this;
        }

        public Builder graphite(double wignerRate, double release, double anneal, double ignition) {
            this.wignerRate = wignerRate;
            wignerRelease = release;
            annealTemperature = anneal;
            graphiteIgnitionTemperature = ignition;
            return this;
        }

        /**
         * This flag, like poolConvection(), can only be turned on. A builder has no call that
         * clears it.
         */
        public Builder ceramicFuel() { ceramicFuel = true; return this; }
        public Builder fuelLifetime(double v) { fuelLifetime = v; return this; }
        /**
         * Copied on the way in so that a caller who edits its array afterwards does not change the
         * builder. A null array throws NullPointerException.
         */
        public Builder freshFissionFractions(double[] v) { freshFissionFractions = v.clone(); return this; }
        /**
         * Copied like the fresh shares. Leaving this unset makes the design reuse the fresh shares
         * as the spent ones.
         */
        public Builder spentFissionFractions(double[] v) { spentFissionFractions = v.clone(); return this; }
        public Builder compaction(double v) { compaction = v; return this; }
        public Builder poolConvection() { poolConvection = true; return this; }

        /**
         * The flag and the share are always set together, so a circulating-fuel design always
         * carries the share it was given.
         */
        public Builder circulatingFuel(double share) {
            circulatingFuel = true;
            circulatingShare = share;
            return this;
        }

        public Builder blanket(double depth, double decayTime, double capture, double fissileWorth,
                double protactiniumWorth, double breeding) {
            blanket[0] = depth;
            blanket[1] = decayTime;
            blanket[2] = capture;
            blanket[3] = fissileWorth;
            blanket[4] = protactiniumWorth;
            blanket[5] = breeding;
            return this;
        }

        public ReactorDesign build() {
            return new ReactorDesign(this);
        }
    }
}
