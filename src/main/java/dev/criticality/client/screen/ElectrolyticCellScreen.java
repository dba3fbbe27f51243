/*
 * Draws the electrolytic cell's panel: a water gauge and energy bar on the left, hydrogen and
 * heavy water gauges on the right, and between them a well with the status, an energy rate, a
 * water rate and a lamp. The two rates are fixed figures chosen only by whether the status is
 * RUNNING; they are not read from the block entity. gaugeTooltip hit-tests the same constants,
 * uses CombustionBoilerScreen.tank for the fluids and builds the energy tooltip itself.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.machine.cell.ElectrolyticCellMenu;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// The electrolytic cell's panel.
///
/// Water and energy go in on the left, hydrogen and heavy water come out on the right,
/// and the readout between them says what the cell is doing.
public class ElectrolyticCellScreen extends MachineScreen<ElectrolyticCellMenu> {

    private static final int TOP = 20;

    private static final int HEIGHT = 46;

    /**
     * Water spans 10 to 28, energy 32 to 40, the well 44 to 108, hydrogen 114 to 132 and heavy
     * water 138 to 156.
     */
    private static final int WATER_X = 10;

    private static final int ENERGY_X = 32;

    /// The readout well between the gauges.
    private static final int READ_X = 44;

    private static final int READ_WIDTH = 64;

    private static final int HYDROGEN_X = 114;

    private static final int HEAVY_X = 138;

    public ElectrolyticCellScreen(ElectrolyticCellMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        ElectrolyticCellBlockEntity cell = menu.machine();

        Draw.fluidGauge(graphics, left + WATER_X, top + TOP, 18, HEIGHT, cell.water().fluid(0),
                8000);

        // The 8-wide energy bar is filled by the storage's fill ratio.
        Draw.verticalBar(graphics, left + ENERGY_X, top + TOP, 8, HEIGHT, cell.energy().fillRatio(), 0xFFE0503C);

        Draw.fluidGauge(graphics, left + HYDROGEN_X, top + TOP, 18, HEIGHT, cell.hydrogen().fluid(0),
                8000);
        // Heavy water is scaled against 4000, half the figure used for the other two tanks.
        Draw.fluidGauge(graphics, left + HEAVY_X, top + TOP, 18, HEIGHT, cell.heavyWater().fluid(0),
                4000);

        Draw.caption(graphics, font, Component.translatable("gui.criticality.water"),
                left + WATER_X + 9, top + TOP + HEIGHT + 1);
        // Captions sit at the gauge's horizontal middle: +9 for the 18-wide tanks, +4 for the
        // 8-wide bar.
        Draw.caption(graphics, font, Component.literal("FE"),
                left + ENERGY_X + 4, top + TOP + HEIGHT + 1);
        Draw.caption(graphics, font, Component.literal("H\u2082"),
                left + HYDROGEN_X + 9, top + TOP + HEIGHT + 1);
        Draw.caption(graphics, font, Component.literal("D\u2082O"),
                left + HEAVY_X + 9, top + TOP + HEIGHT + 1);

        // What the cell is doing, and how fast the water is going through it.
        Draw.well(graphics, left + READ_X, top + TOP - 1, READ_WIDTH, HEIGHT + 2);
        ElectrolyticCellBlockEntity.Status status = cell.status();
        boolean running = status == ElectrolyticCellBlockEntity.Status.RUNNING;
        // Green while running, amber when a tank is full, grey for any other status.
        int statusColor = running ? 0xFF6BDB6E : status == ElectrolyticCellBlockEntity.Status.TANK_FULL
                ? 0xFFFFB234 : 0xFF9CA3A0;
        // Text is inset 4 px on each side, giving each line readWidth = 56 px to fit into.
        int reading = left + READ_X + 4;
        int readWidth = READ_WIDTH - 8;
        Draw.fitted(graphics, font,
                Component.translatable("gui.criticality.cell.status." + status.name().toLowerCase(Locale.ROOT)),
                reading, top + TOP + 3, readWidth, statusColor);
        // The energy rate shows 100 while running and 0 otherwise.
        Draw.fitted(graphics, font, Component.literal(Format.energyRate(running ? 100.0 : 0.0)),
                reading, top + TOP + 16, readWidth, running ? 0xFFE0503C : 0xFF9CA3A0);
        // Millibuckets per second.
        double perSecond = running ? 5 : 0;
        // 5 mB a second while running, else 0; Math.round turns the double into a whole number for
        // Format.millibuckets.
        Draw.fitted(graphics, font,
                Component.translatable("gui.criticality.cell.rate", Format.millibuckets(Math.round(perSecond))),
                reading, top + TOP + 27, readWidth, running ? 0xFF4FC8C0 : 0xFF9CA3A0);
        // The lamp sits at the well's right edge, 44 + 64 − 9 = 99 px from the panel's left, and
        // is lit only while running.
        Draw.lamp(graphics, left + READ_X + READ_WIDTH - 9, top + TOP + 3, running, 0xFF6BDB6E);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        ElectrolyticCellBlockEntity cell = menu.machine();
        // None of these areas overlap, so the first match decides the tooltip.
        if (over(WATER_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.water"), cell.water());
        }
        if (over(HEAVY_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cell.heavy_water"), cell.heavyWater());
        }
        if (over(HYDROGEN_X, TOP, 18, HEIGHT, mouseX, mouseY)) {
            return CombustionBoilerScreen.tank(Component.translatable("gui.criticality.power.hydrogen"), cell.hydrogen());
        }
        // The energy tooltip shows stored over capacity, then the fixed draw rate of 100.
        if (over(ENERGY_X, TOP, 8, HEIGHT, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.energy"),
                    Component.literal(Format.energy(cell.energy().stored()) + " / " + Format.energy(cell.energy().capacity()))
                            .withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.criticality.cell.draw",
                            Format.energyRate(100.0)).withStyle(ChatFormatting.DARK_AQUA));
        }
        // Outside the four gauges the list is empty.
        return List.of();
    }
}
