/*
 * Draws the boiler panel: a water gauge, a thermometer with a boiling mark, a steam gauge, and a
 * centre readout of status, temperature and flame, with captions under each gauge. renderGauges
 * reads the block entity through the menu on every call. gaugeTooltip hit-tests the same
 * panel-relative constants to choose a tooltip. The static tank helper builds a three-line tank
 * tooltip that the other screens reuse, and drawFlame is static because it needs no screen state.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.machine.boiler.CombustionBoilerMenu;
import dev.criticality.platform.Platform;
import dev.criticality.transfer.FluidTank;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The boiler's panel. */
public class CombustionBoilerScreen extends MachineScreen<CombustionBoilerMenu> {

    /**
     * TOP and HEIGHT are shared by drawing and hit-testing, so a gauge moved here stays in step
     * with its tooltip area.
     */
    private static final int TOP = 20;
    private static final int HEIGHT = 46;

    private static final int WATER_X = 24;
    private static final int THERMOMETER_X = 46;
    private static final int STEAM_X = 134;

    public CombustionBoilerScreen(CombustionBoilerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        CombustionBoilerBlockEntity boiler = menu.machine();

        // The gauge is scaled against a fixed 8000 rather than the tank's own capacity.
        Draw.fluidGauge(graphics, left + WATER_X, top + TOP, 18, HEIGHT, boiler.water().fluid(0),
                8000);

        // Temperature, with the scale starting at 0 °C (273.15 K).
        Draw.thermometer(graphics, left + THERMOMETER_X, top + TOP, 7, HEIGHT,
                boiler.temperature(), 273.15, CombustionBoilerBlockEntity.MAX_DISPLAY_TEMPERATURE);

        // The boiling mark: where the water turns to steam.
        double boilingFraction = (boiler.boilingPoint() - 273.15)
                / (CombustionBoilerBlockEntity.MAX_DISPLAY_TEMPERATURE - 273.15);
        // The fraction maps onto the 44 inner pixels, measured down from the top: fraction 0 puts
        // the mark 45 px below top + TOP, and 0.5 puts it 1 + 22 = 23 px below. Nothing clamps the
        // fraction, so a boiling point outside the scale lands the mark outside the thermometer.
        int markTop = top + TOP + 1 + (int) ((HEIGHT - 2) * (1.0 - boilingFraction));
        // A two-pixel tick just left of the thermometer, one pixel tall.
        graphics.fill(left + THERMOMETER_X - 2, markTop, left + THERMOMETER_X, markTop + 1, 0xFF4FC8C0);

        Draw.fluidGauge(graphics, left + STEAM_X, top + TOP, 18, HEIGHT, boiler.steam().fluid(0),
                8000);

        // The centre: what the boiler is doing, what it is at, and the fire.
        CombustionBoilerBlockEntity.Status status = boiler.status();
        // Any status not named here falls to the grey default.
        int statusColor = switch (status) {
            case BOILING -> 0xFF6BDB6E;
            case HEATING, VENTING, NO_WATER -> 0xFFFFB234;
            case DRY_FIRING -> 0xFFFF5442;
            default -> 0xFF9CA3A0;
        };
        // The key comes from the lower-cased enum name, using Locale.ROOT so the result does not
        // depend on the player's locale: DRY_FIRING becomes
        // gui.criticality.boiler.status.dry_firing.
        Component statusName = Component.translatable(
                "gui.criticality.boiler.status." + status.name().toLowerCase(Locale.ROOT));
        // x = left + 89 sits near the middle of the 176-wide panel, in line with the 12-wide flame
        // drawn from left + 82.
        graphics.drawCenteredString(font, statusName, left + 89, top + TOP, statusColor);
        graphics.drawCenteredString(font, Format.celsius(boiler.temperature()),
                left + 89, top + TOP + 10, 0xFFE2E4DA);

        // Drawn whenever the panel renders; drawFlame itself decides whether anything burns.
        drawFlame(graphics, left + 82, top + TOP + 19, boiler.burnFraction(), boiler.isActive());

        Draw.caption(graphics, font, Component.translatable("gui.criticality.water"),
                left + WATER_X + 9, top + TOP + HEIGHT + 1);
        // Caption x is the gauge x plus half its width: +9 for the 18-wide tanks, +3 for the
        // 7-wide thermometer.
        Draw.caption(graphics, font, Component.literal("\u00B0C"), left + THERMOMETER_X + 3, top + TOP + HEIGHT + 1);
        Draw.caption(graphics, font, Component.translatable("gui.criticality.steam"),
                left + STEAM_X + 9, top + TOP + HEIGHT + 1);
    }

    /** A little flame that flares with the burn. */
    static void drawFlame(GuiGraphics graphics, int x, int y, double burn, boolean lit) {
        // The well is one pixel larger than the 12 by 9 flame area on every side, and it is drawn
        // even when unlit.
        Draw.well(graphics, x - 1, y - 1, 14, 11);
        // An unlit boiler, or a burn of zero or less, leaves the well empty.
        if (!lit || burn <= 0) {
            return;
        }
        // Rows are round(9 × burn), at least 1: burn 0.5 gives round(4.5) = 5 rows. A burn of up
        // to 1 gives at most 9 rows, one for each entry in widths.
        int height = Math.max(1, (int) Math.round(9 * burn));
        // Widths shrink upward so the stacked rows taper into a flame.
        int[] widths = {12, 12, 10, 10, 8, 8, 6, 4, 2};
        for (int row = 0; row < height; row++) {
            int width = widths[row];
            // Each row is centred in 12 px: width 8 gives offset 2.
            int offset = (12 - width) / 2;
            // Heat runs from 0.95 at the base down by 0.07 a row, to 0.39 at row 8.
            int hue = Draw.heatColor(0.95 - 0.07 * row);
            // Rows stack upward from y + 8, so row 0 is the base.
            graphics.fill(x + offset, y + 8 - row, x + offset + width, y + 9 - row, hue);
        }
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        CombustionBoilerBlockEntity boiler = menu.machine();
        // The three areas do not overlap, and the first one that contains the mouse supplies the
        // tooltip.
        if (over(WATER_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return tank(Component.translatable("gui.criticality.water"), boiler.water());
        }
        if (over(STEAM_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return tank(Component.translatable("gui.criticality.steam"), boiler.steam());
        }
        if (over(THERMOMETER_X, TOP, 7, HEIGHT, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.temperature"),
                    Component.literal(Format.celsius(boiler.temperature())).withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.criticality.boiler.boiling_point",
                            Format.celsius(boiler.boilingPoint())).withStyle(ChatFormatting.DARK_AQUA));
        }
        // Outside all three gauges the list is empty.
        return List.of();
    }

    /** A tank's tooltip: what is in it, and how much. */
    static List<Component> tank(Component name, FluidTank tank) {
        // An empty tank shows the translated "empty" line in place of a fluid name.
        Component contents = tank.isEmpty()
                ? Component.translatable("gui.criticality.empty")
                : Platform.fluidName(tank.fluid());
        // The result always has exactly three lines: name, contents, and amount over capacity.
        // CoolingTowerScreen reads them back by index 0 to 2.
        return List.of(
                name,
                contents.copy().withStyle(ChatFormatting.GRAY),
                Component.literal(Format.millibuckets(tank.amount()) + " / "
                        + Format.millibuckets(tank.capacity())).withStyle(ChatFormatting.GRAY));
    }
}
