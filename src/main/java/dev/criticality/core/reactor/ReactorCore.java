package dev.criticality.core.reactor;

import dev.criticality.core.MathUtil;
import dev.criticality.core.neutronics.ControlRodBank;
import dev.criticality.core.neutronics.DecayHeat;
import dev.criticality.core.neutronics.FissionPoisons;
import dev.criticality.core.state.State;
import dev.criticality.core.thermo.Coolant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A reactor core, stepped 0.05 s at a time.
 *
 * <p>Neutronics: point kinetics with six delayed-neutron groups and a source, solved exactly over
 * sub-steps short enough for the prompt period and the fuel's own heating, so a prompt burst is
 * followed through its peak inside one tick. Reactivity is the fuel (its fill, quality and
 * burnup), leakage, the rod banks, boron, xenon and samarium per zone, the blanket, fuel compaction,
 * and Doppler, moderator, coolant and void feedback; a circulating fuel loses the precursors that
 * decay outside the core.
 *
 * <p>Space: one zone per fuel column, with a power shape over the zones that follows the core's
 * outline, its rods and its local reactivity, and settles over the design's shape time.
 *
 * <p>Heat: per zone, lumped fuel, coolant (held as an enthalpy in kelvin, above boiling as steam
 * quality) and moderator nodes; the loop outside the core as one node that the sink cools; heat
 * pipes and their condenser for a heat-pipe core. Pressure follows the loop kind. Protection trips
 * the core, and damage runs from cladding through melt to a breached boundary.
 */
public final class ReactorCore {

    /** Something that happened in the last tick. */
    public enum Event {
        REACTOR_TRIP,
        HEAT_PIPE_FAILURE,
        RELIEF_VALVE_LIFT,
        HYDROGEN_RELEASE,
        PRESSURE_BOUNDARY_FAILURE
    }

    /** One tick, s. */
    private static final double TICK = 0.05;
    private static final double ATMOSPHERE = 101_325.0;

    /** Delayed-neutron decay constants, 1/s, and each nuclide's total fraction and group shares. */
    private static final double[] LAMBDA = { 0.0124, 0.0305, 0.111, 0.301, 1.14, 3.01 };
    private static final double[] NUCLIDE_BETA = { 0.0065, 0.0026, 0.0021, 0.0054, 0.0148 };
    private static final double[][] GROUP_SHARE = {
        { 0.033, 0.219, 0.196, 0.395, 0.115, 0.042 },
        { 0.086, 0.299, 0.252, 0.278, 0.051, 0.034 },
        { 0.035, 0.298, 0.211, 0.326, 0.086, 0.044 },
        { 0.010, 0.229, 0.173, 0.390, 0.182, 0.016 },
        { 0.013, 0.137, 0.162, 0.388, 0.225, 0.075 },
    };
    private static final int GROUPS = LAMBDA.length;

    /** Sub-steps are capped so a runaway cannot stall the game. */
    private static final int MAX_SUBSTEPS = 2000;
    /** The highest power the kinetics will follow, as a multiple of nominal. */
    private static final double MAX_POWER = 1.0e6;

    /** Leakage through a face onto open space, a coolant channel, a blanket or a reflector. */
    private static final double LEAK_OPEN = 1.0, LEAK_CHANNEL = 0.1, LEAK_BLANKET = 0.3, LEAK_REFLECTOR = 0.15;
    /** How strongly an inserted rod depresses the flux of the zones round it. */
    private static final double ROD_DEPRESSION = 0.35;

    /** The power trip setpoint at full flow; most of it follows the flow. */
    private static final double OVERPOWER = 1.2;
    private static final double FLOW_BIAS = 0.6;
    /** Startup rate (decades per minute) that trips the core. */
    private static final double SHORT_PERIOD = 5.0;
    /** DNB ratio that trips the core, and the ratio below which the film boils off and above which it rewets. */
    private static final double DNBR_TRIP = 1.3, DNB = 1.0, REWET = 1.2;
    /** Enthalpy margin to saturation (K) that doubles the critical heat flux. */
    private static final double CHF_MARGIN = 100.0;
    /** Heat transfer left to a fuel surface in film boiling, or to an uncovered one. */
    private static final double FILM = 0.1;
    /** The share of a channel a boiling film fills with vapour. */
    private static final double FILM_VOID = 0.4;
    /** A boiling film holds until the surface is this far above saturation. */
    private static final double LEIDENFROST = 150.0;

    /** Pressurizer: the heaters and sprays restore pressure at this rate (Pa/s). */
    private static final double PRESSURIZER_RATE = 1.0e5;
    /** Pressure rise per kelvin of loop heating (Pa/K) and per unit of core void (Pa). */
    private static final double SURGE = 1.0e5, VOID_SURGE = 1.2e7;
    /** A boiling vessel's pressure rise per second with a full power's steam kept in (Pa/s), and its controller's time. */
    private static final double STEAM_BUILD = 1.0e5, PRESSURE_CONTROL = 5.0;
    /** Inventory lost per second through an open relief valve, and through a breach, by coolant. */
    private static final double RELIEF_VENT = 0.005;
    private static final double BREACH_WATER = 0.10, BREACH_GAS = 0.05, BREACH_LIQUID = 0.02;

    /** Conduction between the loop and the core's coolant, as a share of the full-flow stream. */
    private static final double CONDUCTION = 0.02;
    /** Slow nodes (moderator) are started as though the core had been at power this long. */
    private static final double WARM_UP = 300.0;
    /** Fuel heat that melts it once it is at its melting point, in kelvin of its sensible heat. */
    private static final double LATENT = 400.0;
    /** Heat-pipe share of capacity left once dried out, and the load at which a dried pipe rewets. */
    private static final double DRIED = 0.2, RELOAD = 0.8;
    /** Cladding-water reaction: the temperature it starts at (K), and kg of hydrogen per second per zone. */
    private static final double OXIDATION = 1300.0, HYDROGEN_RATE = 0.2;
    /** Graphite burning: the share of a zone's nominal power it releases, and how fast it is consumed (1/s). */
    private static final double FIRE_HEAT = 0.05, FIRE_BURN = 0.002;
    /** Wigner annealing: release rate (1/s) per 100 K above the annealing temperature. */
    private static final double ANNEAL = 0.01;
    /** Boron moves at most this fast, ppm/s. */
    private static final double BORON_RATE = 5.0;

    private final ReactorDesign design;
    private final CoreGeometry geometry;
    private final int zones;
    private final Coolant coolant;

    // static geometry
    private final double[] importance;
    private final double[] weight;
    private final double[] blanketFaces;
    private final double leakage;
    private final double[][] rodCoupling;
    private final double tiltGain;
    private final ControlRodBank[] banks;

    // per zone
    private final double[] fuelBlocks, quality, burnup, damage, melted, film, fuelT, coolantH, moderatorT, shape,
            pipesFailed, driedOut;
    private final double[] voids, claddingT, dnbr, toCoolant, pipeHeat;
    private final FissionPoisons[] poisons;
    private final DecayHeat[] decay;

    // kinetics
    private double power;
    private final double[] precursors = new double[GROUPS];
    private final double[] groupBeta = new double[GROUPS];
    private final double[] groupEffective = new double[GROUPS];
    private double beta = 0.0065, betaEffective = 0.0065, circulationLoss;
    private double peak, startupRate, reactivity, settledReactivity, xenonReactivity, feedback;

    // loop
    private double height;
    /** A circulating fuel's level at the last tick. */
    private double fuelSeen = 1.0;
    private double loopT;
    private double pump, flow;
    private double pressure;
    private double inventory = 1.0;
    private double boron;
    private double heatDelivered, passiveHeat, outlet;
    private boolean frozen, sinkLimited, reliefOpen, breached;

    // protection and damage
    private boolean tripped;
    @Nullable private Alarm tripCause;
    private final EnumSet<Alarm> alarms = EnumSet.noneOf(Alarm.class);
    private final EnumSet<Event> events = EnumSet.noneOf(Event.class);
    private double hydrogen, corium, meltTime, wigner, annealRate, graphiteBurnt;
    private boolean graphiteFire, oxidising;
    private double circulatingBurnup;

    public ReactorCore(ReactorDesign design, CoreGeometry geometry, double initialTemperature) {
        this.design = design;
        this.geometry = geometry;
        this.coolant = design.coolant;
        this.zones = geometry.zoneCount();
        fuelBlocks = new double[zones];
        quality = new double[zones];
        burnup = new double[zones];
        damage = new double[zones];
        melted = new double[zones];
        film = new double[zones];
        fuelT = new double[zones];
        coolantH = new double[zones];
        moderatorT = new double[zones];
        shape = new double[zones];
        pipesFailed = new double[zones];
        driedOut = new double[zones];
        voids = new double[zones];
        claddingT = new double[zones];
        dnbr = new double[zones];
        toCoolant = new double[zones];
        pipeHeat = new double[zones];
        poisons = new FissionPoisons[zones];
        decay = new DecayHeat[zones];
        for (int z = 0; z < zones; z++) {
            poisons[z] = new FissionPoisons();
            decay[z] = new DecayHeat();
            dnbr[z] = Double.POSITIVE_INFINITY;
        }

        // importance of each fuel column and rod: the flux falls towards leaky edges over a migration length
        int[] rods = geometry.rodCells();
        importance = new double[zones];
        double[] rodImportance = new double[rods.length];
        double sum = 0, born = 0;
        for (int z = 0; z < zones; z++) {
            importance[z] = flatness(geometry.zoneX(z), geometry.zoneY(z));
            sum += importance[z] * importance[z];
            born += importance[z];
        }
        weight = new double[zones];
        blanketFaces = new double[zones];
        double leak = 0;
        for (int z = 0; z < zones; z++) {
            // Weights go as the importance squared and sum to 1 over the zones. Every core-wide
            // reactivity sum uses them.
            weight[z] = sum > 0 ? importance[z] * importance[z] / sum : 0;
            int x = geometry.zoneX(z), y = geometry.zoneY(z);
            double faces = 0;
            int blanket = 0;
            for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                CoreGeometry.Cell cell = geometry.cell(x + d[0], y + d[1]);
                faces += leakThrough(cell);
                if (cell == CoreGeometry.Cell.BLANKET) blanket++;
            }
            // the share of the core's neutrons born here, times the share of its faces they leak through
            leak += (born > 0 ? importance[z] / born : 0) * faces / 4.0;
            blanketFaces[z] = blanket / 4.0;
        }
        leakage = leak;

        // rod banks: the total worth shared by importance
        int bankCount = geometry.bankCount();
        double[] bankShare = new double[bankCount];
        double rodSum = 0;
        for (int r = 0; r < rods.length; r++) {
            // Rod cells are indices in row order: x is the index modulo width, y is the index over
            // width.
            rodImportance[r] = flatness(rods[r] % geometry.width(), rods[r] / geometry.width());
            double w = rodImportance[r];
            bankShare[geometry.bank(rods[r])] += w;
            rodSum += w;
        }
        banks = new ControlRodBank[bankCount];
        for (int b = 0; b < bankCount; b++) {
            double share = rodSum > 0 ? bankShare[b] / rodSum : 0.0;
            // Bit b of drumBanks marks bank b.
            banks[b] = new ControlRodBank(design.rodWorth * share, (design.drumBanks & (1 << b)) != 0,
                    design.displacerWorth * share, design.displacerTravel);
        }
        rodCoupling = new double[zones][bankCount];
        for (int z = 0; z < zones; z++) {
            for (int r = 0; r < rods.length; r++) {
                double dx = geometry.zoneX(z) - rods[r] % geometry.width();
                double dy = geometry.zoneY(z) - rods[r] / geometry.width();
                // Each rod couples to a zone by e^(−distance/migration length). Summed per bank,
                // this sets how much the bank's insertion depresses that zone.
                rodCoupling[z][geometry.bank(rods[r])] += Math.exp(-Math.hypot(dx, dy) / design.migrationLength);
            }
        }
        double across = Math.max(geometry.width(), geometry.depth());
        // Tilt sensitivity grows with the core's width in migration lengths squared, and is capped
        // at 10. For example, 10 columns across with a migration length of 2 give 0.5·25 = 12.5,
        // capped to 10.
        tiltGain = Math.min(10.0, 0.5 * Math.pow(across / Math.max(0.5, design.migrationLength), 2));

        // Only a pool starts at its design pressure; every other loop kind starts at atmospheric.
        pressure = design.loop == LoopKind.POOL ? design.nominalPressure : ATMOSPHERE;
        setUniformTemperature(initialTemperature);
        power = 0.0;
        updateBeta();
    }

    /**
     * The flux at a column relative to a deep interior one: the design's edge flux beside a leaky
     * face, rising towards 1 over the migration length.
     */
    private double flatness(int x, int y) {
        double nearest = Double.POSITIVE_INFINITY;
        int w = geometry.width(), d = geometry.depth();
        // The scan runs one cell beyond the geometry on every side, so the ring outside counts as
        // open space. Channels and reflectors leak less than a blanket and are not edges here.
        for (int cy = -1; cy <= d; cy++) {
            for (int cx = -1; cx <= w; cx++) {
                if (leakThrough(geometry.cell(cx, cy)) < LEAK_BLANKET) continue;
                nearest = Math.min(nearest, Math.hypot(cx - x, cy - y));
            }
        }
        double b = design.edgeFlux;
        // A column beside a leaky face (distance 1) gets exactly edgeFlux, and the flux rises
        // towards 1 inward. For example, with edgeFlux 0.5, a migration length of 2 and distance
        // 3, it is 0.5 + 0.5·(1 − e^−1) ≈ 0.82. With no leaky cell found, nearest stays infinite
        // and the result is 1.
        return b + (1.0 - b) * -Math.expm1(-Math.max(0.0, nearest - 1.0) / design.migrationLength);
    }

    private static double leakThrough(@Nullable CoreGeometry.Cell cell) {
        if (cell == null) return LEAK_OPEN;
        return switch (cell) {
            case EMPTY -> LEAK_OPEN;
            case CHANNEL -> LEAK_CHANNEL;
            case BLANKET -> LEAK_BLANKET;
            case REFLECTOR -> LEAK_REFLECTOR;
            default -> 0.0;
        };
    }

    // region derived constants

    /** A zone's nominal power with a full column, W. */
    private double zonePower() {
        return Math.max(1.0, height) * design.powerPerFuelBlock;
    }

    /** Share of a zone's fuel present: its blocks, and for a circulating fuel the loop's fill. */
    private double fill(int z) {
        if (fuelBlocks[z] <= 0) return 0.0;
        // Height is the tallest column ever loaded; it only grows.
        double share = fuelBlocks[z] / Math.max(1.0, height);
        return design.circulatingFuel ? share * inventory : share;
    }

    /** The coolant's enthalpy rise (in kelvin) across the core at nominal power and flow. */
    private double enthalpyRise() {
        double rise = design.coolantRise;
        if (design.loop == LoopKind.BOILING && coolant.isWater()) {
            double p = design.nominalPressure;
            // A boiling water core's rise adds the nominal steam quality's latent heat in kelvin
            // of liquid heat. For example, a quality of 0.1 with L/cp of 300 K adds 30 K.
            rise += design.nominalQuality * coolant.latentHeat(p) / coolant.specificHeat(coolant.boilingPoint(p));
        }
        return Math.max(1.0, rise);
    }

    /** One zone's coolant stream at full flow, W/K. */
    private double stream() {
        return zonePower() / enthalpyRise();
    }

    private double coolantCapacity() {
        return stream() * Math.max(0.05, design.coolantTransitTime);
    }

    private double loopCapacity() {
        return stream() * Math.max(1, zones) * Math.max(0.5, design.loopTransitTime);
    }

    private double moderatorConductance() {
        return design.moderatorHeatShare > 0 && design.moderatorRise > 0
                ? zonePower() * design.moderatorHeatShare / design.moderatorRise : 0.0;
    }

    private boolean hasModerator() {
        return moderatorConductance() > 0;
    }

    private boolean hasPumps() {
        return design.pumpStartTime > 0 && design.loop != LoopKind.AIR && design.loop != LoopKind.POOL
                && design.loop != LoopKind.HEAT_PIPE;
    }

    private boolean heatPipes() {
        return design.loop == LoopKind.HEAT_PIPE;
    }

    /** Whether the sink may also warm the core: open air and open pools. */
    private boolean openLoop() {
        return design.loop == LoopKind.AIR || design.loop == LoopKind.POOL;
    }

    /** The coolant's boiling point at the loop pressure, and its steam properties there, cached by pressure. */
    private double saturationPressure = Double.NaN, saturation, boilingFactor, vapourRatio;

    private double boiling() {
        // The cache uses exact equality, so it recomputes only when pressure has changed. The
        // initial NaN equals nothing, so the first call always computes.
        if (pressure != saturationPressure) {
            saturationPressure = pressure;
            saturation = coolant.boilingPoint(pressure);
            if (coolant.canVoid()) {
                boilingFactor = coolant.specificHeat(saturation) / Math.max(1.0, coolant.latentHeat(pressure));
                vapourRatio = coolant.vapourDensityRatio(pressure);
            }
        }
        return saturation;
    }

    /** The temperature of the coolant itself: capped at boiling for a coolant that boils. */
    private double coolantTemperature(int z) {
        double h = coolantH[z];
        // Enthalpy above boiling is steam quality, not temperature, so the temperature stops at
        // saturation. Heat-pipe cores keep it whole.
        if (coolant.canVoid() && !heatPipes()) return Math.min(h, boiling());
        return h;
    }

    // endregion
    // region tick

    /** Advances the core by one 0.05 s tick. */
    public void tick(ReactorInputs in) {
        double dt = TICK;
        events.clear();
        // The scram comes before the rods are stepped, so the banks start falling in the same
        // tick.
        if (in.scram) trip(Alarm.MANUAL_SCRAM);

        // When a circulating fuel's level has fallen since the last tick, the precursors and the
        // power fall by the same share. For example, a drop from 1.0 to 0.8 keeps 0.8 of each.
        if (design.circulatingFuel && inventory < fuelSeen) {
            // precursors leave with the salt that drains
            double kept = fuelSeen > 0 ? inventory / fuelSeen : 0.0;
            for (int i = 0; i < GROUPS; i++) precursors[i] *= kept;
            power *= kept;
        }
        // This must come after the drain check, so that a drain is counted once.
        fuelSeen = inventory;

        for (ControlRodBank bank : banks) bank.step(dt, design.rodDriveSpeed, design.rodScramSpeed);
        boron = MathUtil.moveTowards(boron, Math.max(0.0, in.boronTarget), BORON_RATE * dt);

        // Flow is settled first because updateBeta needs the flow of this tick for a circulating
        // fuel.
        hydraulics(in, dt);
        updateBeta();
        double rho = staticReactivity(in) + feedback() - circulationLoss;
        double meanPower = kinetics(rho, dt);
        updateShape(dt, false);
        thermal(in, meanPower, dt);
        pressure(dt);
        damage(dt);
        inventories(in, dt);

        // Recomputed after inventories, so the readouts see this tick's poisons, rods and boron
        // rather than those the kinetics used.
        reactivity = staticReactivity(in) - circulationLoss;
        feedback = feedback();
        settledReactivity = reactivity;
        reactivity += feedback;
        startupRate = rate();
        protect(in);
        updateAlarms();
    }

    /** Pumps, natural circulation and freezing. */
    private void hydraulics(ReactorInputs in, double dt) {
        // A frozen loop stops all flow. It is judged only while more than 2% of the inventory
        // remains.
        frozen = !heatPipes() && inventory > 0.02 && averageCoolantTemperature() < coolant.freezingPoint();
        if (hasPumps()) {
            double demand = MathUtil.clamp(in.pumpDemand, 0.0, 1.0);
            // Spin-up uses the start time and coast-down the coast time, which is at least 0.1 s.
            double tau = demand > pump ? design.pumpStartTime : Math.max(design.pumpCoastTime, 0.1);
            pump += (demand - pump) * -Math.expm1(-dt / tau);
        } else {
            pump = 0.0;
        }
        if (heatPipes()) {
            flow = heatPipeCapacity();
            return;
        }
        double natural = design.naturalCirculation;
        if (design.poolConvection && design.coolantRise > 0) {
            // Pool convection scales with the square root of the rise across the core against the
            // design rise, so between 1 and 2 times natural.
            natural *= Math.sqrt(MathUtil.clamp((outlet - loopT) / design.coolantRise, 1.0, 4.0));
        }
        flow = frozen || inventory <= 0.02 ? 0.0 : Math.max(hasPumps() ? pump : 0.0, natural);
    }

    /** The delayed-neutron fractions of the fuel in the core, and what a circulating fuel keeps of them. */
    private void updateBeta() {
        double[] share = new double[5];
        double total = 0;
        for (int z = 0; z < zones; z++) {
            double w = weight[z] * fill(z);
            if (w <= 0) continue;
            for (int n = 0; n < 5; n++) share[n] += w * design.fissionFraction(n, burnup[z]);
            total += w;
        }
        if (total <= 0) {
            for (int n = 0; n < 5; n++) share[n] = design.fissionFraction(n, 0.0);
            total = 1.0;
        }
        beta = 0;
        for (int i = 0; i < GROUPS; i++) {
            double b = 0;
            for (int n = 0; n < 5; n++) b += share[n] / total * NUCLIDE_BETA[n] * GROUP_SHARE[n][i];
            groupBeta[i] = b;
            beta += b;
        }
        // a circulating fuel carries its precursors round the loop; those that decay outside are lost
        betaEffective = 0;
        double cycle = design.coolantTransitTime + design.loopTransitTime;
        for (int i = 0; i < GROUPS; i++) {
            double kept = 1.0;
            // Fixed fuel, stopped flow or a zero cycle keeps every group whole.
            if (design.circulatingFuel && flow > 1e-6 && cycle > 0) {
                double inCore = design.circulatingShare * cycle / flow;
                double outside = (1.0 - design.circulatingShare) * cycle / flow;
                // The rate at which precursors are carried out of the core and decay before
                // returning. For example, with λ = 0.0124 1/s, a 10 s cycle, half of it in the
                // core and full flow, the time in the core and the time outside are both 5 s. Then
                // leaving = (1 − e^−0.062)/5 ≈ 0.0120, and kept = 0.0124/0.0244 ≈ 0.51. A fast
                // group with λ = 3.01 keeps about 0.94.
                double leaving = -Math.expm1(-LAMBDA[i] * outside) / inCore;
                kept = LAMBDA[i] / (LAMBDA[i] + leaving);
            }
            groupEffective[i] = groupBeta[i] * kept;
            betaEffective += groupEffective[i];
        }
        // The reactivity the core loses to precursors decaying outside. It is subtracted from the
        // net reactivity, not from beta, so the kinetics and the readouts see the same loss.
        circulationLoss = beta - betaEffective;
    }

    /** Reactivity that does not depend on the core's temperatures. */
    private double staticReactivity(ReactorInputs in) {
        double rho = 0, xenon = 0, samarium = 0;
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            rho += weight[z] * f * (design.fuelReactivity * quality[z] - design.burnupReactivityLoss * burnup[z]);
            xenon += weight[z] * poisons[z].xenon();
            samarium += weight[z] * poisons[z].samarium();
        }
        xenonReactivity = -design.xenonWorth * xenon;
        rho += xenonReactivity - design.samariumWorth * samarium;
        rho -= design.leakageWorth * leakage;
        for (ControlRodBank bank : banks) rho += bank.reactivity();
        rho += design.boronWorthPerPpm * boron;
        rho += in.blanketReactivity;
        rho += design.compaction * meltedFraction();
        return rho;
    }

    /** Temperature and void feedback. */
    private double feedback() {
        double rho = 0;
        for (int z = 0; z < zones; z++) {
            double w = weight[z];
            if (fuelBlocks[z] > 0) rho += w * doppler(fuelT[z]);
            rho += w * design.moderatorCoefficient * (moderatorT[z] - design.moderatorReferenceTemperature);
            rho += w * design.coolantCoefficient * (coolantTemperature(z) - design.coolantReferenceTemperature);
            rho += w * design.voidCoefficient * voids[z];
        }
        return rho;
    }

    /**
     * Doppler reactivity of fuel at a temperature. The design's coefficient holds up to its
     * reference temperature; above it resonance broadening goes as the square root of the
     * temperature, so the coefficient weakens in hotter fuel.
     */
    private double doppler(double temperature) {
        double reference = design.fuelReferenceTemperature;
        if (temperature <= reference) return design.dopplerCoefficient * (temperature - reference);
        // Above the reference, the coefficient falls as √(reference/T), integrated from the
        // reference. This meets the linear part at the reference. For example, a coefficient of
        // −3e-5 with a reference of 900 K gives −0.054 at 3600 K, where the linear law would give
        // −0.081.
        return 2.0 * design.dopplerCoefficient * reference * (Math.sqrt(temperature / reference) - 1.0);
    }

    /** The Doppler coefficient at a temperature. */
    private double dopplerSlope(double temperature) {
        double reference = design.fuelReferenceTemperature;
        return temperature <= reference ? design.dopplerCoefficient
                : design.dopplerCoefficient * Math.sqrt(reference / temperature);
    }

    /** How fast the fuel heats per unit power, weighted by importance, K/s. */
    private double burstHeating() {
        if (design.fuelTimeConstant <= 0) return 0.0;
        double sum = 0;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0 || melted[z] >= 1.0) continue;
            sum += weight[z] * shape[z] * (1.0 - design.moderatorHeatShare);
        }
        // Kelvin per second per unit power: fuel at full power rises fuelTemperatureRise over one
        // fuel time constant.
        return sum * design.fuelTemperatureRise / design.fuelTimeConstant;
    }

    /** How fast the fuel sheds heat to the coolant, weighted as {@link #burstHeating}, K/s. */
    private double fuelCooling() {
        if (design.fuelTimeConstant <= 0) return 0.0;
        double q0 = zonePower();
        double sum = 0;
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            if (fuelBlocks[z] <= 0 || melted[z] >= 1.0 || f <= 0) continue;
            // Each zone's present heat to the coolant, as a share of its full fuel power.
            sum += weight[z] * toCoolant[z] / (q0 * f);
        }
        return sum * design.fuelTemperatureRise / design.fuelTimeConstant;
    }

    /** The importance-weighted fuel temperature, K. */
    private double weightedFuelTemperature() {
        double sum = 0, total = 0;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) continue;
            sum += weight[z] * fuelT[z];
            total += weight[z];
        }
        return total > 0 ? sum / total : design.fuelReferenceTemperature;
    }

    /**
     * Point kinetics over one tick: exact exponential solutions over sub-steps, with the fuel's
     * Doppler feedback followed inside the tick. Returns the mean power over the tick.
     */
    private double kinetics(double rho0, double dt) {
        double lifetime = Math.max(1.0e-8, design.generationTime);
        double heating = burstHeating();
        double cooling = fuelCooling();
        double fuel = weightedFuelTemperature();
        double base = doppler(fuel);
        double n = power, t = 0, energy = 0;
        int steps = 0;
        // The tolerance stops rounding in t from leaving a vanishing last sub-step.
        while (t < dt * (1.0 - 1e-9)) {
            // The fuel temperature inside the tick: the energy released so far (power times
            // seconds) heats it, and the time passed cools it. The 1 K floor keeps the square root
            // in doppler real.
            double hotter = Math.max(1.0, fuel + heating * energy - cooling * t);
            // rho0 already holds the Doppler at the tick's starting fuel temperature, so only the
            // change since then is added.
            double rho = rho0 + doppler(hotter) - base;
            // How fast Doppler reactivity changes per unit power, 1/s. It is used only to size the
            // sub-step.
            double doppler = dopplerSlope(hotter) * heating;
            double a = (rho - betaEffective) / lifetime;
            double delayed = 0;
            for (int i = 0; i < GROUPS; i++) delayed += groupEffective[i] * precursors[i];
            double b = delayed / lifetime + design.neutronSource;
            double h = dt - t;
            // Once MAX_SUBSTEPS is reached neither cap below applies, and the rest of the tick is
            // taken in one step.
            if (++steps < MAX_SUBSTEPS) {
                // On a positive period, power grows by at most e^0.5 ≈ 1.65 in one sub-step.
                if (a > 0) h = Math.min(h, 0.5 / a);
                // Keeps the Doppler change in one sub-step under a tenth of beta, so a prompt
                // burst turns over inside the tick instead of overshooting. For example, at 100
                // times nominal the sub-step shrinks a hundredfold against nominal. The floor is
                // 1e-7 s.
                if (doppler != 0 && n > 0) h = Math.min(h, Math.max(1.0e-7, 0.1 * beta / (Math.abs(doppler) * n)));
            }
            double end, mean;
            double ah = a * h;
            // Near a = 0 the exponential form would divide by almost zero, so a first-order step
            // is taken instead.
            if (Math.abs(ah) < 1e-9) {
                end = n + (a * n + b) * h;
                mean = 0.5 * (n + end);
            } else {
                double c = n + b / a;
                // The exponent is capped at 50 so expm1 cannot overflow; the clamp to MAX_POWER
                // below then bounds the result.
                double grow = Math.expm1(Math.min(ah, 50.0));
                end = c * (grow + 1.0) - b / a;
                // The mean over the sub-step is the integral of the exponential divided by h. The
                // precursors and the tick's energy are fed this mean, not the end value.
                mean = c * grow / ah - b / a;
            }
            end = MathUtil.clamp(end, 0.0, MAX_POWER);
            mean = MathUtil.clamp(mean, 0.0, MAX_POWER);
            for (int i = 0; i < GROUPS; i++) {
                // Each group relaxes towards the sub-step's mean power at its own decay constant.
                // This is exact while the power is taken as constant at that mean.
                precursors[i] = mean + (precursors[i] - mean) * Math.exp(-LAMBDA[i] * h);
            }
            energy += mean * h;
            n = end;
            t += h;
            peak = Math.max(peak, n);
        }
        power = n;
        return energy / dt;
    }

    /** Decades per minute, from how the delayed-neutron source is changing. */
    private double rate() {
        double source = 0, change = 0;
        for (int i = 0; i < GROUPS; i++) {
            source += groupEffective[i] * precursors[i];
            // The precursors obey dC/dt = λ(P − C) in power units. This is the rate of change of
            // the delayed source they feed.
            change += groupEffective[i] * LAMBDA[i] * (power - precursors[i]);
        }
        // Converts a rate in 1/s to decades per minute by 60/ln 10. For example, a 60 s period
        // gives about 0.43.
        return source > 1e-30 ? 60.0 / Math.log(10.0) * change / source : 0.0;
    }

    /** The power shape: importance, rods and local reactivity, relaxing over the shape time. */
    private void updateShape(double dt, boolean settle) {
        double[] target = new double[zones];
        double meanK = 0, loaded = 0;
        double[] k = new double[zones];
        for (int z = 0; z < zones; z++) {
            if (fill(z) <= 0) continue;
            k[z] = design.fuelReactivity * quality[z] - design.burnupReactivityLoss * burnup[z]
                    - design.xenonWorth * poisons[z].xenon() - design.samariumWorth * poisons[z].samarium();
            meanK += k[z];
            loaded++;
        }
        // With no loaded zone the shape is zeroed; the mean below would divide by zero.
        if (loaded == 0) {
            java.util.Arrays.fill(shape, 0.0);
            return;
        }
        meanK /= loaded;
        double sum = 0;
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            if (f <= 0) continue;
            double rods = 0;
            for (int b = 0; b < banks.length; b++) rods += banks[b].insertion() * rodCoupling[z][b];
            // A zone's target power: its importance and fill, tilted up or down by its local
            // reactivity against the mean of the loaded zones, and pushed down by nearby inserted
            // rods.
            target[z] = importance[z] * f * Math.exp(tiltGain * (k[z] - meanK) - ROD_DEPRESSION * rods);
            sum += target[z];
        }
        // The Math.max keeps relaxation to at most 1 − e^−1 per tick. settle jumps straight to the
        // target.
        double relax = settle ? 1.0 : -Math.expm1(-dt / Math.max(dt, design.shapeTime));
        double total = 0;
        for (int z = 0; z < zones; z++) {
            double want = sum > 0 ? target[z] * loaded / sum : 0.0;
            shape[z] = fill(z) > 0 ? shape[z] + (want - shape[z]) * relax : 0.0;
            total += shape[z];
        }
        // Renormalized so the shape averages 1 over the loaded zones, whatever the relaxation did
        // to the sum.
        if (total > 0) for (int z = 0; z < zones; z++) shape[z] *= loaded / total;
    }

    /** Fuel, coolant, moderator, heat pipes and the loop over one tick at a mean power. */
    private void thermal(ReactorInputs in, double meanPower, double dt) {
        double q0 = zonePower();
        double stream = stream();
        double cc = coolantCapacity();
        double gm = moderatorConductance();
        double share = design.moderatorHeatShare;
        double prompt = 1.0 - DecayHeat.equilibriumShare();
        double condense = heatPipes() ? q0 / Math.max(1.0, design.coolantRise) : 0.0;
        double conduction = CONDUCTION * stream;
        double passive = passiveRate();
        passiveHeat = 0;
        double extraModerator = wignerAndFire(dt);

        double carried = 0, piped = 0;
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            // Prompt heat follows fission power and the shape. Decay heat is the zone's own. At
            // equilibrium the shares sum to the full zone power.
            double heat = q0 * f * (prompt * meanPower * shape[z] + decay[z].heat());
            double tc = coolantTemperature(z);

            // fuel
            double toCool = 0;
            if (fuelBlocks[z] > 0 && f > 0) {
                // Chosen so that a full column at nominal power sits fuelTemperatureRise above its
                // coolant when the surface is unimpaired.
                double gf0 = q0 * f * (1.0 - share) / Math.max(1.0, design.fuelTemperatureRise);
                double surface = surface(z);
                double fc = design.claddingPosition;
                // Fuel conductance as two resistances in series. A share fc sits at the surface
                // and is divided by the surface factor. For example, fc = 0.3 and surface = 0.1
                // give g = gf0/3.7.
                double g = gf0 / ((1.0 - fc) + fc / surface);
                double cf = gf0 * Math.max(0.05, design.fuelTimeConstant);
                double before = fuelT[z];
                // The fuel node is integrated exactly towards its equilibrium, with time constant
                // cf/g. The heat it passes on is what it made less what it stored, so the energy
                // balances over the tick.
                double eq = tc + heat * (1.0 - share) / g;
                fuelT[z] = eq + (fuelT[z] - eq) * Math.exp(-g * dt / cf);
                toCool = heat * (1.0 - share) - cf * (fuelT[z] - before) / dt;
                melt(z, cf);
                // The cladding sits at the share of the fuel-to-coolant drop lying across the
                // surface. For the example above that is 3/3.7 ≈ 0.81.
                double position = fc / surface / ((1.0 - fc) + fc / surface);
                claddingT[z] = tc + position * (fuelT[z] - tc);
            } else {
                fuelT[z] = tc;
                claddingT[z] = tc;
            }
            toCoolant[z] = toCool;

            // moderator
            double toCoolFromModerator = 0;
            double passiveZone = passive > 0 ? passive * (structureTemperature(z) - design.passiveSinkTemperature) : 0;
            passiveZone = Math.max(0.0, passiveZone);
            passiveHeat += passiveZone;
            if (gm > 0) {
                double source = heat * share + extraModerator - passiveZone;
                double cm = gm * Math.max(0.05, design.moderatorTimeConstant);
                double reference = design.moderatorCooling > 0 ? design.moderatorCooling : tc;
                double before = moderatorT[z];
                double eq = reference + source / gm;
                moderatorT[z] = eq + (moderatorT[z] - eq) * Math.exp(-gm * dt / cm);
                if (design.moderatorCooling <= 0) toCoolFromModerator = source - cm * (moderatorT[z] - before) / dt;
                // Passive heat has already been taken from the moderator, so it is zeroed here and
                // the coolant does not lose it a second time.
                passiveZone = 0;
            } else {
                toCool += heat * share + extraModerator;
            }

            // coolant or heat pipe
            double sources = toCool + toCoolFromModerator - passiveZone + conduction * (loopT - tc);
            double before = coolantH[z];
            if (heatPipes()) {
                double capacity = pipeCapacity(z);
                // The pipes move heat in proportion to the pipe-to-condenser difference, up to
                // their working capacity.
                double moved = Math.min(capacity, Math.max(0.0, condense * (coolantH[z] - loopT)));
                pipeHeat[z] = moved;
                coolantH[z] += (sources - moved) * dt / cc;
                piped += moved;
                // The load compares the fuel's heat with thawed capacity. It dries a zone above 1,
                // and rewets it only below RELOAD, so the state does not flicker at the limit.
                double load = capacity > 0 ? toCool / (design.heatPipeLimit * q0 * thaw(coolantH[z])) : 0;
                if (design.heatPipeLimit > 0 && thaw(coolantH[z]) > 0.05) {
                    if (load > 1.0) driedOut[z] = 1.0;
                    else if (load < RELOAD) driedOut[z] = 0.0;
                }
                // The failure latches. Only loadFuel clears it.
                if (pipesFailed[z] < 0.5 && design.heatPipeMaxTemperature > 0
                        && coolantH[z] > design.heatPipeMaxTemperature) {
                    pipesFailed[z] = 1.0;
                    events.add(Event.HEAT_PIPE_FAILURE);
                }
            } else {
                // coolantH is the channel's mean enthalpy, half-way between inlet and exit, so the
                // stream carries 2·stream·flow·(H − inlet). voidFraction and steadyTemperatures
                // rely on the same midpoint rule.
                double k = 2.0 * stream * flow;
                if (k > 1e-9) {
                    // Exponential relaxation towards the node's equilibrium, stable for any tick
                    // length. The heat carried out is then found from the energy balance, not from
                    // the equilibrium.
                    double eq = loopT + sources / k;
                    coolantH[z] = eq + (coolantH[z] - eq) * Math.exp(-k * dt / cc);
                } else {
                    coolantH[z] += sources * dt / cc;
                }
                double out = sources - cc * (coolantH[z] - before) / dt;
                carried += out;
            }
        }

        // the loop outside the core, and the sink
        double cl = loopCapacity();
        double full = stream * Math.max(1, zones);
        double wanted;
        double into;
        if (heatPipes()) {
            into = piped;
            wanted = full * (loopT - in.inletTemperature) * dt;
            outlet = averageCoolantTemperatureInCore();
        } else {
            into = carried;
            double hot = flow > 1e-9 ? loopT + carried / (full * flow) : averageCoolantTemperatureInCore();
            outlet = hot;
            wanted = full * flow * (hot - in.inletTemperature) * dt;
        }
        // An open loop may take a negative draw, so a warmer sink or pool heats the core. A closed
        // loop's sink only cools.
        if (!openLoop()) wanted = Math.max(0.0, wanted);
        double capacity = Math.max(0.0, in.heatSinkCapacity);
        double taken = Math.min(wanted, capacity);
        // The 1% of nominal heat per tick is a tolerance, so rounding does not raise the alarm.
        sinkLimited = wanted > capacity + 0.01 * nominalHeat() * dt && wanted > 0;
        heatDelivered = taken;
        double conducted = 0;
        for (int z = 0; z < zones; z++) conducted += conduction * (loopT - coolantTemperature(z));
        // Energy balance of the loop node: heat in from the core, the sink's draw, outside
        // heating, and the conduction handed to the zones.
        loopT += (into * dt - taken + (in.coolantHeating - conducted) * dt) / cl;
        // a boiling vessel keeps the steam the sink does not take
        unremoved = design.loop == LoopKind.BOILING ? Math.max(0.0, wanted - taken) : 0.0;

        // voids, boiling and the critical heat flux
        for (int z = 0; z < zones; z++) voids[z] = voidFraction(z);
        if (coolant.isWater()) criticalHeatFlux(q0);
    }

    /** Steam the vessel could not pass on this tick, J. */
    private double unremoved;

    /** Heat transfer left at the fuel surface: flow, film boiling and uncovering. */
    private double surface(int z) {
        // Flow to the power of flowSensitivity, floored at 1% flow.
        double s = design.flowSensitivity > 0 ? Math.pow(Math.max(flow, 0.01), design.flowSensitivity) : 1.0;
        if (film[z] > 0.5) s *= FILM;
        if (!coolant.isGas() && !design.circulatingFuel && !heatPipes()) {
            // An uncovered surface falls linearly to FILM as inventory goes below 30%.
            s *= FILM + (1.0 - FILM) * MathUtil.clamp(inventory / 0.3, 0.0, 1.0);
        }
        // The floor keeps the fuel conductance finite.
        return Math.max(s, 1e-3);
    }

    /** Melts fuel that is above its melting point, holding it there while it melts. */
    private void melt(int z, double capacity) {
        if (fuelT[z] <= design.fuelMeltingPoint || melted[z] >= 1.0) return;
        double excess = fuelT[z] - design.fuelMeltingPoint;
        // Excess heat above the melting point melts fuel at LATENT kelvin per whole zone, and the
        // fuel is held at the melting point. For example, 100 K of excess melts a quarter.
        double gained = Math.min(1.0 - melted[z], excess / LATENT);
        melted[z] += gained;
        fuelT[z] -= gained * LATENT;
        corium += gained * fuelBlocks[z];
    }

    /** Passive cooling per zone per kelvin above the sink, W/K. */
    private double passiveRate() {
        if (design.passiveCoolingShare <= 0 || zones == 0) return 0.0;
        double nominal = hasModerator() ? design.moderatorReferenceTemperature
                : design.nominalInletTemperature + design.coolantRise / 2.0;
        double span = Math.max(10.0, nominal - design.passiveSinkTemperature);
        // Set so the passive share of a zone's power is drawn at the structure's nominal
        // temperature. The span is at least 10 K, so a sink near nominal does not magnify it.
        return design.passiveCoolingShare * zonePower() / span;
    }

    /** What passive cooling draws on: the moderator, or the coolant. */
    private double structureTemperature(int z) {
        return hasModerator() ? moderatorT[z] : coolantTemperature(z);
    }

    /** Wigner energy and graphite burning; returns the heat each zone's moderator gains, W. */
    private double wignerAndFire(double dt) {
        if (!hasModerator()) return 0.0;
        double hottest = maxModeratorTemperature();
        double mean = 0;
        for (int z = 0; z < zones; z++) mean += moderatorT[z];
        mean /= Math.max(1, zones);
        double gain = 0;
        annealRate = 0;
        if (design.wignerRate > 0) {
            if (mean < design.annealTemperature) {
                // Wigner energy is stored only while the mean moderator is below the annealing
                // temperature, and saturates towards 1.
                wigner += design.wignerRate * Math.max(0.0, power) * (1.0 - wigner) * dt;
            }
            if (hottest > design.annealTemperature && wigner > 0) {
                // For example, with half the capacity stored and the hottest moderator 100 K above
                // annealing, 0.5% is released per second.
                annealRate = wigner * ANNEAL * (hottest - design.annealTemperature) / 100.0;
                double released = Math.min(wigner, annealRate * dt);
                wigner -= released;
                double capacity = moderatorConductance() * Math.max(0.05, design.moderatorTimeConstant);
                // wignerRelease is in kelvin of the moderator's heat capacity, so the share
                // released this tick becomes watts. The same gain goes to every zone.
                gain += released * design.wignerRelease * capacity / dt;
            }
        }
        boolean air = design.loop == LoopKind.AIR || breached;
        if (design.graphiteIgnitionTemperature > 0 && air && graphiteBurnt < 1.0) {
            // The fire lights above ignition and goes out only 100 K below it.
            if (hottest > design.graphiteIgnitionTemperature) graphiteFire = true;
            else if (hottest < design.graphiteIgnitionTemperature - 100.0) graphiteFire = false;
        } else {
            graphiteFire = false;
        }
        if (graphiteFire) {
            graphiteBurnt = Math.min(1.0, graphiteBurnt + FIRE_BURN * dt);
            gain += FIRE_HEAT * zonePower();
        }
        return gain;
    }

    /**
     * Void in a zone: boiling coolant as steam quality and slip, averaged up the channel from the
     * inlet to the exit enthalpy, and coolant that is simply gone.
     */
    private double voidFraction(int z) {
        if (!coolant.canVoid() || heatPipes()) return 0.0;
        double boiling = 0;
        double tb = boiling();
        // With flow, the channel's inlet is the loop's temperature; without flow the channel is
        // treated as uniform.
        double inlet = flow > 1e-9 ? Math.min(loopT, coolantH[z]) : coolantH[z];
        // Uses the midpoint rule: exit is as far above the mean as the inlet is below it.
        double exit = 2.0 * coolantH[z] - inlet;
        if (exit > tb) {
            double factor = boilingFactor;
            double ratio = vapourRatio * Math.max(1.0, design.slip);
            // Four midpoint samples up the channel. For example, with inlet 500 K, exit 600 K and
            // boiling at 560 K, only the samples at 562.5 K and 587.5 K boil.
            for (int i = 0; i < 4; i++) {
                double h = inlet + (exit - inlet) * (i + 0.5) / 4.0;
                if (h <= tb) continue;
                // Enthalpy above saturation, in kelvin, times cp/L gives the steam quality.
                double x = Math.min(1.0, (h - tb) * factor);
                // Void from quality with slip: x/(x + (1 − x)·ρv/ρl·slip).
                boiling += 0.25 * x / (x + (1.0 - x) * ratio);
            }
        }
        if (film[z] > 0.5) boiling = Math.max(boiling, FILM_VOID);
        if (design.circulatingFuel) return boiling;
        double present = MathUtil.clamp(inventory, 0.0, 1.0);
        // Missing inventory counts as void; what is left boils as computed.
        return (1.0 - present) + present * boiling;
    }

    /** DNB ratio per zone, and film boiling where it falls through. */
    private void criticalHeatFlux(double q0) {
        double tsat = boiling();
        double nominalSat = coolant.boilingPoint(design.nominalPressure);
        double nominalMargin = nominalSat - (design.nominalInletTemperature + enthalpyRise() / 2.0);
        double flowTerm = Math.sqrt(Math.max(flow, 0.05));
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) {
                dnbr[z] = Double.POSITIVE_INFINITY;
                film[z] = 0;
                continue;
            }
            double margin = tsat - coolantH[z];
            // Normalized so that the nominal subcooling at full flow gives 1. Each CHF_MARGIN of
            // extra subcooling adds the same amount, and flow enters as a square root, floored at
            // 0.05 of full flow.
            double chf = Math.max(0.05, (1.0 + margin / CHF_MARGIN) / (1.0 + nominalMargin / CHF_MARGIN)) * flowTerm;
            // The fuel's heat flux as a share of its nominal, so nominal flux at nominal
            // conditions gives nominalDnbr.
            double flux = toCoolant[z] / (q0 * fill(z) * (1.0 - design.moderatorHeatShare));
            dnbr[z] = flux > 1e-6 ? design.nominalDnbr * chf / flux : Double.POSITIVE_INFINITY;
            // The film forms below 1 but clears only above REWET while the cladding is within
            // LEIDENFROST of saturation, so a dried surface stays dry until it cools.
            if (dnbr[z] < DNB) film[z] = 1.0;
            else if (dnbr[z] > REWET && claddingT[z] < tsat + LEIDENFROST) film[z] = 0.0;
        }
    }

    /** The loop's pressure, its relief valve and its boundary. */
    private void pressure(double dt) {
        double nominal = design.nominalPressure;
        switch (design.loop) {
            case PRESSURIZED -> {
                if (breached) break;
                // Once the inventory falls below 0.9, the pressurizer can only hold saturation,
                // not the design pressure.
                double target = inventory > 0.9 ? nominal : coolant.vapourPressure(averageCoolantTemperatureInCore());
                pressure = MathUtil.moveTowards(pressure, target, PRESSURIZER_RATE * dt);
                // The surge terms add the change since the last tick, against surgeTemperature and
                // surgeVoid, which are refreshed below every tick. For example, 0.5 K of loop
                // heating adds 50 kPa, and 0.01 of mean void adds 120 kPa.
                pressure += SURGE * (averageCoolantTemperature() - surgeTemperature) + VOID_SURGE * (meanVoid() - surgeVoid);
                // Floor: the loop cannot stand below the vapour pressure of its own coolant.
                pressure = Math.max(pressure, coolant.vapourPressure(averageCoolantTemperatureInCore()));
            }
            case BOILING -> {
                if (breached) break;
                if (unremoved > 0) {
                    // Steam kept in for a second at full power raises the pressure by STEAM_BUILD.
                    // For example, half of nominal heat unremoved over one 0.05 s tick adds 2.5
                    // kPa.
                    pressure += unremoved / (nominalHeat() / STEAM_BUILD);
                } else {
                    // the vessel stands at the vapour pressure of its hottest water, which the
                    // turbine valves hold down to the design pressure
                    double hottest = 0;
                    for (double h : coolantH) hottest = Math.max(hottest, h);
                    // The target is kept between atmospheric and nominal, and approached with the
                    // controller's time constant.
                    double target = Math.min(nominal, Math.max(ATMOSPHERE, coolant.vapourPressure(hottest)));
                    pressure += (target - pressure) * -Math.expm1(-dt / PRESSURE_CONTROL);
                }
            }
            // A sealed gas goes as the ideal gas law: pressure is proportional to the inventory
            // times the mean temperature, over the temperature at which nominal holds.
            case GAS -> pressure = nominal * inventory * averageCoolantTemperature() / nominalGasTemperature();
            case AIR -> pressure = ATMOSPHERE;
            case POOL -> pressure = nominal;
            case LOW_PRESSURE_LIQUID -> {
                double cover = inventory > 0.02 ? nominal * averageCoolantTemperature() / nominalGasTemperature() : ATMOSPHERE;
                pressure = cover + coolant.vapourPressure(maxCoolantTemperature());
            }
            case HEAT_PIPE -> pressure = coolant.vapourPressure(maxCoolantTemperature());
        }
        // The surge reference is updated for every loop kind, including a breach, so a later surge
        // counts only the change since this tick.
        surgeTemperature = averageCoolantTemperature();
        surgeVoid = meanVoid();
        if (breached) {
            // A breach vents towards atmosphere with a 2 s time constant. It returns early, so
            // neither the relief valve nor the failure check runs again.
            pressure += (ATMOSPHERE - pressure) * -Math.expm1(-dt / 2.0);
            double loss = coolant.isWater() ? BREACH_WATER : coolant.isGas() ? BREACH_GAS : BREACH_LIQUID;
            inventory = Math.max(0.0, inventory - loss * dt);
            return;
        }
        boolean relieves = design.loop != LoopKind.AIR && design.loop != LoopKind.POOL && design.loop != LoopKind.HEAT_PIPE;
        if (!relieves) return;
        if (pressure >= design.reliefPressure) {
            if (!reliefOpen) events.add(Event.RELIEF_VALVE_LIFT);
            reliefOpen = true;
        }
        if (reliefOpen) {
            // The valve blows down at twice the span per second. The span is at least 5% of the
            // relief pressure even when relief sits close to nominal.
            double span = Math.max(design.reliefPressure - nominal, 0.05 * design.reliefPressure);
            if (design.loop == LoopKind.GAS) {
                // A gas loop's pressure is recomputed from its inventory each tick, so venting
                // takes inventory alone, four times as fast.
                inventory = Math.max(0.0, inventory - 4.0 * RELIEF_VENT * dt);
            } else {
                pressure -= 2.0 * span * dt;
                inventory = Math.max(0.0, inventory - RELIEF_VENT * dt);
            }
            // The valve reseats only at nominal pressure, below where it lifted.
            if (pressure <= nominal) reliefOpen = false;
        }
        if (pressure >= design.failurePressure) breach();
    }

    private double surgeTemperature, surgeVoid;

    private void breach() {
        if (breached) return;
        breached = true;
        reliefOpen = false;
        events.add(Event.PRESSURE_BOUNDARY_FAILURE);
    }

    /** The gas (or cover gas) temperature at which the design's nominal pressure holds. */
    private double nominalGasTemperature() {
        // The loop node sits at the inlet temperature at nominal, and the core's mean sits half a
        // rise above. The mean over the inventory is weighted by the core's share of heat
        // capacity.
        return design.nominalInletTemperature + design.coolantRise / 2.0 * coreShareOfInventory();
    }

    /** The core's share of the coolant's heat capacity. */
    private double coreShareOfInventory() {
        double core = coolantCapacity() * zones;
        return core / Math.max(1e-9, core + loopCapacity());
    }

    /** Cladding, hydrogen, melt time, heat pipes, and a circulating fuel's boundary. */
    private void damage(double dt) {
        boolean water = coolant.isWater() && !design.ceramicFuel;
        double made = 0;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) continue;
            if (claddingT[z] > design.claddingLimit) {
                double over = 1.0 + (claddingT[z] - design.claddingLimit) / 100.0;
                // Damage accrues over claddingFailureTime at the limit. Each 100 K above it adds
                // the same rate again.
                damage[z] = Math.min(1.0, damage[z] + over * dt / Math.max(1.0, design.claddingFailureTime));
            }
            if (water && claddingT[z] > OXIDATION && inventory > 0.02) {
                // Hydrogen rises linearly to HYDROGEN_RATE over the 400 K above OXIDATION. It
                // needs water present.
                made += HYDROGEN_RATE * Math.min(1.0, (claddingT[z] - OXIDATION) / 400.0) * dt;
            }
            if (design.circulatingFuel && damage[z] >= 1.0) breach();
        }
        // The event fires only on the tick oxidation starts.
        if (made > 0 && !oxidising) events.add(Event.HYDROGEN_RELEASE);
        oxidising = made > 0;
        hydrogen += made;
        // the melt is under way once a channel has melted
        for (int z = 0; z < zones; z++) {
            // meltTime counts each tick once, however many zones have melted.
            if (melted[z] >= 0.5) {
                meltTime += dt;
                break;
            }
        }
    }

    /** Poisons, decay heat and burnup, stepped at the tick's final power and shape. */
    private void inventories(ReactorInputs in, double dt) {
        // Burnup per unit flux per tick, scaled by the game's time scale over the fuel's lifetime.
        // Burnup is capped at 1.5.
        double step = dt * in.burnupTimeScale / design.fuelLifetime;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) continue;
            double flux = power * shape[z];
            poisons[z].advance(flux, dt, in.poisonTimeScale, design.xenonBurnout, design.samariumBurnout);
            decay[z].advance(flux, dt, in.decayTimeScale);
            burnup[z] = Math.min(1.5, burnup[z] + step * flux);
        }
        if (design.circulatingFuel) {
            circulatingBurnup = Math.min(1.5, circulatingBurnup + step * power);
            // A circulating fuel is one mix, so every fuelled zone takes the burnup from the
            // core's total power.
            for (int z = 0; z < zones; z++) if (fuelBlocks[z] > 0) burnup[z] = circulatingBurnup;
        }
    }

    // endregion
    // region protection

    /** Trips the core on the first trip setpoint it is past. */
    private void protect(ReactorInputs in) {
        if (!in.tripsEnabled || tripped) return;
        List<Alarm> exceeded = setpointsExceeded();
        // The first setpoint in setpointsExceeded's order becomes the trip cause.
        if (!exceeded.isEmpty()) trip(exceeded.get(0));
    }

    /** The trip setpoints the core is past, in the order the protection acts on them. */
    private List<Alarm> setpointsExceeded() {
        List<Alarm> exceeded = new ArrayList<>();
        // An overpower with the pumps below 90% is reported as low flow, since the limit then
        // follows the flow.
        if (power > powerTripLimit()) exceeded.add(flow < 0.9 && hasPumps() ? Alarm.LOW_FLOW : Alarm.HIGH_POWER);
        if (startupRate > SHORT_PERIOD && power > 1e-6) exceeded.add(Alarm.SHORT_PERIOD);
        if (highPressure()) exceeded.add(Alarm.HIGH_PRESSURE);
        if (maxFuelTemperature() > fuelTrip()) exceeded.add(Alarm.HIGH_FUEL_TEMPERATURE);
        if (highCoolant()) exceeded.add(Alarm.HIGH_COOLANT_TEMPERATURE);
        if (minDnbr() < DNBR_TRIP && power > 0.01) exceeded.add(Alarm.LOW_DNBR);
        if (anyDriedOut()) exceeded.add(Alarm.HEAT_PIPE_DRYOUT);
        return exceeded;
    }

    private boolean highPressure() {
        if (design.loop == LoopKind.AIR || design.loop == LoopKind.POOL || design.loop == LoopKind.HEAT_PIPE) {
            return false;
        }
        // Trips half-way from nominal to the relief pressure.
        return pressure > design.nominalPressure + 0.5 * (design.reliefPressure - design.nominalPressure);
    }

    private double fuelTrip() {
        double hot = design.fuelReferenceTemperature + 0.4 * design.fuelTemperatureRise;
        // Trips half-way from the hot-fuel temperature to melting. For example, a reference of 900
        // K, a rise of 1000 K and a melting point of 3100 K give 1300 K and a trip at 2200 K.
        return hot + 0.5 * (design.fuelMeltingPoint - hot);
    }

    private boolean highCoolant() {
        if (design.loop == LoopKind.BOILING || heatPipes() || !anyFuel()) return false;
        // For example, a 30 K design rise gives a 12.5 K margin. An open loop is judged by its
        // rise across the core, since its inlet follows the sink.
        double margin = 0.25 * design.coolantRise + 5.0;
        if (openLoop()) return outlet - loopT > design.coolantRise + margin;
        return outlet > design.nominalOutletTemperature() + margin;
    }

    private double minDnbr() {
        double min = Double.POSITIVE_INFINITY;
        for (double d : dnbr) min = Math.min(min, d);
        return min;
    }

    private boolean anyDriedOut() {
        for (double d : driedOut) if (d > 0.5) return true;
        return false;
    }

    private boolean anyFuel() {
        for (int z = 0; z < zones; z++) if (fill(z) > 0) return true;
        return false;
    }

    private void trip(Alarm cause) {
        if (!tripped) {
            tripped = true;
            tripCause = cause;
            events.add(Event.REACTOR_TRIP);
        }
        // Scrams on every call, so a manual scram while already tripped still drives the banks in.
        for (ControlRodBank bank : banks) bank.scram();
    }

    private void updateAlarms() {
        alarms.clear();
        if (meltedFraction() > 0) alarms.add(Alarm.FUEL_MELT);
        if (breached) alarms.add(Alarm.PRESSURE_BOUNDARY_BREACH);
        if (graphiteFire) alarms.add(Alarm.GRAPHITE_FIRE);
        for (double d : damage) if (d > 0) { alarms.add(Alarm.CLADDING_DAMAGE); break; }
        if (failedPipeZones() > 0) alarms.add(Alarm.HEAT_PIPE_FAILURE);
        if (hydrogen > 1.0) alarms.add(Alarm.HYDROGEN);
        if (tripped && tripCause != null) alarms.add(tripCause);
        // Setpoints raise alarms even when trips are disabled.
        alarms.addAll(setpointsExceeded());
        if (frozen) alarms.add(Alarm.COOLANT_FROZEN);
        boolean fuelled = anyFuel();
        if (fuelled && !design.circulatingFuel && inventory < 0.9 && design.loop != LoopKind.AIR) {
            alarms.add(Alarm.LOW_COOLANT_INVENTORY);
        }
        if (reliefOpen) alarms.add(Alarm.RELIEF_VALVE_OPEN);
        if (sinkLimited && power > 0.01) alarms.add(Alarm.HEAT_SINK_LIMITED);
        if (!fuelled) alarms.add(Alarm.NO_FUEL);
    }

    /** The power above which the core trips; with pumps, most of it follows the flow. */
    public double powerTripLimit() {
        if (!hasPumps()) return OVERPOWER;
        // For example, at half flow the limit is 1.2·(0.4 + 0.3) = 0.84 of nominal.
        return OVERPOWER * (1.0 - FLOW_BIAS + FLOW_BIAS * Math.min(1.0, flow));
    }

    public boolean tripped() {
        return tripped;
    }

    @Nullable
    public Alarm tripCause() {
        return tripCause;
    }

    /** Clears the trip; the rods stay where they fell. */
    public void resetTrip() {
        tripped = false;
        tripCause = null;
        for (ControlRodBank bank : banks) bank.release();
    }

    public Set<Alarm> alarms() {
        // A read-only view of the live set; it changes with the next tick.
        return Collections.unmodifiableSet(alarms);
    }

    /** What happened in the last tick only. */
    public Set<Event> events() {
        return Collections.unmodifiableSet(events);
    }

    // endregion
    // region start-up

    /**
     * Brings the core straight to a steady state at a power: fuel, coolant and poisons in
     * equilibrium, the slow moderator part way warmed, and the rods placed for criticality, by
     * moving {@code regulatingBank} with the other banks withdrawn.
     */
    public void initializeAtPower(double targetPower, ReactorInputs in, int regulatingBank) {
        double p = Math.max(0.0, targetPower);
        tripped = false;
        tripCause = null;
        reliefOpen = false;
        setUniformTemperature(in.inletTemperature);
        pump = hasPumps() ? MathUtil.clamp(in.pumpDemand, 0.0, 1.0) : 0.0;
        if (design.loop == LoopKind.PRESSURIZED || design.loop == LoopKind.BOILING || design.loop == LoopKind.POOL) {
            pressure = breached ? ATMOSPHERE : design.nominalPressure;
        }
        loopT = in.inletTemperature;
        for (ControlRodBank bank : banks) bank.setState(0.0, 0.0, false, bank.stuck());
        power = p;
        peak = p;
        java.util.Arrays.fill(precursors, p);
        java.util.Arrays.fill(film, 0.0);
        java.util.Arrays.fill(driedOut, 0.0);
        // Shape, poisons, temperatures, beta and rod positions each depend on the others. Three
        // passes bring them close to agreement.
        for (int pass = 0; pass < 3; pass++) {
            // With dt = 0 the pump does not move, so it keeps the speed set just above.
            hydraulics(in, 0.0);
            if (!heatPipes() && !frozen) flow = Math.max(flow, hasPumps() ? pump : design.naturalCirculation);
            updateShape(TICK, true);
            for (int z = 0; z < zones; z++) {
                double flux = p * shape[z];
                poisons[z].equilibrium(flux, design.xenonBurnout);
                decay[z].equilibrium(flux);
            }
            steadyTemperatures(p, in);
            updateBeta();
            // placeRods is last in each pass, so the next pass's shape sees the rods where they
            // were placed.
            placeRods(in, regulatingBank);
        }
        // Precursors are reset to the final power, their equilibrium in these units.
        java.util.Arrays.fill(precursors, p);
        fuelSeen = inventory;
        surgeTemperature = averageCoolantTemperature();
        surgeVoid = meanVoid();
        if (design.loop == LoopKind.GAS || design.loop == LoopKind.LOW_PRESSURE_LIQUID
                || design.loop == LoopKind.HEAT_PIPE) {
            // These kinds derive their pressure from the state just set. With dt = 0, the relief
            // valve vents nothing.
            pressure(0.0);
        }
        heatDelivered = p * thermalShare() * nominalHeat() * TICK;
        reactivity = staticReactivity(in) - circulationLoss + feedback();
        feedback = feedback();
        settledReactivity = reactivity - feedback;
        startupRate = 0.0;
        updateAlarms();
    }

    /** The share of nominal power the loaded fuel makes. */
    private double thermalShare() {
        double s = 0;
        for (int z = 0; z < zones; z++) s += fill(z) * shape[z];
        // The mean of fill times shape over all zones, loaded or not.
        return zones > 0 ? s / zones : 0.0;
    }

    /** Sets every node to its steady state at a power, with the inlet the inputs give. */
    private void steadyTemperatures(double p, ReactorInputs in) {
        double q0 = zonePower();
        double stream = stream();
        double share = design.moderatorHeatShare;
        double gm = moderatorConductance();
        double condense = heatPipes() ? q0 / Math.max(1.0, design.coolantRise) : 0.0;
        loopT = in.inletTemperature;
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            double heat = q0 * f * p * shape[z];
            // When the moderator has its own cooling, its share of the heat does not reach the
            // coolant.
            double toCool = heat * (design.moderatorCooling > 0 ? 1.0 - share : 1.0);
            if (heatPipes()) {
                coolantH[z] = loopT + toCool / condense;
            } else {
                // The same midpoint rule as the tick: the mean sits half the channel's rise above
                // the inlet.
                coolantH[z] = flow > 1e-9 ? loopT + toCool / (2.0 * stream * flow) : loopT;
            }
        }
        for (int z = 0; z < zones; z++) voids[z] = voidFraction(z);
        for (int z = 0; z < zones; z++) {
            double f = fill(z);
            double heat = q0 * f * p * shape[z];
            double tc = coolantTemperature(z);
            if (fuelBlocks[z] > 0 && f > 0) {
                double gf0 = q0 * f * (1.0 - share) / Math.max(1.0, design.fuelTemperatureRise);
                double surface = surface(z);
                double fc = design.claddingPosition;
                double g = gf0 / ((1.0 - fc) + fc / surface);
                fuelT[z] = tc + heat * (1.0 - share) / g;
                double position = fc / surface / ((1.0 - fc) + fc / surface);
                claddingT[z] = tc + position * (fuelT[z] - tc);
                toCoolant[z] = heat * (1.0 - share);
            } else {
                fuelT[z] = tc;
                claddingT[z] = tc;
                toCoolant[z] = 0;
            }
            if (gm > 0) {
                double reference = design.moderatorCooling > 0 ? design.moderatorCooling : tc;
                double hot = reference + heat * share / gm;
                double start = Math.min(reference, tc);
                // The moderator is started as though it had warmed for WARM_UP seconds. For
                // example, with a 600 s time constant it starts e^−0.5 ≈ 0.61 of the way from its
                // start back below its hot value.
                moderatorT[z] = hot + (start - hot) * Math.exp(-WARM_UP / Math.max(1.0, design.moderatorTimeConstant));
            } else {
                moderatorT[z] = tc;
            }
        }
        double full = stream * Math.max(1, zones);
        double carried = 0;
        for (int z = 0; z < zones; z++) carried += toCoolant[z] + (design.moderatorCooling > 0 ? 0 : q0 * fill(z) * p * shape[z] * share);
        outlet = heatPipes() ? averageCoolantTemperatureInCore() : flow > 1e-9 ? loopT + carried / (full * flow) : loopT;
        if (coolant.isWater()) criticalHeatFlux(q0);
    }

    /** Places the rods for criticality: the regulating bank alone if it can, all banks together if not. */
    private void placeRods(ReactorInputs in, int regulating) {
        if (banks.length == 0) return;
        int bank = MathUtil.clamp(regulating, 0, banks.length - 1);
        for (ControlRodBank b : banks) b.setState(0.0, 0.0, false, b.stuck());
        // Fully withdrawn and still subcritical: the rods are left out.
        if (net(in) <= 0) return;
        banks[bank].setState(1.0, 1.0, false, banks[bank].stuck());
        // If the regulating bank alone can hold the core, only it is searched. Otherwise every
        // bank is searched together. Both searches take reactivity to fall as the rods go in.
        if (net(in) < 0) {
            double lo = 0, hi = 1;
            // Forty halvings resolve insertion to about 1e-12. hi always stays on the side at or
            // below critical.
            for (int i = 0; i < 40; i++) {
                double mid = 0.5 * (lo + hi);
                banks[bank].setState(mid, mid, false, banks[bank].stuck());
                if (net(in) > 0) lo = mid;
                else hi = mid;
            }
            banks[bank].setState(hi, hi, false, banks[bank].stuck());
            return;
        }
        double lo = 0, hi = 1;
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            for (ControlRodBank b : banks) b.setState(mid, mid, false, b.stuck());
            if (net(in) > 0) lo = mid;
            else hi = mid;
        }
        for (ControlRodBank b : banks) b.setState(hi, hi, false, b.stuck());
    }

    /** Net reactivity at the present state. */
    private double net(ReactorInputs in) {
        return staticReactivity(in) - circulationLoss + feedback();
    }

    /** Sets fuel, cladding, coolant, moderator and loop all to one temperature. */
    public void setUniformTemperature(double temperature) {
        for (int z = 0; z < zones; z++) {
            fuelT[z] = temperature;
            claddingT[z] = temperature;
            coolantH[z] = temperature;
            moderatorT[z] = temperature;
            voids[z] = voidFraction(z);
        }
        loopT = temperature;
        outlet = temperature;
        surgeTemperature = temperature;
        surgeVoid = meanVoid();
    }

    /** Melts the whole core at once. */
    public void meltEverything() {
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0 || melted[z] >= 1.0) continue;
            corium += (1.0 - melted[z]) * fuelBlocks[z];
            melted[z] = 1.0;
            fuelT[z] = Math.max(fuelT[z], design.fuelMeltingPoint);
        }
        trip(Alarm.FUEL_MELT);
        updateAlarms();
    }

    // endregion
    // region fuel

    public ReactorDesign design() {
        return design;
    }

    public CoreGeometry geometry() {
        return geometry;
    }

    public int zoneCount() {
        return zones;
    }

    /** Loads fresh fuel into a zone, clearing everything the last charge left. */
    public void loadFuel(int zone, double blocks, double fuelQuality, double fuelBurnup) {
        refuel(zone, blocks, fuelQuality, fuelBurnup);
        poisons[zone].setState(0, 0, 0, 0);
        decay[zone].setGroups(new double[DecayHeat.groupCount()]);
        pipesFailed[zone] = 0;
        driedOut[zone] = 0;
        fuelT[zone] = coolantTemperature(zone);
    }

    /** Exchanges the fuel in a zone in place, keeping the channel's state. */
    public void refuel(int zone, double blocks, double fuelQuality, double fuelBurnup) {
        fuelBlocks[zone] = Math.max(0.0, blocks);
        quality[zone] = fuelQuality;
        burnup[zone] = Math.max(0.0, fuelBurnup);
        damage[zone] = 0;
        melted[zone] = 0;
        film[zone] = 0;
        height = Math.max(height, fuelBlocks[zone]);
        if (design.circulatingFuel && fuelBlocks[zone] > 0) circulatingBurnup = burnup[zone];
        // A newly fuelled zone starts at its importance until the shape relaxes it.
        if (fuelBlocks[zone] <= 0) shape[zone] = 0;
        else if (shape[zone] <= 0) shape[zone] = importance[zone];
    }

    public void unloadFuel(int zone) {
        loadFuel(zone, 0.0, 0.0, 0.0);
    }

    /** Whether a zone holds intact fuel. */
    public boolean isLoaded(int zone) {
        return fuelBlocks[zone] > 0 && melted[zone] < 0.5;
    }

    public double zoneFuelBlocks(int zone) {
        return fuelBlocks[zone];
    }

    public double zoneFuelQuality(int zone) {
        return quality[zone];
    }

    public double zoneBurnup(int zone) {
        return burnup[zone];
    }

    public double zoneDamage(int zone) {
        return damage[zone];
    }

    public boolean zoneMelted(int zone) {
        return melted[zone] >= 0.5;
    }

    public boolean zonePipesFailed(int zone) {
        return pipesFailed[zone] > 0.5;
    }

    public boolean zoneDriedOut(int zone) {
        return driedOut[zone] > 0.5;
    }

    /** A zone's power relative to the mean over the fuelled zones. */
    public double zoneShape(int zone) {
        return shape[zone];
    }

    public double zoneFuelTemperature(int zone) {
        return fuelT[zone];
    }

    public double zoneModeratorTemperature(int zone) {
        return moderatorT[zone];
    }

    /** A circulating fuel's level in the loop; 1 for fixed fuel. */
    public double fuelLevel() {
        return design.circulatingFuel ? inventory : 1.0;
    }

    public double circulatingBurnup() {
        return circulatingBurnup;
    }

    public void setCirculatingBurnup(double value) {
        circulatingBurnup = value;
        if (design.circulatingFuel) for (int z = 0; z < zones; z++) if (fuelBlocks[z] > 0) burnup[z] = value;
    }

    /** Fuel blocks melted since the last call. */
    public double takeCorium() {
        double taken = corium;
        corium = 0;
        return taken;
    }

    public double meltedFraction() {
        double total = 0, gone = 0;
        for (int z = 0; z < zones; z++) {
            total += fuelBlocks[z];
            gone += fuelBlocks[z] * melted[z];
        }
        return total > 0 ? gone / total : 0.0;
    }

    /** Seconds since the first channel melted. */
    public double secondsSinceMelt() {
        return meltTime;
    }

    public boolean breached() {
        return breached;
    }

    public double hydrogen() {
        return hydrogen;
    }

    public double takeHydrogen() {
        double taken = hydrogen;
        hydrogen = 0;
        return taken;
    }

    // endregion
    // region neutronics readouts

    public double fissionPower() {
        return power;
    }

    public double peakFissionPower() {
        return peak;
    }

    public void resetPeakPower() {
        peak = power;
    }

    /** Net reactivity, with what a circulating fuel carries off taken out. */
    public double reactivity() {
        return reactivity;
    }

    /** Reactivity without the temperature and void feedback: where the core settles once cooled. */
    public double settledReactivity() {
        return settledReactivity;
    }

    public double betaEffective() {
        return betaEffective;
    }

    /** Decades per minute. */
    public double startupRate() {
        return startupRate;
    }

    public double xenonReactivity() {
        return xenonReactivity;
    }

    /** Reactivity lost to precursors decaying outside the core. */
    public double circulationLoss() {
        return circulationLoss;
    }

    /** The share of the core's neutrons reaching the blanket, at its power. */
    public double blanketFlux() {
        double sum = 0;
        int loaded = 0;
        for (int z = 0; z < zones; z++) {
            if (fill(z) <= 0) continue;
            sum += shape[z] * blanketFaces[z];
            loaded++;
        }
        // Each zone's shape times the share of its faces onto a blanket, averaged over loaded
        // zones and scaled by power.
        return loaded > 0 ? power * sum / loaded : 0.0;
    }

    public int bankCount() {
        return banks.length;
    }

    public ControlRodBank bank(int bank) {
        return banks[bank];
    }

    public double boronPpm() {
        return boron;
    }

    // endregion
    // region thermal readouts

    /** Fission and decay heat, W. */
    public double thermalPower() {
        double q0 = zonePower();
        double prompt = 1.0 - DecayHeat.equilibriumShare();
        double sum = 0;
        // The same split as thermal: the prompt share plus the decay heat.
        for (int z = 0; z < zones; z++) sum += q0 * fill(z) * (prompt * power * shape[z] + decay[z].heat());
        return sum;
    }

    /** Heat of the whole core at full power, W. */
    public double nominalHeat() {
        return zones * Math.max(1.0, height) * design.powerPerFuelBlock;
    }

    /** Heat the loop passed to the sink in the last tick, J. */
    public double heatDelivered() {
        return heatDelivered;
    }

    /** Heat passive cooling carries away, W. */
    public double passiveHeat() {
        return passiveHeat;
    }

    public double averageFuelTemperature() {
        double sum = 0;
        int n = 0;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) continue;
            sum += fuelT[z];
            n++;
        }
        return n > 0 ? sum / n : averageCoolantTemperature();
    }

    public double maxFuelTemperature() {
        double max = 0;
        boolean any = false;
        for (int z = 0; z < zones; z++) {
            if (fuelBlocks[z] <= 0) continue;
            max = Math.max(max, fuelT[z]);
            any = true;
        }
        return any ? max : averageCoolantTemperature();
    }

    public double maxCladdingTemperature() {
        double max = 0;
        for (int z = 0; z < zones; z++) max = Math.max(max, fuelBlocks[z] > 0 ? claddingT[z] : coolantTemperature(z));
        return max;
    }

    /** The mean coolant temperature over the core and the loop. */
    public double averageCoolantTemperature() {
        double core = averageCoolantTemperatureInCore();
        double share = coreShareOfInventory();
        return core * share + loopT * (1.0 - share);
    }

    private double averageCoolantTemperatureInCore() {
        if (zones == 0) return loopT;
        double sum = 0;
        for (int z = 0; z < zones; z++) sum += coolantTemperature(z);
        return sum / zones;
    }

    public double maxCoolantTemperature() {
        double max = loopT;
        for (int z = 0; z < zones; z++) max = Math.max(max, coolantTemperature(z));
        return max;
    }

    /** The coolant coming into the core (for heat pipes, the condenser), K. */
    public double inletTemperature() {
        return loopT;
    }

    /** The mixed coolant leaving the core (for heat pipes, the pipes), K. */
    public double outletTemperature() {
        return outlet;
    }

    public double maxModeratorTemperature() {
        double max = 0;
        for (double t : moderatorT) max = Math.max(max, t);
        return zones > 0 ? max : loopT;
    }

    /** The heat pipes' condenser, where the heat leaves for the converters, K. */
    public double condenserTemperature() {
        return loopT;
    }

    public double pressure() {
        return pressure;
    }

    public double maxVoid() {
        double max = 0;
        for (double v : voids) max = Math.max(max, v);
        return max;
    }

    private double meanVoid() {
        double sum = 0;
        for (int z = 0; z < zones; z++) sum += weight[z] * voids[z];
        return sum;
    }

    /** Coolant flow as a share of full flow; for heat pipes, their working share. */
    public double flowFraction() {
        return flow;
    }

    public double pumpSpeed() {
        return pump;
    }

    /** How full the loop is (for a circulating fuel, how full of fuel). */
    public double inventory() {
        return inventory;
    }

    public void setInventory(double value) {
        inventory = MathUtil.clamp(value, 0.0, 1.0);
    }

    /** Heat the pipes carry as a share of what they could. */
    public double heatPipeLoad() {
        double moved = 0, capacity = 0;
        for (int z = 0; z < zones; z++) {
            moved += pipeHeat[z];
            capacity += pipeCapacity(z);
        }
        return capacity > 0 ? moved / capacity : 0.0;
    }

    /** The share of the heat pipes' full capacity that is working: thawed, wet and whole. */
    public double heatPipeCapacity() {
        if (!heatPipes() || zones == 0) return 0.0;
        double sum = 0;
        for (int z = 0; z < zones; z++) sum += pipeShare(z);
        return sum / zones;
    }

    private double pipeShare(int z) {
        if (pipesFailed[z] > 0.5) return 0.0;
        return thaw(coolantH[z]) * (driedOut[z] > 0.5 ? DRIED : 1.0);
    }

    private double pipeCapacity(int z) {
        return design.heatPipeLimit * zonePower() * pipeShare(z);
    }

    /** Heat pipes carry nothing until their working fluid is well molten and reach capacity at their working temperature. */
    private double thaw(double temperature) {
        double start = 0.5 * (coolant.freezingPoint() + design.heatPipeWorkingTemperature);
        double span = Math.max(1.0, design.heatPipeWorkingTemperature - start);
        return MathUtil.clamp((temperature - start) / span, 0.0, 1.0);
    }

    public int failedPipeZones() {
        int n = 0;
        for (double f : pipesFailed) if (f > 0.5) n++;
        return n;
    }

    /** Wigner energy stored in the graphite, as a share of what it can hold. */
    public double wignerEnergy() {
        return wigner;
    }

    /** The share of the stored Wigner energy released per second. */
    public double annealRate() {
        return annealRate;
    }

    public boolean graphiteFire() {
        return graphiteFire;
    }

    public double graphiteBurnt() {
        return graphiteBurnt;
    }

    // endregion
    // region persistence

    public void save(State state) {
        state.putDoubles("fuelBlocks", fuelBlocks);
        state.putDoubles("fuelQuality", quality);
        state.putDoubles("burnup", burnup);
        state.putDoubles("damage", damage);
        state.putDoubles("melted", melted);
        state.putDoubles("filmBoiling", film);
        state.putDoubles("fuelTemperature", fuelT);
        state.putDoubles("coolantEnthalpy", coolantH);
        state.putDoubles("moderatorTemperature", moderatorT);
        state.putDoubles("shape", shape);
        state.putDoubles("pipesFailed", pipesFailed);
        double[] chains = new double[zones * 4];
        int groups = DecayHeat.groupCount();
        double[] heat = new double[zones * groups];
        for (int z = 0; z < zones; z++) {
            // Four values per zone, in this order; load reads the same stride.
            chains[z * 4] = poisons[z].iodine();
            chains[z * 4 + 1] = poisons[z].xenon();
            chains[z * 4 + 2] = poisons[z].promethium();
            chains[z * 4 + 3] = poisons[z].samarium();
            decay[z].copyInto(heat, z * groups);
        }
        state.putDoubles("poisons", chains);
        state.putDoubles("decay", heat);
        // Four values per bank: insertion, target, scrammed and stuck, with flags as 1 or 0.
        double[] rods = new double[banks.length * 4];
        for (int b = 0; b < banks.length; b++) {
            rods[b * 4] = banks[b].insertion();
            rods[b * 4 + 1] = banks[b].target();
            rods[b * 4 + 2] = banks[b].scrammed() ? 1 : 0;
            rods[b * 4 + 3] = banks[b].stuck() ? 1 : 0;
        }
        state.putDoubles("banks", rods);
        state.putDoubles("precursors", precursors);
        state.putDouble("power", power);
        state.putDouble("peak", peak);
        state.putDouble("loopTemperature", loopT);
        state.putDouble("outlet", outlet);
        state.putDouble("pump", pump);
        state.putDouble("pressure", pressure);
        state.putDouble("inventory", inventory);
        state.putDouble("boron", boron);
        state.putDouble("tripped", tripped ? 1 : 0);
        // The trip cause is saved as the Alarm ordinal, with −1 for none, so reordering Alarm
        // changes what older saves load as.
        state.putDouble("tripCause", tripCause == null ? -1 : tripCause.ordinal());
        state.putDouble("relief", reliefOpen ? 1 : 0);
        state.putDouble("breached", breached ? 1 : 0);
        state.putDouble("hydrogen", hydrogen);
        state.putDouble("corium", corium);
        state.putDouble("meltTime", meltTime);
        state.putDouble("wigner", wigner);
        state.putDouble("graphiteBurnt", graphiteBurnt);
        state.putDouble("graphiteFire", graphiteFire ? 1 : 0);
        state.putDouble("circulatingBurnup", circulatingBurnup);
    }

    /** Restores what was saved. Absent keys, and arrays of another length, leave the rest as it is. */
    public void load(State state) {
        state.readInto("fuelBlocks", fuelBlocks);
        state.readInto("fuelQuality", quality);
        state.readInto("burnup", burnup);
        state.readInto("damage", damage);
        state.readInto("melted", melted);
        state.readInto("filmBoiling", film);
        state.readInto("fuelTemperature", fuelT);
        state.readInto("coolantEnthalpy", coolantH);
        state.readInto("moderatorTemperature", moderatorT);
        state.readInto("shape", shape);
        state.readInto("pipesFailed", pipesFailed);
        double[] chains = state.getDoubles("poisons");
        if (chains != null) {
            for (int z = 0; z < zones && z * 4 + 3 < chains.length; z++) {
                poisons[z].setState(chains[z * 4], chains[z * 4 + 1], chains[z * 4 + 2], chains[z * 4 + 3]);
            }
        }
        double[] heat = state.getDoubles("decay");
        int groups = DecayHeat.groupCount();
        if (heat != null) {
            for (int z = 0; z < zones && (z + 1) * groups <= heat.length; z++) {
                decay[z].setGroups(java.util.Arrays.copyOfRange(heat, z * groups, (z + 1) * groups));
            }
        }
        double[] rods = state.getDoubles("banks");
        if (rods != null) {
            for (int b = 0; b < banks.length && b * 4 + 3 < rods.length; b++) {
                banks[b].setState(rods[b * 4], rods[b * 4 + 1], rods[b * 4 + 2] > 0.5, rods[b * 4 + 3] > 0.5);
            }
        }
        state.readInto("precursors", precursors);
        if (state.contains("power")) power = state.getDouble("power");
        if (state.contains("peak")) peak = state.getDouble("peak");
        // Height is not saved; it is rebuilt from the loaded columns.
        for (double blocks : fuelBlocks) height = Math.max(height, blocks);
        if (state.contains("loopTemperature")) loopT = state.getDouble("loopTemperature");
        if (state.contains("outlet")) outlet = state.getDouble("outlet");
        if (state.contains("pump")) pump = state.getDouble("pump");
        if (state.contains("pressure")) pressure = state.getDouble("pressure");
        if (state.contains("inventory")) inventory = state.getDouble("inventory");
        // Matching the loaded inventory means the first tick sees no drain.
        fuelSeen = inventory;
        if (state.contains("boron")) boron = state.getDouble("boron");
        if (state.contains("tripped")) tripped = state.getDouble("tripped") > 0.5;
        if (state.contains("tripCause")) {
            int cause = (int) state.getDouble("tripCause");
            tripCause = cause >= 0 && cause < Alarm.values().length ? Alarm.values()[cause] : null;
        }
        if (state.contains("relief")) reliefOpen = state.getDouble("relief") > 0.5;
        if (state.contains("breached")) breached = state.getDouble("breached") > 0.5;
        if (state.contains("hydrogen")) hydrogen = state.getDouble("hydrogen");
        if (state.contains("corium")) corium = state.getDouble("corium");
        if (state.contains("meltTime")) meltTime = state.getDouble("meltTime");
        if (state.contains("wigner")) wigner = state.getDouble("wigner");
        if (state.contains("graphiteBurnt")) graphiteBurnt = state.getDouble("graphiteBurnt");
        if (state.contains("graphiteFire")) graphiteFire = state.getDouble("graphiteFire") > 0.5;
        if (state.contains("circulatingBurnup")) circulatingBurnup = state.getDouble("circulatingBurnup");
        // Voids, surge references, beta and alarms are not saved, and are derived again from the
        // loaded state.
        for (int z = 0; z < zones; z++) voids[z] = voidFraction(z);
        surgeTemperature = averageCoolantTemperature();
        surgeVoid = meanVoid();
        updateBeta();
        updateAlarms();
    }

    // endregion
}
