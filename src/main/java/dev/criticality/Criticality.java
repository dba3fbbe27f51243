/*
 * Holds the mod id and the shared logger, and runs the one-time registration sequence by calling
 * each content module's bootstrap in a fixed order, starting with config and ending with creative
 * tabs and packets. The id helper builds resource locations in the mod's namespace through Ids.of.
 */
package dev.criticality;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.cooling.ModCooling;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.fuel.ModCascade;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.projector.ModBlueprints;
import dev.criticality.content.projector.ModProjector;
import dev.criticality.content.reactor.ModFissionReactors;
import dev.criticality.content.tool.ModTools;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.content.turbine.ModTurbine;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.platform.Ids;
import dev.criticality.radiation.ModRadiation;
import dev.criticality.reactor.ModReactors;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModCreativeTabs;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.ModPackets;
import dev.criticality.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The loader-neutral entrypoint. */
public final class Criticality {

    /**
     * Namespace for every id built by id(); ItemAudit compares registry keys against it to pick
     * out the mod's own entries.
     */
    public static final String MOD_ID = "criticality";
    public static final Logger LOG = LoggerFactory.getLogger("Criticality");

    private Criticality() {}

    /** Registers all content, in dependency order. */
    public static void init() {
        // Config comes before every content module. Per the method's comment the order follows
        // dependencies, so moving a call can break a later module that relies on an earlier one's
        // registrations.
        CriticalityConfig.bootstrap();
        ModSounds.bootstrap();
        ModFluids.bootstrap();
        ModTools.bootstrap();
        ModRadiation.bootstrap();
        ModProjector.bootstrap();
        ModTransport.bootstrap();
        ModMachines.bootstrap();
        ModPower.bootstrap();
        ModStructures.bootstrap();
        ModTurbine.bootstrap();
        ModCooling.bootstrap();
        ModFuelCycle.bootstrap();
        ModCascade.bootstrap();
        ModIndustrial.bootstrap();
        ModMaterials.bootstrap();
        ModBlocks.bootstrap();
        ModReactors.bootstrap();
        ModFissionReactors.bootstrap();
        ModBlueprints.bootstrap();
        ModItems.bootstrap();
        ModBlockEntities.bootstrap();
        ModCreativeTabs.bootstrap();
        ModPackets.bootstrap();
    }

    /**
     * Passes MOD_ID as the namespace, so id("reactor") names path "reactor" under "criticality".
     */
    public static ResourceLocation id(String path) {
        return Ids.of(MOD_ID, path);
    }
}
