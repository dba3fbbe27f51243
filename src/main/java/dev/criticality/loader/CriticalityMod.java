/*
 * Starts the mod when NeoForge constructs it: common init runs first, then the mod bus is handed
 * to the registration layer. It then subscribes capability and payload registration on the mod
 * bus, and command, login, per-player-tick and logout handlers on the global game bus. Client
 * setup runs last and only on a physical client.
 */
package dev.criticality.loader;

import dev.criticality.Criticality;
import dev.criticality.command.CriticalityCommand;
import dev.criticality.content.tool.Welcome;
import dev.criticality.platform.Caps;
import dev.criticality.platform.Network;
import dev.criticality.platform.Registration;
import dev.criticality.radiation.Radiation;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** NeoForge entry point. */
@Mod("criticality")
public final class CriticalityMod {

    public CriticalityMod(IEventBus modBus, ModContainer container) {
        Criticality.init();
        Registration.handOver(modBus);

        modBus.addListener(RegisterCapabilitiesEvent.class, Caps::register);
        modBus.addListener(RegisterPayloadHandlersEvent.class, Network::onRegisterPayloads);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                event -> CriticalityCommand.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // The ServerPlayer check limits the welcome to the logical server.
            if (event.getEntity() instanceof ServerPlayer player) Welcome.onLogin(player);
        });
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            // Radiation is ticked once per server player at the end of that player's tick;
            // client-side player entities are skipped.
            if (event.getEntity() instanceof ServerPlayer player) Radiation.tick(player);
        });
        // On logout the player's radiation state is dropped. This handler has no ServerPlayer
        // check, so any player entity is passed on.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> Radiation.forget(event.getEntity()));

        // Without this check a dedicated server would load client-only classes.
        if (FMLEnvironment.dist.isClient()) CriticalityClient.init(modBus);
    }
}
