/*
 * Declares the mod's process fluids as static FluidEntry constants, each built from a FluidSpec
 * and passed through register, which obtains the entry from Registration.fluid and appends it to
 * ALL. Static fields initialize in textual order, so ALL fills in declaration order, and ALL must
 * stay declared above the first constant or register would add to a null list. bootstrap has no
 * body; calling it loads the class, which runs every registration. all exposes a read-only view,
 * and of maps a Fluid back to its entry by scanning that list.
 */
package dev.criticality.content.fluid;

import dev.criticality.platform.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.material.Fluid;

/**
 * The process-fluid registry. Every process fluid is registered here, in
 * declaration order.
 */
public final class ModFluids {

    /** Mass (kg) per mB of plain water. */
    public static final double WATER_MASS_PER_MB = 0.001;
    /** Mass (kg) per mB used for coolant fluids. */
    public static final double COOLANT_MASS_PER_MB = 1.0;
    /** Energy (J) per mB of hydrogen. */
    public static final double HYDROGEN_JOULES_PER_MB = 200.0;

    /**
     * Filled only by register while the class initializes; afterwards only read by all and of.
     */
    private static final List<FluidEntry> ALL = new ArrayList<>();

    // --- Water, steam and coolant fluids ---
    public static final FluidEntry DEMINERALIZED_WATER = register(new FluidSpec(
        "demineralized_water", 0xFF7FB6F2, 1000, 1000, 293, 0, FluidSpec.Look.LIQUID, WATER_MASS_PER_MB));
    /**
     * A negative density makes FluidSpec.gas() return true, so steam at -600 counts as a gas and
     * is paired with the GAS look.
     */
    public static final FluidEntry STEAM = register(new FluidSpec(
        "steam", 0xB8F2F4F7, -600, 200, 373, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    /**
     * Temperatures are in Kelvin, so the steam grades step from 373 through 559 to 813.
     */
    public static final FluidEntry HIGH_PRESSURE_STEAM = register(new FluidSpec(
        "high_pressure_steam", 0xC4E3EAF0, -300, 200, 559, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry SUPERHEATED_STEAM = register(new FluidSpec(
        "superheated_steam", 0xCCF6EEE2, -200, 200, 813, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    /**
     * Counts 1.0 kg per mB through COOLANT_MASS_PER_MB, a thousand times the 0.001 kg per mB used
     * for demineralized water.
     */
    public static final FluidEntry PRESSURIZED_WATER = register(new FluidSpec(
        "pressurized_water", 0xFF3068C8, 750, 900, 564, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));
    public static final FluidEntry HOT_PRESSURIZED_WATER = register(new FluidSpec(
        "hot_pressurized_water", 0xFF7A5CD8, 700, 800, 599, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));
    public static final FluidEntry HEAVY_WATER = register(new FluidSpec(
        "heavy_water", 0xFF5C9CD2, 1106, 1250, 293, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));
    public static final FluidEntry HOT_HEAVY_WATER = register(new FluidSpec(
        "hot_heavy_water", 0xFF8C7CDA, 1000, 1000, 583, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));
    /**
     * Luminosity 7 makes this fluid emit light level 7, unlike most entries here, which use 0.
     */
    public static final FluidEntry TRITIUM = register(new FluidSpec(
        "tritium", 0xBB86E8C0, -1200, 120, 293, 7, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry CARBON_DIOXIDE = register(new FluidSpec(
        "carbon_dioxide", 0xAAB6BEC4, -700, 150, 293, 0, FluidSpec.Look.GAS, COOLANT_MASS_PER_MB));
    public static final FluidEntry HOT_CARBON_DIOXIDE = register(new FluidSpec(
        "hot_carbon_dioxide", 0xAAD8B69A, -600, 130, 663, 0, FluidSpec.Look.GAS, COOLANT_MASS_PER_MB));
    public static final FluidEntry HELIUM = register(new FluidSpec(
        "helium", 0x99E8E4F0, -1600, 110, 293, 0, FluidSpec.Look.GAS, COOLANT_MASS_PER_MB));
    /**
     * The MOLTEN look resolves to the block/fluid/molten_still and block/fluid/molten_flow
     * textures through Criticality.id.
     */
    public static final FluidEntry SODIUM = register(new FluidSpec(
        "sodium", 0xFFC9CED4, 850, 700, 673, 0, FluidSpec.Look.MOLTEN, COOLANT_MASS_PER_MB));
    public static final FluidEntry MOLTEN_LEAD = register(new FluidSpec(
        "molten_lead", 0xFF7A7D86, 10500, 2000, 693, 0, FluidSpec.Look.MOLTEN, COOLANT_MASS_PER_MB));

    // --- Chemical and uranium processing fluids ---
    public static final FluidEntry SULFUR_DIOXIDE = register(new FluidSpec(
        "sulfur_dioxide", 0xAAE6E0A4, -400, 120, 293, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry SULFURIC_ACID = register(new FluidSpec(
        "sulfuric_acid", 0xFFE4D58A, 1830, 2600, 293, 0, FluidSpec.Look.LIQUID, WATER_MASS_PER_MB));
    public static final FluidEntry NITRIC_ACID = register(new FluidSpec(
        "nitric_acid", 0xFFF2E2A0, 1510, 900, 293, 0, FluidSpec.Look.LIQUID, WATER_MASS_PER_MB));
    public static final FluidEntry HYDROGEN_FLUORIDE = register(new FluidSpec(
        "hydrogen_fluoride", 0x99D6EED2, -300, 100, 293, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry URANIUM_HEXAFLUORIDE = register(new FluidSpec(
        "uranium_hexafluoride", 0xCCD8DCC0, -200, 150, 340, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    /**
     * The id differs from the field name, so the description id becomes
     * fluid_type.criticality.enriched_uranium_hexafluoride.
     */
    public static final FluidEntry ENRICHED_HEXAFLUORIDE = register(new FluidSpec(
        "enriched_uranium_hexafluoride", 0xCCB6E88E, -200, 150, 340, 2, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry HALEU_HEXAFLUORIDE = register(new FluidSpec(
        "haleu_hexafluoride", 0xCC86E064, -200, 150, 340, 4, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry DEPLETED_HEXAFLUORIDE = register(new FluidSpec(
        "depleted_uranium_hexafluoride", 0xCC9CA2A6, -200, 150, 340, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));

    // --- Used-fuel reprocessing / waste streams ---
    public static final FluidEntry SPENT_FUEL_LIQUOR = register(new FluidSpec(
        "spent_fuel_liquor", 0xFF8C6A2C, 1300, 1200, 320, 3, FluidSpec.Look.LIQUID, WATER_MASS_PER_MB));
    public static final FluidEntry HIGH_LEVEL_WASTE = register(new FluidSpec(
        "high_level_waste", 0xFF5E7C2A, 1400, 1500, 330, 7, FluidSpec.Look.LIQUID, WATER_MASS_PER_MB));

    // --- Hydrogen and cooling-water fluids ---
    public static final FluidEntry HYDROGEN = register(new FluidSpec(
        "hydrogen", 0x99E2ECFF, -1800, 90, 293, 0, FluidSpec.Look.GAS, WATER_MASS_PER_MB));
    public static final FluidEntry COOLING_WATER = register(new FluidSpec(
        "cooling_water", 0xFF46B2C0, 1000, 1000, 293, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));
    public static final FluidEntry WARM_COOLING_WATER = register(new FluidSpec(
        "warm_cooling_water", 0xFF7E9CC8, 1000, 1000, 305, 0, FluidSpec.Look.LIQUID, COOLANT_MASS_PER_MB));

    /**
     * Only a holder for static constants, so it is never instantiated.
     */
    private ModFluids() {
    }

    private static FluidEntry register(FluidSpec spec) {
        // Registration.fluid builds the registry holders for the spec; register hands back that
        // same entry after recording it.
        FluidEntry entry = Registration.fluid(spec);
        ALL.add(entry);
        return entry;
    }

    /** All registered process fluids, in registration order. */
    public static List<FluidEntry> all() {
        // A view over ALL rather than a copy, so callers can read it but any add or remove throws.
        return Collections.unmodifiableList(ALL);
    }

    /** The entry a {@code fluid} belongs to (still or flowing), or null. */
    @Nullable
    public static FluidEntry of(Fluid fluid) {
        // Linear scan in registration order, returning the first match.
        for (FluidEntry entry : ALL) {
            // is compares by identity against both the source and flowing fluids, so either
            // variant finds the same entry.
            if (entry.is(fluid)) {
                return entry;
            }
        }
        // Returned for any fluid not registered here, such as vanilla water.
        return null;
    }

    /** Forces the holders to register. */
    public static void bootstrap() {
        // Class loading alone runs the registrations above.
    }
}
