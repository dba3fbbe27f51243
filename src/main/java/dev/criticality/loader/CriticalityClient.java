/*
 * Hooks the mod's client side into NeoForge by turning loader events into calls on ClientSetup.
 * init first runs ClientSetup's own setup, then subscribes registration listeners on the mod bus
 * and per-tick and render listeners on the game bus. Screen and renderer registration go through
 * small adapter objects, so ClientSetup registers through its own interfaces and never sees the
 * NeoForge event types. Fluid client extensions are built here directly from each registered
 * fluid's spec.
 */
package dev.criticality.loader;

import dev.criticality.client.ClientSetup;
import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.FluidSpec;
import dev.criticality.content.fluid.ModFluids;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidType;

/** Client bootstrap and mod-bus listeners. Loaded only on a physical client. */
public final class CriticalityClient {

    private CriticalityClient() {
    }

    public static void init(IEventBus modBus) {
        ClientSetup.init();

        // Registration events are posted on the mod bus that is passed in, while tick and render
        // hooks below go on the global NeoForge bus.
        modBus.addListener(RegisterMenuScreensEvent.class, CriticalityClient::onRegisterScreens);
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, CriticalityClient::onRegisterRenderers);
        modBus.addListener(RegisterClientExtensionsEvent.class, CriticalityClient::onRegisterClientExtensions);
        // The Post variant runs once at the end of every client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                event -> ClientSetup.onClientTick());
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class,
                CriticalityClient::onRenderLevelStage);
        // Post fires after the vanilla HUD has been drawn, so ClientSetup's overlay is painted
        // over it.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class,
                event -> ClientSetup.onRenderGui(event.getGuiGraphics()));
    }

    /**
     * This event fires once for each render stage in every frame, so without the stage check
     * ClientSetup would draw several times per frame.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Render only after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // The partial tick is the fraction of the current tick already elapsed, which lets
        // rendered positions be interpolated between ticks.
        ClientSetup.onRenderLevel(event.getPoseStack(), event.getCamera(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    private static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Each register call ClientSetup makes is forwarded to the event; the generic bounds match
        // the event's register method so the call compiles unchanged.
        ClientSetup.registerScreens(new ClientSetup.Screens() {
            @Override
            public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                    MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> factory) {
                event.register(type, factory);
            }
        });
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The same forwarding as for screens, binding a block entity type to the renderer provider
        // ClientSetup supplies.
        ClientSetup.registerRenderers(new ClientSetup.Renderers() {
            @Override
            public <T extends BlockEntity> void register(
                    BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
                event.registerBlockEntityRenderer(type, provider);
            }
        });
    }

    private static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // Each fluid entry gets its own extension object, and the anonymous class captures that
        // iteration's spec for its textures and tint.
        for (FluidEntry entry : ModFluids.all()) {
            FluidSpec spec = entry.spec();
            // The entry's type holder is cast to FluidType because registerFluidType requires one;
            // the cast throws if the holder contains anything else.
            event.registerFluidType(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return spec.stillTexture();
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return spec.flowingTexture();
                }

                @Override
                public int getTintColor() {
                    return spec.color();
                }
            }, (FluidType) entry.type().get());
        }
    }
}
