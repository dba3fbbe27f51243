/*
 * Draws a turbine's four tanks, power store, speed bar, valve and exhaust readouts and its rotor
 * and condenser details, and supplies hover text for the same regions. renderGauges always paints
 * the tanks, the energy bar and the status line, then stops unless the controller reports
 * formedForMenu. gaugeTooltip follows the same split, so centre tooltips appear only over things
 * that were drawn. ventReason feeds the exhaust tooltip, and perTick serves both the drawing and
 * the tooltips.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;
import dev.criticality.content.turbine.TurbineControllerBlockEntity.Status;
import dev.criticality.content.turbine.TurbineMenu;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The turbine's face: each flow in and out as a tank, the power store, the shaft speed against the band that matters, and whether the
 * condenser is keeping up.
 */
public class TurbineScreen extends MachineScreen<TurbineMenu> {
    private static final int TOP = 22;
    private static final int HEIGHT = 62;
    private static final int GAUGE = 16;

    private static final int STEAM_X = 8;
    private static final int COOLING_X = 26;
    private static final int WARM_X = 44;
    private static final int CONDENSATE_X = 134;
    private static final int ENERGY_X = 152;

    private static final int CENTRE_X = 64;
    private static final int CENTRE_WIDTH = 66;
    private static final int SPEED_Y = 34;
    private static final int PRESSURE_Y = 76;
    /** The speed bar's full scale, as a multiple of rated speed. */
    private static final double SPEED_SCALE = 1.25;

    public TurbineScreen(TurbineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 138);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        TurbineControllerBlockEntity t = menu.machine();

        // Each tank is scaled against its own capacity, so equal fill heights in two columns need
        // not mean equal amounts.
        Draw.fluidGauge(graphics, left + STEAM_X, top + TOP, GAUGE, HEIGHT,
                t.steam().fluid(0), t.steam().capacity());
        Draw.fluidGauge(graphics, left + COOLING_X, top + TOP, GAUGE, HEIGHT,
                t.coolingWater().fluid(0), t.coolingWater().capacity());
        Draw.fluidGauge(graphics, left + WARM_X, top + TOP, GAUGE, HEIGHT,
                t.warmWater().fluid(0), t.warmWater().capacity());
        Draw.fluidGauge(graphics, left + CONDENSATE_X, top + TOP, GAUGE, HEIGHT,
                t.condensate().fluid(0), t.condensate().capacity());
        Draw.verticalBar(graphics, left + ENERGY_X, top + TOP, GAUGE, HEIGHT,
                t.energy().fillRatio(), 0xFFE0503C);

        // This is the horizontal centre of the middle column: 64 + 66 / 2 = 97 pixels from left.
        int cx = left + CENTRE_X + CENTRE_WIDTH / 2;

        Status status = t.status();
        // The key comes from the enum name lowercased with the root locale, so RUNNING always maps
        // to the status.running key whatever the player's language.
        graphics.drawCenteredString(font, Component.translatable("gui.criticality.turbine.status." + status.name().toLowerCase(Locale.ROOT)),
                cx, top + TOP, statusColor(status));

        // An unformed turbine shows only the tanks, the energy bar and the status; everything
        // below uses the formed turbine's readings.
        if (!t.formedForMenu()) {
            return;
        }

        double ratio = t.rpm() / TurbineControllerBlockEntity.RATED_RPM;
        // Order matters here: above TRIP_RPM is red even when the ratio checks would pass. After
        // that, above 1.02x rated is amber, from 0.85x up is green, and below 0.85x is teal.
        int fill = t.rpm() > TurbineControllerBlockEntity.TRIP_RPM ? 0xFFFF5442
                : ratio > 1.02 ? 0xFFFFB234
                : ratio >= 0.85 ? 0xFF6BDB6E
                : 0xFF4FC8C0;
        int barX = left + CENTRE_X;
        int barY = top + SPEED_Y;
        Draw.horizontalBar(graphics, barX, barY, CENTRE_WIDTH, 7, ratio / SPEED_SCALE, fill);
        // Rated speed and the over speed limit, drawn where the bar crosses them.
        mark(graphics, barX, barY, 0.80, 0xFF9CA3A0);
        // At rated speed the bar is 1 / 1.25 = 0.80 full, which places the first mark; the second
        // mark sits at 1.1x rated, which is 1.1 / 1.25 = 0.88 of the bar.
        mark(graphics, barX, barY, 1.1 / SPEED_SCALE, 0xFFFF5442);

        graphics.drawCenteredString(font, Format.rpm(t.rpm()), cx, top + TOP + 22, 0xFFE2E4DA);

        // The factor 0.05 is one tick in seconds at 20 ticks per second, so a power of 4000 with
        // 10 joules per FE reads 200 / 10 = 20 FE.
        double fe = t.power() * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble();
        graphics.drawCenteredString(font, Format.energyRate(fe), cx, top + TOP + 33,
                t.power() > 1 ? 0xFF6BDB6E : 0xFF9CA3A0);

        Draw.lamp(graphics, barX + 2, top + TOP + 45, t.valve() > 0.02, 0xFF4FC8C0);
        graphics.drawString(font, Component.translatable("gui.criticality.engine.valve", Format.percent(t.valve())),
                barX + 10, top + TOP + 44, 0xFF9CA3A0, false);

        double pressure = t.backPressure();
        // Any venting turns the colour red, overriding the amber shown for back pressure above
        // 50000. The lamp is always lit and only its colour changes.
        int pressureColor = t.vented() > 0 ? 0xFFFF5442 : pressure > 50000.0 ? 0xFFFFB234
                : 0xFF4FC8C0;
        Draw.lamp(graphics, barX + 2, top + PRESSURE_Y + 1, true, pressureColor);
        graphics.drawString(font, Component.translatable("gui.criticality.turbine.exhaust", Format.pressure(pressure)),
                barX + 10, top + PRESSURE_Y, 0xFF9CA3A0, false);

        // The four text lines start 8 pixels below the gauges (TOP + HEIGHT + 8 = 92 from top) and
        // step down 11 pixels each.
        int y = top + TOP + HEIGHT + 8;
        graphics.drawString(font, Component.translatable("gui.criticality.turbine.flow",
                perTick(t.flow()), perTick(t.maxFlow())), left + 8, y, 0xFF9CA3A0, false);
        graphics.drawString(font, Component.translatable("gui.criticality.turbine.rotor",
                t.blades(), t.coils()), left + 8, y + 11, 0xFF9CA3A0, false);
        graphics.drawString(font, Component.translatable("gui.criticality.turbine.condenser", t.tubes()),
                left + 8, y + 22, 0xFF9CA3A0, false);
        // The rating is converted with the same 0.05 and JOULES_PER_FE factors as the live power,
        // so the two readouts compare directly.
        graphics.drawString(font, Component.translatable("gui.criticality.turbine.rating",
                Format.energyRate(t.rating() * 0.05 / CriticalityConfig.JOULES_PER_FE.getAsDouble())),
                left + 8, y + 33, 0xFF9CA3A0, false);
    }

    private static String perTick(double kilogramsPerSecond) {
        // The value is multiplied by 1000, then by 0.05 (one tick at 20 ticks per second), and
        // rounded with no decimals; 2 gives 2000 * 0.05 = 100 and prints 100. The root locale
        // keeps the digits the same in every language.
        return String.format(java.util.Locale.ROOT, "%.0f", kilogramsPerSecond / 0.001 * 0.05);
    }

    private static void mark(GuiGraphics graphics, int x, int y, double fraction, int color) {
        // The fraction is clamped to 1 so a mark never passes the bar's right end. Across the 64
        // inner pixels, 0.80 gives round(51.2) = 51 and 0.88 gives round(56.32) = 56, each shifted
        // one pixel for the border. The tick runs from y - 1 to y + 8, one pixel beyond each edge
        // of the 7-high bar.
        int mx = x + 1 + (int) Math.round((CENTRE_WIDTH - 2) * Math.min(1.0, fraction));
        graphics.fill(mx, y - 1, mx + 1, y + 8, color);
    }

    private static int statusColor(Status status) {
        return switch (status) {
            case RUNNING -> 0xFF6BDB6E;
            case SPINNING_UP -> 0xFF4FC8C0;
            case NO_LOAD -> 0xFFFFB234;
            case TRIPPED, INCOMPLETE -> 0xFFFF5442;
            // Any status not listed above falls back to grey.
            default -> 0xFF9CA3A0;
        };
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title is drawn here, with no other label; the width argument is the image width
        // less titleLabelX and 14.
        drawTitle(graphics, imageWidth - titleLabelX - 14);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        TurbineControllerBlockEntity t = menu.machine();
        // Tanks and energy are tested before the formed check because they are drawn either way;
        // the first region that matches wins.
        if (over(STEAM_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.steam"), t.steam());
        }
        if (over(COOLING_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.turbine.cooling_water"), t.coolingWater());
        }
        if (over(WARM_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.turbine.warm_water"), t.warmWater());
        }
        if (over(CONDENSATE_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.turbine.condensate"), t.condensate());
        }
        if (over(ENERGY_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.energy"),
                    Component.literal(Format.energy(t.energy().stored()) + " / " + Format.energy(t.energy().capacity()))
                            .withStyle(ChatFormatting.GRAY));
        }
        // This matches the early return in renderGauges, so no tooltip appears over the empty
        // centre of an unformed turbine.
        if (!t.formedForMenu()) {
            return List.of();
        }
        // The speed box starts one row above the bar and is 10 rows tall, covering the marks that
        // stick out one pixel above and below it.
        if (over(CENTRE_X, SPEED_Y - 1, CENTRE_WIDTH, 10, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.turbine.speed"),
                    Component.translatable("gui.criticality.turbine.speed_limits", Format.rpm(TurbineControllerBlockEntity.RATED_RPM),
                            Format.rpm(TurbineControllerBlockEntity.TRIP_RPM)).withStyle(ChatFormatting.GRAY));
        }
        if (over(CENTRE_X, PRESSURE_Y - 1, CENTRE_WIDTH, 10, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.criticality.turbine.back_pressure"));
            lines.add(Component.translatable("gui.criticality.turbine.back_pressure.hint").withStyle(ChatFormatting.GRAY));
            // Venting lines are added only while steam is being vented, and the amount uses the
            // same per-tick form as the flow line.
            if (t.vented() > 0) {
                lines.add(Component.translatable("gui.criticality.turbine.venting", perTick(t.vented()))
                        .withStyle(ChatFormatting.RED));
                lines.add(Component.translatable("gui.criticality.turbine.vent_reason." + ventReason(t))
                        .withStyle(ChatFormatting.GOLD));
            }
            return lines;
        }
        return List.of();
    }

    /** Names why exhaust steam is being vented. */
    private static String ventReason(TurbineControllerBlockEntity t) {
        // Whether the cooling tank holds cooling water decides, further down, whether a full
        // warm-water tank counts as a backed-up loop.
        boolean closed = ModFluids.COOLING_WATER.is(t.coolingWater().fluid());
        // The checks run in order and the first true one names the cause: with no tubes the answer
        // is no_condenser even if the hotwell is also full. Only when none of them hold is the
        // turbine called overloaded. The result is appended to the vent_reason translation key.
        if (t.tubes() == 0) {
            return "no_condenser";
        }
        if (t.condensate().space() == 0) {
            return "hotwell_full";
        }
        if (t.coolingWater().isEmpty()) {
            return "no_cooling_water";
        }
        if (closed && t.warmWater().space() == 0) {
            return "loop_backed_up";
        }
        return "overloaded";
    }
}
