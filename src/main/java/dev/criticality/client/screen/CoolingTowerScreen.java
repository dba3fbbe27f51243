/*
 * Draws the cooling tower panel: warm, makeup and cold tank gauges, a state line and, once the
 * tower is formed, a heat bar with fill and draught lines, plus air and plume readings under the
 * gauges. renderGauges derives the state from the evaporated and rejected figures and stops after
 * the state line while the tower is unformed. gaugeTooltip hit-tests the same constants, reuses
 * CombustionBoilerScreen.tank for the three tanks, and adds a hint for makeup and a description
 * for the heat area.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.cooling.CoolingTowerBlockEntity;
import dev.criticality.content.cooling.CoolingTowerMenu;
import dev.criticality.core.plant.CoolingTower;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// The cooling tower's panel.
///
/// The warm, makeup and cold tanks stand at the sides; between them sit the state, the heat
/// the tower is rejecting, its fill and draught, and the air and plume.
public class CoolingTowerScreen extends MachineScreen<CoolingTowerMenu> {

    private static final int TOP = 22;

    private static final int HEIGHT = 62;

    /**
     * Gauge width; the cold gauge runs from 152 to 168, leaving 8 px at the edge of the 176-wide
     * panel.
     */
    private static final int GAUGE = 16;

    private static final int WARM_X = 8;

    /**
     * Warm spans 8 to 24 and makeup 26 to 42, leaving a 2 px gap.
     */
    private static final int MAKEUP_X = 26;

    private static final int COLD_X = 152;

    /// The centre readout: what the tower is doing and how much heat it rejects.
    private static final int CENTRE_X = 48;

    /**
     * The centre spans 48 to 144, clear of makeup at 42 and cold at 152.
     */
    private static final int CENTRE_WIDTH = 96;

    /**
     * HEAT_Y is measured from the panel top, not from TOP.
     */
    private static final int HEAT_Y = 36;

    public CoolingTowerScreen(CoolingTowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 138);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        CoolingTowerBlockEntity tower = menu.machine();

        Draw.fluidGauge(graphics, left + WARM_X, top + TOP, GAUGE, HEIGHT, tower.warm().fluid(0), tower.warm().capacity());
        Draw.fluidGauge(graphics, left + MAKEUP_X, top + TOP, GAUGE, HEIGHT, tower.makeup().fluid(0), tower.makeup().capacity());
        Draw.fluidGauge(graphics, left + COLD_X, top + TOP, GAUGE, HEIGHT, tower.cold().fluid(0), tower.cold().capacity());

        // The midpoint of the centre area: left + 48 + 48 = left + 96.
        int centre = left + CENTRE_X + CENTRE_WIDTH / 2;

        // The state: wet while water evaporates, dry while heat goes out without it.
        boolean wet = tower.evaporated() > 0.0;
        boolean cooling = tower.rejected() > 0.0;
        // An unformed tower wins over everything. Otherwise no rejected heat gives idle, and
        // rejected heat gives wet if any water evaporated, else dry. For example, rejected 5 with
        // evaporated 0 gives "dry".
        String key = !tower.formedForMenu() ? "incomplete" : (!cooling ? "idle" : (wet ? "wet" : "dry"));
        // The colour follows the same order: red, grey, then green for wet or amber for dry.
        graphics.drawCenteredString(font, Component.translatable("gui.criticality.cooling_tower.status." + key), centre, top + TOP,
                !tower.formedForMenu() ? 0xFFFF5442 : (!cooling ? 0xFF9CA3A0 : (wet ? 0xFF6BDB6E : 0xFFFFB234)));
        // An unformed tower shows only its state line.
        if (!tower.formedForMenu()) {
            return;
        }

        double capacity = tower.capacity();
        // The bar shows rejected over capacity, so 30 of 120 fills a quarter. A capacity of zero
        // or less shows an empty bar instead of dividing by it.
        Draw.horizontalBar(graphics, left + CENTRE_X, top + HEAT_Y, CENTRE_WIDTH, 7,
                capacity > 0.0 ? tower.rejected() / capacity : 0.0, cooling ? 0xFF4FC8C0 : 0xFF9CA3A0);

        // The text sits at HEAT_Y + 11, just under the 7-high bar.
        graphics.drawCenteredString(font,
                Component.translatable("gui.criticality.cooling_tower.heat", Format.power(tower.rejected()), Format.power(capacity)),
                centre, top + HEAT_Y + 11, 0xFFE2E4DA);

        // Fill and draught, under the heat.
        int line = top + TOP + HEAT_Y + 2;
        // line is top + 22 + 36 + 2 = top + 60, below the heat text at top + 47, and the draught
        // line follows 11 px lower.
        graphics.drawString(font, Component.translatable("gui.criticality.cooling_tower.fill", tower.fill()),
                left + CENTRE_X, line, 0xFF9CA3A0, false);
        // The draught comes from the tower height through CoolingTower.draught. It is formatted to
        // two decimals with Locale.ROOT so the decimal point does not change with locale.
        graphics.drawString(font, Component.translatable("gui.criticality.cooling_tower.draught",
                        String.format(Locale.ROOT, "%.2f", CoolingTower.draught(tower.towerHeight())), tower.towerHeight()),
                left + CENTRE_X, line + 11, 0xFF9CA3A0, false);

        // info is top + 22 + 62 + 8 = top + 92, under the gauges.
        int info = top + TOP + HEIGHT + 8;
        graphics.drawString(font, Component.translatable("gui.criticality.cooling_tower.air",
                        Format.celsius(tower.ambientTemperature())),
                left + WARM_X, info, 0xFF9CA3A0, false);
        // The plume is rounded to a whole number and drawn bright only while the tower is wet.
        graphics.drawString(font, Component.translatable("gui.criticality.cooling_tower.plume",
                        String.format(Locale.ROOT, "%.0f", tower.evaporated())),
                left + WARM_X, info + 11, wet ? 0xFFE2E4DA : 0xFF9CA3A0, false);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Leave room to the right of the title.
        drawTitle(graphics, this.imageWidth - titleLabelX - 14);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        CoolingTowerBlockEntity tower = menu.machine();

        if (over(WARM_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cooling_tower.warm"), tower.warm());
        }
        if (over(MAKEUP_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            // The three tank lines are copied into a new list with a fourth hint line that shows
            // 30 percent.
            var lines = CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cooling_tower.makeup"), tower.makeup());
            return List.of(lines.get(0), lines.get(1), lines.get(2),
                    Component.translatable("gui.criticality.cooling_tower.makeup.hint", Format.percent(0.3))
                            .withStyle(ChatFormatting.GOLD));
        }
        if (over(COLD_X, TOP, GAUGE, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cooling_tower.cold"), tower.cold());
        }
        // The area starts one pixel above the bar and runs 20 px down, covering the 7-high bar and
        // the heat text at +11. It is live only when formed, since nothing is drawn there
        // otherwise.
        if (tower.formedForMenu() && over(CENTRE_X, HEAT_Y - 1, CENTRE_WIDTH, 20, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.cooling_tower.heat.name"),
                    Component.translatable("gui.criticality.cooling_tower.heat.hint").withStyle(ChatFormatting.GRAY));
        }
        // With no area under the mouse, the tooltip list is empty.
        return List.of();
    }
}
