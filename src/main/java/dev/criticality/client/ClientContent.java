/*
 * Pairs the mod's menu types with their screen constructors and its block-entity types with their
 * renderers. It makes no loader call itself: ClientSetup.registerScreens and registerRenderers
 * pass in the loader's callbacks, and each register call here goes through them. Every type is
 * read through get() when these methods run, so the holders must already be populated by the
 * content bootstrap.
 */
package dev.criticality.client;

import dev.criticality.client.render.CherenkovRenderer;
import dev.criticality.client.render.FluidTankRenderer;
import dev.criticality.client.render.RadiatorFanRenderer;
import dev.criticality.client.render.SunFollowerRenderer;
import dev.criticality.client.render.TurbineRenderer;
import dev.criticality.client.screen.BlueprintProjectorScreen;
import dev.criticality.client.screen.CalcinerScreen;
import dev.criticality.client.screen.CascadeScreen;
import dev.criticality.client.screen.ChemicalReactorScreen;
import dev.criticality.client.screen.CombustionBoilerScreen;
import dev.criticality.client.screen.CoolingTowerScreen;
import dev.criticality.client.screen.ElectrolyticCellScreen;
import dev.criticality.client.screen.PowerScreen;
import dev.criticality.client.screen.ReactorScreen;
import dev.criticality.client.screen.SteamEngineScreen;
import dev.criticality.client.screen.TurbineScreen;
import dev.criticality.content.cooling.ModCooling;
import dev.criticality.content.fuel.ModCascade;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.projector.ModProjector;
import dev.criticality.content.reactor.TrigaReactor;
import dev.criticality.content.turbine.ModTurbine;
import dev.criticality.reactor.ModReactors;

// CLIENT-ONLY: called from ClientSetup.
final class ClientContent {

    /**
     * Static-only holder; never instantiated.
     */
    private ClientContent() {}

    /**
     * Eleven menu types, each bound to the screen class that displays it; the generic bound on
     * Screens.register ties each screen to its menu's type.
     */
    static void registerScreens(ClientSetup.Screens s) {
        s.register(ModMachines.COMBUSTION_BOILER_MENU.get(), CombustionBoilerScreen::new);
        s.register(ModMachines.STEAM_ENGINE_MENU.get(), SteamEngineScreen::new);
        s.register(ModMachines.CALCINER_MENU.get(), CalcinerScreen::new);
        s.register(ModMachines.ELECTROLYTIC_CELL_MENU.get(), ElectrolyticCellScreen::new);
        s.register(ModTurbine.MENU.get(), TurbineScreen::new);
        s.register(ModCooling.MENU.get(), CoolingTowerScreen::new);
        // A single ReactorScreen serves the one reactor menu registered in ModReactors.
        s.register(ModReactors.MENU.get(), ReactorScreen::new);
        s.register(ModProjector.MENU.get(), BlueprintProjectorScreen::new);
        s.register(ModFuelCycle.CHEMICAL_REACTOR_MENU.get(), ChemicalReactorScreen::new);
        s.register(ModCascade.MENU.get(), CascadeScreen::new);
        s.register(ModPower.MENU.get(), PowerScreen::new);
    }

    static void registerRenderers(ClientSetup.Renderers r) {
        r.register(ModMachines.FLUID_TANK_TYPE.get(), FluidTankRenderer::new);
        r.register(ModTurbine.CONTROLLER_TYPE.get(), TurbineRenderer::new);
        // The Cherenkov renderer's type comes from TrigaReactor directly rather than from a Mod
        // registry holder.
        r.register(TrigaReactor.CONTROLLER_TYPE.get(), CherenkovRenderer::new);
        r.register(ModIndustrial.RADIATOR_FAN_TYPE.get(), RadiatorFanRenderer::new);
        // The solar tracker and the heliostat share one renderer class, so SunFollowerRenderer
        // must accept both block-entity types.
        r.register(ModPower.SOLAR_TRACKER_TYPE.get(), SunFollowerRenderer::new);
        r.register(ModPower.HELIOSTAT_TYPE.get(), SunFollowerRenderer::new);
    }
}
