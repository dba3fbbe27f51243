/*
 * Draws the steam engine's gauges and the hover text for them. renderGauges reads the menu's block
 * entity and paints the steam tank, energy bar, speed dial, power readout and valve lamp.
 * gaugeTooltip picks the lines for whichever gauge the cursor is over. Both methods place things
 * using the same offset constants, so a gauge moved in one must be moved in the other.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.machine.engine.SteamEngineBlockEntity;
import dev.criticality.content.machine.engine.SteamEngineMenu;
import dev.criticality.util.Format;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The steam engine's face: its steam and power store, its shaft speed against the rated target, and how hard the valve is being opened. */
public class SteamEngineScreen extends MachineScreen<SteamEngineMenu> {
    private static final int TOP = 20;
    private static final int HEIGHT = 46;
    private static final int STEAM_X = 24;
    private static final int ENERGY_X = 134;
    private static final int DIAL_X = 52;
    private static final int DIAL_WIDTH = 74;

    public SteamEngineScreen(SteamEngineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        SteamEngineBlockEntity e = menu.machine();

        // The steam tank's first slot is scaled against a fixed 8000, not against the tank's own
        // capacity.
        Draw.fluidGauge(graphics, left + STEAM_X, top + TOP, 18, HEIGHT, e.steam().fluid(0),
                8000);
        Draw.verticalBar(graphics, left + ENERGY_X, top + TOP, 18, HEIGHT,
                (double) e.energy().stored() / e.energy().capacity(), 0xFFE0503C);
        // Captions are centred on the 18-pixel gauges (offset 9) and sit one pixel below the
        // gauge's bottom edge.
        Draw.caption(graphics, font, Component.translatable("gui.criticality.steam"), left + STEAM_X + 9,
                top + TOP + HEIGHT + 1);
        Draw.caption(graphics, font, Component.literal("FE"), left + ENERGY_X + 9, top + TOP + HEIGHT + 1);

        // Speed as a fraction of rated; the bar's full scale is 1.25x rated.
        double ratio = e.rpm() / e.ratedRpm();
        // The fill is amber above 1.08x rated, green above 0.9x up to 1.08x, and teal at or below
        // 0.9x; for example, 540 rpm against 600 rated is exactly 0.9 and stays teal.
        int fill = ratio > 1.08 ? 0xFFFFB234 : ratio > 0.9 ? 0xFF6BDB6E : 0xFF4FC8C0;
        Draw.horizontalBar(graphics, left + DIAL_X, top + TOP + 1, DIAL_WIDTH, 7, ratio / 1.25, fill);
        // The rated tick sits where a ratio of 1.0 lands on the 72 inner pixels: 72 / 1.25 = 57.6,
        // truncated to 57, plus the 1-pixel border. It spans TOP to TOP + 9, one pixel past each
        // edge of the 7-high bar drawn at TOP + 1.
        int target = left + DIAL_X + 1 + (int) ((DIAL_WIDTH - 2) / 1.25);
        graphics.fill(target, top + TOP, target + 1, top + TOP + 9, 0xFF9CA3A0);

        graphics.drawCenteredString(font, Format.rpm(e.rpm()), left + DIAL_X + DIAL_WIDTH / 2, top + TOP + 12, 0xFFE2E4DA);

        // The factor 0.05 is one tick in seconds at 20 ticks per second, so a power of 2000 with
        // 10 joules per FE shows 100 / 10 = 10 FE. The readout turns green only when power is
        // above 1.
        double fe = e.power() * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        graphics.drawCenteredString(font, Format.energyRate(fe), left + DIAL_X + DIAL_WIDTH / 2, top + TOP + 24,
                e.power() > 1 ? 0xFF6BDB6E : 0xFF9CA3A0);

        // Lit while the valve is open and the engine is running.
        Draw.lamp(graphics, left + DIAL_X + 4, top + TOP + 38, e.valve() > 0.05 && e.isActive(), 0xFF4FC8C0);
        graphics.drawString(font, Component.translatable("gui.criticality.engine.valve", Format.percent(e.valve())),
                left + DIAL_X + 12, top + TOP + 37, 0xFF9CA3A0, false);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        SteamEngineBlockEntity e = menu.machine();
        // Hit boxes use the same offsets and sizes as the drawing, without left or top, and are
        // tested in order, so the first match wins; an empty list means no tooltip.
        if (over(STEAM_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.steam"), e.steam());
        }
        if (over(ENERGY_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.energy"),
                    Component.literal(Format.energy(e.energy().stored()) + " / " + Format.energy(e.energy().capacity()))
                            .withStyle(ChatFormatting.GRAY));
        }
        // The speed box covers the 10 rows from TOP, over the bar and its tick but not the rpm
        // text below it.
        if (over(DIAL_X, TOP, DIAL_WIDTH, 10, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.engine.speed"),
                    Component.translatable("gui.criticality.engine.rated", Format.rpm(e.ratedRpm()))
                            .withStyle(ChatFormatting.GRAY));
        }
        return List.of();
    }
}
