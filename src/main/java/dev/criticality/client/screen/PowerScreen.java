package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.power.PowerMenu;
import dev.criticality.content.power.PowerPanel;
import dev.criticality.inspect.Inspection;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidTank;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// The panel for everything that makes power.
///
/// What each panel has to show is the machine's own business, so the screen does not
/// know it. It asks the machine to describe itself and lays out what it is given.
public class PowerScreen extends MachineScreen<PowerMenu> {

    private static final int TOP = 20;

    private static final int GAUGE_HEIGHT = 46;

    private static final int GAUGE_WIDTH = 16;

    /// Distance from one gauge to the next.
    private static final int GAUGE_STEP = 22;

    /// The energy gauge sits at the right; the readings end just before it.
    private static final int ENERGY_X = 152;

    private static final int READOUT_RIGHT = 146;

    /// Tooltip areas, collected fresh each frame by `renderGauges`.
    private final List<Hover> hovers = new ArrayList<>();

    /// The graphics of the frame being drawn, for the gauge callbacks.
    private GuiGraphics currentGraphics;

    /// An area with a tooltip, relative to the panel.
    private record Hover(int x, int y, int width, int height, List<Component> lines) {
    }

    public PowerScreen(PowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        // Cleared first, so areas from the last frame never outlive what they described.
        this.hovers.clear();
        Collector collected = new Collector();
        this.menu.machine().describe(collected);

        int x = 10;

        // A burner is drawn as a flame rather than a gauge.
        if (collected.fire >= 0) {
            drawFire(graphics, left + 11, top + TOP + 12, collected.fire);
        }

        // A burner, or a machine with fuel slots, pushes the first gauge from 10 to 34 to leave
        // room for the flame or slots.
        if (collected.fire >= 0 || this.menu.machine().fuelSlots() != null) {
            x = 34;
        }

        for (Runnable gauge : collected.gauges) {
            // Each gauge reads drawAt when it runs, so it must be set before run(); gauges are 22
            // apart, e.g. 34, 56, 78.
            collected.drawAt = x;
            gauge.run();
            x += GAUGE_STEP;
        }

        if (collected.energy != null) {
            EnergyStorage energy = collected.energy;
            Draw.verticalBar(graphics, left + ENERGY_X, top + TOP, GAUGE_WIDTH, GAUGE_HEIGHT,
                    energy.fillRatio(), 0xFFE0503C);
            Draw.caption(graphics, this.font, Component.literal("FE"),
                    left + ENERGY_X + 8, top + TOP + GAUGE_HEIGHT + 2);
            this.hovers.add(new Hover(ENERGY_X, TOP, GAUGE_WIDTH, GAUGE_HEIGHT, List.of(
                    Component.translatable("gui.criticality.energy"),
                    Component.literal(Format.energy(energy.stored()) + " / " + Format.energy(energy.capacity()))
                            .withStyle(ChatFormatting.GRAY))));
        }

        // And the readout panel gets everything that is left.
        int readX = x + 2;
        // The readout takes what is left before 146, so many gauges shrink it toward zero or
        // below.
        int readWidth = READOUT_RIGHT - readX;
        Draw.well(graphics, left + readX, top + TOP - 1, readWidth, GAUGE_HEIGHT + 2);
        int lineY = top + TOP + 3;

        // The status line, with a rule under it.
        if (collected.status != null) {
            Draw.fitted(graphics, this.font, collected.status, left + readX + 4, lineY, readWidth - 8,
                    collected.statusColor);
            lineY += 12;
            // A faint, mostly transparent rule three pixels under the status text.
            graphics.fill(left + readX + 3, lineY - 3, left + readX + readWidth - 3, lineY - 2, 0x30FFFFFF);
        }

        for (String[] reading : collected.readings) {
            Component label = Component.translatable("gui.criticality.power." + reading[0]);
            Component value = Component.literal(reading[1]);
            int inner = readWidth - 8;
            // A value may take at most half the inner width plus 10, leaving the rest for the
            // label after a 3-pixel gap.
            int valueWidth = Math.min(this.font.width(value), inner / 2 + 10);
            int labelRoom = inner - valueWidth - 3;
            Draw.fitted(graphics, this.font, label, left + readX + 4, lineY, labelRoom, 0xFF9CA3A0);
            Draw.fitted(graphics, this.font, value, left + readX + 4 + inner - valueWidth, lineY,
                    valueWidth, Integer.parseInt(reading[2]));
            lineY += 10;
            // Stop once the well is full.
            if (lineY > top + TOP + GAUGE_HEIGHT - 6) {
                break;
            }
        }
    }

    /// A flickering flame whose height follows the fraction.
    private static void drawFire(GuiGraphics graphics, int x, int y, double fraction) {
        Draw.well(graphics, x, y, 18, 18);

        if (fraction <= 0.0) {
            return;
        }

        // At least 2 rows and at most 14, since fractions above 1 are capped.
        int height = Math.max(2, (int) Math.round(14 * Math.min(1.0, fraction)));
        int base = y + 16;
        // The flicker shifts with time.
        long time = System.currentTimeMillis() / 120L;
        for (int column = 0; column < 12; column++) {
            // Columns are tallest in the middle (5.5) and fall toward the edges; column 0 gets
            // about 0.15 of the height.
            double shape = 1.0 - Math.abs(column - 5.5) / 6.5;
            // Each column moves by -1, 0 or +1, offset per column so they do not move together.
            int flicker = (int) ((time + column * 7) % 3) - 1;
            int columnHeight = Math.max(1, (int) Math.round(height * shape) + flicker);
            int cx = x + 3 + column;
            graphics.fill(cx, base - columnHeight, cx + 1, base, 0xFFE8641A);
            // Inner layers at two-thirds and one-third height give the hot core over the outer
            // flame.
            graphics.fill(cx, base - Math.max(1, columnHeight * 2 / 3), cx + 1, base, 0xFFFF9A2A);
            graphics.fill(cx, base - Math.max(1, columnHeight / 3), cx + 1, base, 0xFFFFE070);
        }
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        // The first area containing the mouse wins, in the order they were added.
        for (Hover hover : this.hovers) {
            if (over(hover.x, hover.y, hover.width, hover.height, mouseX, mouseY)) {
                return hover.lines;
            }
        }
        return List.of();
    }

    /// A machine's tone, as a color.
    private static int toneColor(Inspection.Tone tone) {
        return switch (tone) {
            case GOOD -> 0xFF6BDB6E;
            case WARNING -> 0xFFFFB234;
            case ALARM -> 0xFFFF5442;
            case DIM -> 0xFF9CA3A0;
            default -> 0xFFE2E4DA;
        };
    }

    /// What a machine hands us, collected before it is drawn.
    ///
    /// The gauge x positions are only known once we have them all, so gauges are recorded
    /// as runnable rather than drawn as they arrive.
    private final class Collector implements PowerPanel.Layout {

        final List<Runnable> gauges = new ArrayList<>();
        /**
         * Each reading is label, value and colour, the colour stored as text.
         */
        final List<String[]> readings = new ArrayList<>();
        /**
         * -1 means no fire was reported.
         */
        double fire = -1;
        Component status;
        int statusColor;
        EnergyStorage energy;
        int drawAt;

        @Override
        public void tank(String label, FluidTank tank) {
            gauges.add(() -> {
                int x = this.drawAt;
                // Uses the frame's graphics kept by renderBg, which must already be set when
                // renderGauges runs.
                Draw.fluidGauge(current(), PowerScreen.this.leftPos + x, PowerScreen.this.topPos + TOP,
                        GAUGE_WIDTH, GAUGE_HEIGHT, tank.fluid(0), tank.capacity());
                Component name = Component.translatable("gui.criticality.power." + label);
                Component caption = Component.translatable("gui.criticality.power.caption." + label);
                Draw.caption(current(), PowerScreen.this.font, caption,
                        PowerScreen.this.leftPos + x + 8, PowerScreen.this.topPos + TOP + GAUGE_HEIGHT + 2,
                        19);
                // Hover areas are stored relative to the panel, matching over().
                PowerScreen.this.hovers.add(new Hover(x, TOP, GAUGE_WIDTH, GAUGE_HEIGHT,
                        CombustionBoilerScreen.tank(name, tank)));
            });
        }

        @Override
        public void gauge(String label, double fraction, int color, String value) {
            gauges.add(() -> {
                int x = this.drawAt;
                Draw.verticalBar(current(), PowerScreen.this.leftPos + x, PowerScreen.this.topPos + TOP,
                        GAUGE_WIDTH, GAUGE_HEIGHT, fraction, color);
                Component name = Component.translatable("gui.criticality.power." + label);
                Component caption = Component.translatable("gui.criticality.power.caption." + label);
                Draw.caption(current(), PowerScreen.this.font, caption,
                        PowerScreen.this.leftPos + x + 8, PowerScreen.this.topPos + TOP + GAUGE_HEIGHT + 2,
                        19);
                PowerScreen.this.hovers.add(new Hover(x, TOP, GAUGE_WIDTH, GAUGE_HEIGHT,
                        List.of(name, Component.literal(value).withStyle(ChatFormatting.GRAY))));
            });
        }

        @Override
        public void fire(double fraction) {
            this.fire = Math.max(0, fraction);
        }

        @Override
        public void reading(String label, String value, Inspection.Tone tone) {
            // Stores the colour as a decimal string; renderGauges parses it back with
            // Integer.parseInt.
            this.readings.add(new String[]{label, value, String.valueOf(toneColor(tone))});
        }

        @Override
        public void status(String key, Inspection.Tone tone) {
            this.status = Component.translatable("gui.criticality.power.status." + key);
            this.statusColor = toneColor(tone);
        }

        @Override
        public void energy(EnergyStorage storage) {
            this.energy = storage;
        }

        private GuiGraphics current() {
            return PowerScreen.this.currentGraphics;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Kept for the gauge callbacks, which are not handed the graphics themselves.
        this.currentGraphics = graphics;
        super.renderBg(graphics, partialTick, mouseX, mouseY);
    }
}
