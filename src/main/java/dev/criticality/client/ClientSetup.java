/*
 * Client entry point that the loader-specific code calls into. init installs client
 * implementations into common-side hooks. The two registration methods forward the loader's
 * callbacks to ClientContent. The per-frame and per-tick methods drive the projector, detonation,
 * goggles and autotest classes. The Screens and Renderers interfaces hide the loader's
 * registration APIs behind one generic signature each.
 */
package dev.criticality.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.criticality.client.dev.AutoTest;
import dev.criticality.client.guide.ManualScreen;
import dev.criticality.client.render.Detonations;
import dev.criticality.client.render.GogglesOverlay;
import dev.criticality.client.render.ProjectorRenderer;
import dev.criticality.client.sound.MachineSounds;
import dev.criticality.content.projector.BlueprintProjectorBlockEntity;
import dev.criticality.sound.SoundHooks;
import dev.criticality.util.ClientActions;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;

/**
 * Client-only wiring entry. Every method body runs only on the client.
 */
public final class ClientSetup {

    private ClientSetup() {}

    /** Wires cross-layer client hooks (sound, manual, projector tracker). */
    public static void init() {
        // Common-side SoundHooks receives the client's looping-sound function, and ClientActions
        // receives an action that opens the manual screen.
        SoundHooks.install(MachineSounds::loop);
        ClientActions.install(() -> Minecraft.getInstance()
                .setScreen(new ManualScreen()));
        // The projector block entity reports itself to ProjectorRenderer's tracker, which the
        // render and tick hooks below then read.
        BlueprintProjectorBlockEntity.installClientTracker(ProjectorRenderer::track);
    }

    /** Registers screens through the given registration hook. */
    public static void registerScreens(Screens cb) {
        ClientContent.registerScreens(cb);
    }

    /** Registers block-entity renderers through the given hook. */
    public static void registerRenderers(Renderers cb) {
        ClientContent.registerRenderers(cb);
    }

    // ---- per-frame hooks ----

    public static void onRenderLevel(PoseStack pose, Camera cam, float pt) {
        // World-space effects: the projector preview is drawn first, then the detonations, both
        // with the camera and partial tick.
        ProjectorRenderer.render(pose, cam, pt);
        Detonations.render(pose, cam, pt);
    }

    public static void onRenderGui(GuiGraphics g) {
        GogglesOverlay.render(g);
        ProjectorRenderer.renderLabel(g);
        ProjectorRenderer.renderNeeds(g);
        // Flash strength is clamped to 1 and scaled to at most 235 alpha. For example, f = 0.5
        // gives alpha 117 and colour 0x75FFFFFF. Values up to 0.01 draw nothing, and the full
        // flash never reaches full opacity.
        float f = Detonations.screenFlash();
        if (f > 0.01f) {
            int alpha = (int) (Math.min(1f, f) * 235);
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xFFFFFF);
        }
    }

    public static void onClientTick() {
        // AutoTest runs before the effect ticks each client tick.
        AutoTest.tick();
        GogglesOverlay.tick();
        ProjectorRenderer.tick();
        Detonations.tick();
    }

    /** Callback to register {@code MenuScreens} entries. */
    public interface Screens {
        <M extends net.minecraft.world.inventory.AbstractContainerMenu,
                U extends Screen & MenuAccess<M>>
        void register(net.minecraft.world.inventory.MenuType<? extends M> type,
                MenuScreens.ScreenConstructor<M, U> ctor);
    }

    /** Callback to register block-entity renderers. */
    public interface Renderers {
        <T extends net.minecraft.world.level.block.entity.BlockEntity> void register(
                net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> p);
    }
}
