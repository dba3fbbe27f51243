/*
 * Draws the calciner's panel from the block entity that the menu exposes. The panel has a gas
 * gauge with a caption, a progress arrow, a burn flame drawn by CombustionBoilerScreen, and a
 * coloured status line. It also answers hover tooltips for the gas gauge and the arrow. Drawing
 * and hover testing read the same offset constants, so the gauge and the arrow stay aligned with
 * their hover areas.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.machine.calciner.CalcinerBlockEntity;
import dev.criticality.content.machine.calciner.CalcinerMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Calciner: its gas tank, the burn flame, the progress arrow and a status line.
 */
public class CalcinerScreen extends MachineScreen<CalcinerMenu> {

    /**
     * Offsets are relative to the panel's top-left corner. renderGauges adds left and top to them,
     * while gaugeTooltip passes the same values to over unchanged.
     */
    private static final int TOP = 20, HEIGHT = 46;
    private static final int GAS_X = 134;
    private static final int PROGRESS_X = 66, PROGRESS_Y = 42, PROGRESS_WIDTH = 32;

    public CalcinerScreen(CalcinerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
    }

    @Override
    protected void renderGauges(GuiGraphics gui, int left, int top, float partialTick) {
        CalcinerBlockEntity kiln = menu.machine();

        // The gauge fill is scaled against a fixed 8000 rather than a capacity read from the tank.
        Draw.fluidGauge(gui, left + GAS_X, top + TOP, 18, HEIGHT, kiln.gas().fluid(0), 8000);

        Draw.arrow(gui, left + PROGRESS_X, top + PROGRESS_Y - 1, PROGRESS_WIDTH,
                kiln.progressFraction(), 0xFFFF8A2A);

        // x + 9 is the middle of the 18-wide gauge, and the caption sits one pixel below the
        // gauge's bottom edge.
        Draw.caption(gui, font, Component.translatable("gui.criticality.calciner.gas"),
                left + GAS_X + 9, top + TOP + HEIGHT + 1);
        CombustionBoilerScreen.drawFlame(gui, left + 44 + 2, top + 39,
                kiln.burnFraction(), kiln.isActive());

        CalcinerBlockEntity.Status status = kiln.status();
        // Calcining shows green, the three blocked states show amber, and any other status shows
        // grey.
        int color = switch (status) {
            case CALCINING -> 0xFF6BDB6E;
            case NO_FUEL, TANK_FULL, OUTPUT_FULL -> 0xFFFFB234;
            default -> 0xFF9CA3A0;
        };
        // The key is built from the lower-cased enum name, so OUTPUT_FULL gives
        // gui.criticality.calciner.status.output_full and every Status constant needs a matching
        // translation. Locale.ROOT keeps the lower-casing the same in every locale.
        gui.drawCenteredString(font,
                Component.translatable("gui.criticality.calciner.status."
                        + status.name().toLowerCase(Locale.ROOT)),
                left + 89, top + TOP, color);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        CalcinerBlockEntity kiln = menu.machine();
        if (over(GAS_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.calciner.gas"), kiln.gas());
        }
        // The fraction is rounded to a whole percent, so 0.456 shows as 46.
        if (over(PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, 7, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.calciner.progress",
                    Math.round(kiln.progressFraction() * 100.0)));
        }
        return List.of();
    }
}
