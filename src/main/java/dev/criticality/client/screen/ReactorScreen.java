/*
 * Draws the reactor console from the machine's readout and turns left clicks and drags into
 * command packets for the server. Each frame renderGauges draws only a not-formed notice unless
 * the readout reports running. Otherwise it draws the core map, plant rows, readings, alarm tiles,
 * bank columns and control buttons in turn. renderLabels adds the state badge, and gaugeTooltip
 * picks one tooltip by testing hover regions in a fixed order. Drawing and hit testing share the
 * same layout constants and the flowY/boronY helpers, so moving a control in one place means
 * moving it in the other. The only local input state is the bank being dragged and the last value
 * sent for it.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.platform.Network;
import dev.criticality.reactor.ReactorCommandPacket;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorMenu;
import dev.criticality.reactor.ReactorReadout;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The operator console.
 *
 * <p>Layout, left to right:
 *
 * <ol>
 *   <li>the <b>core map</b> - the lattice seen from above;
 *   <li>the <b>plant</b> - the plant readings, with the flow and boron controls when fitted;
 *   <li>the <b>readings</b> and their alarm tiles, with the pulse or pump button below;
 *   <li>the <b>banks</b> (or drums), the automatic mode and its setpoint, and the
 *       SCRAM / reset / trip row, with the salt button.
 * </ol>
 *
 * <p>Everything shown is read from the machine's readout. Every button sends a command to
 * the server rather than changing the screen's own state; dragging a bank sends each new
 * position as it changes. The panel grows a line's height for every plant line past six.
 */
public class ReactorScreen extends MachineScreen<ReactorMenu> {
    /**
     * Base panel size in pixels; heightFor grows HEIGHT for extra plant lines, and WIDTH also
     * centres the not-formed notice.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 204;

    /** Six plant lines fit the base height; each further line adds one line's height. */
    private static int heightFor(ReactorReadout r) {
        // Counts the same rows drawPlant lays out: 8 plant readings plus flow and boron make 10
        // lines, 4 past six, so the height is 204 + 4 * 10 = 244.
        int lines = r.plant.size() + (r.flowControl ? 1 : 0) + (r.boron ? 1 : 0);
        return HEIGHT + Math.max(0, lines - PLANT_LINES) * PLANT_LINE;
    }

    @Override
    protected void containerTick() {
        // The readout can gain or lose plant lines while the screen is open, so the height is
        // checked every tick rather than once at construction.
        super.containerTick();
        // re-centre whenever the panel's height changes
        int wanted = heightFor(readout());
        // Only the vertical position is recomputed because the width never changes.
        if (wanted != imageHeight) {
            imageHeight = wanted;
            // Integer division, so an odd leftover puts the extra pixel below the panel.
            topPos = (height - imageHeight) / 2;
        }
    }

    /**
     * All positions below are panel-relative. mouseClicked and gaugeTooltip test the same numbers
     * against cursor coordinates offset by leftPos/topPos, so each drawn control and its hit box
     * change together.
     */
    private static final int MAP_X = 8;
    private static final int MAP_Y = 20;
    private static final int MAP_SIZE = 112;
    private static final int READ_X = 128;
    private static final int READ_WIDTH = 108;
    private static final int RODS_X = 244;
    private static final int RODS_Y = 20;
    private static final int ROD_WIDTH = 14;
    private static final int ROD_GAP = 4;
    private static final int ROD_HEIGHT = 80;
    private static final int CONTROLS_WIDTH = 68;
    private static final int AUTO_Y = 116;
    private static final int SETPOINT_Y = 134;
    private static final int SCRAM_Y = 154;
    private static final int RESET_Y = 180;
    private static final int ALARM_Y = 132;
    private static final int PULSE_Y = 184;
    private static final int HALF_BUTTON = 52;
    private static final int SALT_X = 184;
    private static final int PLANT_Y = 138;
    private static final int PLANT_LINE = 10;
    /**
     * The number of plant lines that fit inside the base HEIGHT without growing the panel.
     */
    private static final int PLANT_LINES = 6;
    /**
     * Must equal HALF_BUTTON, where adjustable draws the `<` button, or the boron decrease click
     * would miss the drawn button.
     */
    private static final int BORON_BUTTON_X = 52;
    private static final int BORON_STEP = 50;
    private static final int BORON_BIG_STEP = 250;
    private static final double FLOW_STEP = 0.05;
    private static final double FLOW_BIG_STEP = 0.2;
    private static final double TEMPERATURE_STEP = 10.0;
    private static final double TEMPERATURE_BIG_STEP = 50.0;
    /** Reactivity within this band of zero counts as critical. */
    private static final double CRITICAL_BAND = 1e-4;

    /** A colour per control bank. */
    private static final int[] BANK_COLORS =
            {0xFFE8C040, 0xFF40C4CC, 0xFFCC60C8, 0xFF60CC70};

    /**
     * Index of the bank being dragged, or -1 when none; set on a press over a column and cleared
     * on any release.
     */
    private int draggingBank = -1;
    /**
     * NaN compares unequal to every fraction, so the first moveBank after a press always sends.
     */
    private double lastSent = Double.NaN;

    public ReactorScreen(ReactorMenu menu, Inventory inventory, Component title) {
        // Starts at the base height; containerTick grows the panel once the readout shows more
        // plant lines.
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    private ReactorReadout readout() {
        // Fetched fresh on every call, so each draw, tooltip and click acts on the latest synced
        // values.
        return menu.machine().readout();
    }

    // ------------------------------------------------------------------
    //  The panels
    // ------------------------------------------------------------------

    @Override
    protected void renderGauges(GuiGraphics graphics, int x, int y, float partialTick) {
        ReactorReadout r = readout();
        // An unformed machine shows only the notice; none of the panels or their hit boxes are
        // drawn.
        if (!r.running) {
            graphics.drawCenteredString(font, Component.translatable("gui.criticality.reactor.not_formed"),
                    x + WIDTH / 2, y + 96, 0xFFFF5442);
            return;
        }
        drawMap(graphics, x, y, r);
        drawPlant(graphics, x, y, r);
        drawReadings(graphics, x, y, r);
        drawAlarms(graphics, x, y, r);
        drawRods(graphics, x, y, r);
        drawControls(graphics, x, y, r);
    }

    /** Pixels per lattice cell, sized so the whole core fits the map, but never below two. */
    private int cellSize(ReactorReadout r) {
        // The smaller of the two fits wins: a 9 by 7 lattice gives min(112/9, 112/7) = min(12, 16)
        // = 12 pixels. Math.max(1, ...) keeps a zero width or depth from dividing by zero.
        return Math.max(2, Math.min(MAP_SIZE / Math.max(1, r.width), MAP_SIZE / Math.max(1, r.depth)));
    }

    /** Top-down view of the lattice: channels, banks, reflectors, blanket and the fuel. */
    private void drawMap(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        Draw.well(graphics, x + MAP_X - 1, y + MAP_Y - 1, MAP_SIZE + 2, MAP_SIZE + 2);

        int cell = cellSize(r);
        // A one-pixel gap separates cells only when they are wider than four pixels, so small
        // cells are not swallowed by the gap.
        int gap = cell > 4 ? 1 : 0;
        // Centres the lattice in the map: 9 cells of 12 pixels leave (112 - 108) / 2 = 2 pixels on
        // the left.
        int originX = x + MAP_X + (MAP_SIZE - cell * r.width) / 2;
        int originY = y + MAP_Y + (MAP_SIZE - cell * r.depth) / 2;

        // Fuel zones are numbered by counting 'F' cells in row-major order; mapTooltip recounts
        // the same way, so both must keep this order.
        int zone = 0;
        for (int z = 0; z < r.depth; z++) {
            for (int cx = 0; cx < r.width; cx++) {
                // Row-major index: x varies fastest, one row of width cells per z.
                int index = cx + z * r.width;
                // A lattice string shorter than width * depth leaves the remaining cells drawn as
                // empty '.'.
                char symbol = index < r.lattice.length() ? r.lattice.charAt(index) : '.';
                int px = originX + cx * cell;
                int py = originY + z * cell;
                int size = cell - gap;

                switch (symbol) {
                    case '.' -> graphics.fill(px, py, px + size, py + size, 0xFF08090B);
                    case 'F' -> {
                        // The zone's share of core power times total power gives the local power
                        // that fuelColor ramps over.
                        double share = zone < r.zoneShape.length ? r.zoneShape[zone] : 0;
                        // a negative burnup marks a fuel channel with no element in it
                        boolean empty = r.fuelElements && zone < r.zoneBurnup.length
                                && r.zoneBurnup[zone] < 0;
                        // Incremented before the empty test, so empty channels still use up a zone
                        // number and later zones stay aligned with their arrays.
                        zone++;
                        if (empty) {
                            graphics.fill(px, py, px + size, py + size, 0xFF5D676F);
                            if (size > 2) {
                                graphics.fill(px + 1, py + 1, px + size - 1, py + size - 1, 0xFF1C3350);
                            }
                        } else {
                            graphics.fill(px, py, px + size, py + size, fuelColor(r.power * share));
                        }
                    }
                    case 'M' -> graphics.fill(px, py, px + size, py + size, 0xFF3A4046);
                    case 'B' -> graphics.fill(px, py, px + size, py + size, 0xFF8C8570);
                    case 'C' -> graphics.fill(px, py, px + size, py + size, 0xFF1C3350);
                    case 'R' -> graphics.fill(px, py, px + size, py + size, 0xFF5E656C);
                    default -> {
                        // control bank: its colour, filled down by how far it is inserted
                        int bank = Math.max(0, Math.min(BANK_COLORS.length - 1, symbol - '0'));
                        graphics.fill(px, py, px + size, py + size, 0xFF181B1F);
                        // A bank missing from the insertion array is drawn fully inserted.
                        double insertion = bank < r.insertion.length ? r.insertion[bank] : 1;
                        // The fill grows down from the top: size 11 at insertion 0.5 rounds 5.5 to
                        // 6 pixels.
                        int filled = (int) Math.round(size * insertion);
                        graphics.fill(px, py, px + size, py + filled,
                                Draw.lerpColor(BANK_COLORS[bank], 0xFF000000, 0.35));
                    }
                }
            }
        }
    }

    /** Text colour for a plant reading's level. */
    private static int levelColor(ReactorReadout.Level level) {
        // Any level other than the three listed takes the default neutral text colour.
        return switch (level) {
            case GOOD -> 0xFF6BDB6E;
            case WARNING -> 0xFFFFB234;
            case ALARM -> 0xFFFF5442;
            default -> 0xFFE2E4DA;
        };
    }

    /** The plant readings, followed by the flow and boron controls when fitted. */
    private void drawPlant(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        int top = y + PLANT_Y;
        // The row count heightFor also uses, so the well and the panel height grow together.
        int rows = r.plant.size() + (r.flowControl ? 1 : 0) + (r.boron ? 1 : 0);
        if (rows > 0) {
            // With no plant rows and neither control fitted, no well is drawn at all.
            Draw.well(graphics, x + MAP_X - 3, top - 3, READ_WIDTH + 10, rows * PLANT_LINE + 4);
        }

        for (var reading : r.plant) {
            // Label and value are both translation keys under the plant prefix; the value key
            // carries the reading's own format arguments.
            Component label = Component.translatable("gui.criticality.reactor.plant." + reading.label());
            Component value = Component.translatable(
                    "gui.criticality.reactor.plant." + reading.value(), reading.valueArgs());
            // Labels are capped at 62 pixels. The value gets the rest of the map width less a
            // 4-pixel gap and is right-aligned: a 40-pixel label leaves 112 - 40 - 4 = 68 pixels.
            int labelWidth = Math.min(font.width(label), 62);
            Draw.fitted(graphics, font, label, x + MAP_X, top, labelWidth, 0xFF9CA3A0);
            int valueRoom = MAP_SIZE - labelWidth - 4;
            int valueWidth = Math.min(valueRoom, font.width(value));
            Draw.fitted(graphics, font, value, x + MAP_X + MAP_SIZE - valueWidth, top,
                    valueRoom, levelColor(reading.level()));
            top += PLANT_LINE;
        }

        if (r.flowControl) {
            String value = Format.percent(r.flowDemand);
            // Shown in the warning colour while demand differs from the target by more than half a
            // percent, i.e. while flow is still moving towards it.
            int color = Math.abs(r.flowTarget - r.flowDemand) > 0.005 ? 0xFFFFB234 : 0xFFE2E4DA;
            adjustable(graphics, x, y + flowY(r), "flow", value, color);
        }
        if (r.boron) {
            String value = String.format(Locale.ROOT, "%.0f ppm", r.boronPpm);
            // The alarm colour marks a target above the current concentration with no boric acid
            // left to raise it. Otherwise the warning colour marks any gap over half a ppm.
            int color = r.boronTarget > r.boronPpm + 0.5 && r.boricAcid <= 0
                    ? 0xFFFF5442
                    : Math.abs(r.boronTarget - r.boronPpm) > 0.5 ? 0xFFFFB234 : 0xFFE2E4DA;
            adjustable(graphics, x, y + boronY(r), "boron", value, color);
        }
    }

    /** A row with a `<` button near the centre and a `>` button at its right edge, and the
     *  value in between - the shape every adjustable line on the panel shares. */
    private void adjustable(GuiGraphics graphics, int x, int top, String what, String value, int color) {
        graphics.drawString(font, Component.translatable("gui.criticality.reactor.plant." + what),
                x + MAP_X, top, 0xFF9CA3A0, false);
        // The left button sits at panel x 52 and the right one at 8 + 112 - 9 = 111; mouseClicked
        // tests these same boxes one pixel above the text row.
        button(graphics, x + HALF_BUTTON, top - 1, 9, 9, Component.literal("<"), 0xFF5D676F);
        button(graphics, x + MAP_X + MAP_SIZE - 9, top - 1, 9, 9, Component.literal(">"), 0xFF5D676F);
        // The value is centred on a fixed panel x of 86, between the two buttons, whatever the
        // label's width.
        int centre = x + 86;
        graphics.drawString(font, value, centre - font.width(value) / 2, top, color, false);
    }

    /** Where the flow control sits - directly beneath the plant rows. */
    private int flowY(ReactorReadout r) {
        // Plant rows are PLANT_LINE apart, so the flow line takes the first slot after them: 3
        // readings put it at 138 + 30 = 168.
        return PLANT_Y + r.plant.size() * PLANT_LINE;
    }

    /** Where the boron control sits, below the flow control when both are fitted. */
    private int boronY(ReactorReadout r) {
        // Skips one extra slot when flow control is fitted, so boron always takes the last row.
        return PLANT_Y + (r.plant.size() + (r.flowControl ? 1 : 0)) * PLANT_LINE;
    }

    /** Shift steps on the flow knob are four times larger. */
    private static double flowStep() {
        return hasShiftDown() ? FLOW_BIG_STEP : FLOW_STEP;
    }

    /** Shift steps on the boron knob are five times larger. */
    private static int boronStep() {
        return hasShiftDown() ? BORON_BIG_STEP : BORON_STEP;
    }

    /** Shift steps on the temperature setpoint are five times larger. */
    private static double temperatureStep() {
        return hasShiftDown() ? TEMPERATURE_BIG_STEP : TEMPERATURE_STEP;
    }

    /** Ratio per click of a power setpoint: a quarter of a decade. */
    private static final double SETPOINT_STEP = Math.pow(10, 0.25);

    /**
     * Maps local power to a colour ramp: full power gives (0 + 7) / 7.1 ≈ 0.986, scaled 4.93, a
     * blend 0.93 of the way from the fifth stop to the last. Power at or below 1e-7 clamps to the
     * first stop.
     */
    private static int fuelColor(double localPower) {
        // ramps on a log scale of local power, from dark at 1e-7 to white just above full power
        double t = Math.max(0, Math.min(1, (Math.log10(Math.max(localPower, 1e-9)) + 7.0) / 7.1));
        int[] stops = {0xFF1E1410, 0xFF5A1A0C, 0xFFB03A10, 0xFFF08020, 0xFFFFD070, 0xFFFFFFF0};
        double scaled = t * (stops.length - 1);
        // Capping i at the second-last stop keeps i + 1 inside the array when t is exactly 1.
        int i = Math.min(stops.length - 2, (int) scaled);
        return Draw.lerpColor(stops[i], stops[i + 1], scaled - i);
    }

    /** The instrument readings, each label left and value right, the value coloured red or
     *  amber when it is out of range, followed by a log power meter. */
    private void drawReadings(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        // Shifts the origin into the readings column so each line below uses simple offsets 11
        // pixels apart.
        x += READ_X;
        y += MAP_Y;
        Draw.well(graphics, x - 3, y - 3, READ_WIDTH + 6, 104);
        y += 1;
        line(graphics, x, y, "power", powerText(r.power),
                r.power > 1.05 ? 0xFFFF5442 : 0xFFE2E4DA);
        line(graphics, x, y + 11, "thermal", Format.power(r.thermalPower), 0xFFE2E4DA);
        // Reactivity in dollars; treated as zero when beta is not positive, avoiding a division by
        // zero.
        double dollars = r.beta > 0 ? r.reactivity / r.beta : 0;
        // Very negative reactivity shows as dashes. Otherwise reactivity is shown in pcm as
        // reactivity times 1e5: 0.0012 reads +120 pcm.
        String reactivity = r.reactivity < -0.5 ? "--- pcm"
                : String.format(Locale.ROOT, "%+.0f pcm", r.reactivity * 1e5);
        // The alarm colour applies at one dollar or more, and the warning colour above 0.0005
        // dollars.
        line(graphics, x, y + 22, "reactivity", reactivity,
                dollars >= 1 ? 0xFFFF5442 : dollars > 0.0005 ? 0xFFFFB234 : 0xFFE2E4DA);
        line(graphics, x, y + 33, "startup_rate",
                String.format(Locale.ROOT, "%.2f DPM", r.startupRate),
                r.startupRate > 1 ? 0xFFFF5442 : 0xFFE2E4DA); // over a decade per minute
        line(graphics, x, y + 44, "fuel_temperature",
                Format.celsius(r.averageFuelTemperature), 0xFFE2E4DA);
        line(graphics, x, y + 55, "coolant_temperature",
                Format.celsius(r.outletTemperature), 0xFFE2E4DA);
        line(graphics, x, y + 66, "pressure", Format.pressure(r.pressure), 0xFFE2E4DA);
        line(graphics, x, y + 77, r.heatPipes ? "heat_pipe_load" : "flow",
                Format.percent(r.flow), 0xFFE2E4DA);

        // log power meter, from 1e-8 of rated power upward
        double fraction = (Math.log10(Math.max(r.power, 1e-9)) + 8.0) / 8.2;
        // The meter spans eight decades over an 8.2-decade scale, leaving a little room above
        // rated power. Power 1 fills (0 + 8) / 8.2 ≈ 0.976 and 1e-8 fills 0. The floor of 1e-9
        // keeps the logarithm finite at zero power.
        Draw.horizontalBar(graphics, x, y + 90, READ_WIDTH, 8, fraction,
                r.power > 1.05 ? 0xFFFF5442 : 0xFF4FC8C0);
        // decade ticks under the meter
        for (int decade = 1; decade < 9; decade++) {
            // Decade d sits at d / 8.2 of the bar, matching the meter scale where it marks power
            // 10^(d - 8); decade 8 marks rated power.
            int tick = x + 1 + (int) Math.round((READ_WIDTH - 2) * decade / 8.2);
            graphics.fill(tick, y + 97, tick + 1, y + 99, 0xFF9CA3A0);
        }
    }

    /** One label/value line of the readings; the label is a translation key suffix. */
    private void line(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        // Reading labels sit directly under the reactor prefix, unlike the plant rows, which add a
        // plant segment.
        Component name = Component.translatable("gui.criticality.reactor." + label);
        int labelWidth = Math.min(font.width(name), 62);
        Draw.fitted(graphics, font, name, x, y, labelWidth, 0xFF9CA3A0);
        int valueRoom = READ_WIDTH - labelWidth - 4;
        int valueWidth = Math.min(valueRoom, font.width(value));
        Draw.fitted(graphics, font, Component.literal(value),
                x + READ_WIDTH - valueWidth, y, valueRoom, valueColor);
    }

    /** Power as a percentage, in scientific notation below a tenth of a percent. */
    private static String powerText(double power) {
        // Example: 0.5 gives "50.0 %", while 0.0005 gives 0.05, below the threshold, so it prints
        // "5.0e-02 %".
        double percent = power * 100;
        return percent >= 0.1
                ? String.format(Locale.ROOT, "%.1f %%", percent)
                : String.format(Locale.ROOT, "%.1e %%", percent);
    }

    /** The alarm board: each active alarm as a coloured tile, two per row; emergencies blink.
     *  Alarms past the last row that fits are not shown. */
    private void drawAlarms(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        x += READ_X;
        y += ALARM_Y;
        // Toggles every 400 ms of wall-clock time, independent of ticks or frame rate.
        boolean blink = (System.currentTimeMillis() / 400) % 2 == 0;
        int row = 0;
        // Tiles follow the Alarm enum's declaration order, not severity or the order alarms were
        // raised.
        for (Alarm alarm : Alarm.values()) {
            if (!r.alarm(alarm)) {
                continue;
            }
            // Tile index among active alarms: tiles fill two columns 55 pixels apart and rows 12
            // pixels apart.
            int i = row++;
            int cellX = x + (i % 2) * 55;
            int cellY = y + (i / 2) * 12;
            // With a pulse or pump button shown, tiles 0 to 7 fit in four rows and the ninth
            // active alarm stops the loop; otherwise twelve fit.
            if (i / 2 >= (!r.pulse && !r.pumps ? 6 : 4)) {
                break; // fewer rows fit when the pulse or pump button is shown
            }
            int color = switch (alarm.severity()) {
                case EMERGENCY -> 0xFFFF5442;
                case ALARM -> 0xFFE8702A;
                case WARNING -> 0xFFFFB234;
                default -> 0xFF9CA3A0;
            };
            // Only emergencies blink; tiles of every other severity stay lit.
            boolean lit = alarm.severity() != Alarm.Severity.EMERGENCY || blink;
            // a bordered tile, bright with a highlight along its top when lit, faint otherwise
            graphics.fill(cellX, cellY, cellX + 53, cellY + 11, 0xFF0C0E10);
            graphics.fill(cellX + 1, cellY + 1, cellX + 52, cellY + 10,
                    lit ? Draw.lerpColor(color, 0xFF000000, 0.35)
                            : Draw.lerpColor(color, 0xFF0C0E10, 0.85));
            if (lit) {
                graphics.fill(cellX + 1, cellY + 1, cellX + 52, cellY + 2,
                        Draw.lerpColor(color, 0xFFFFFFFF, 0.35));
            }
            // the alarm name at 0.7 scale, centred on the tile
            graphics.pose().pushPose();
            // Translating to the tile centre before scaling means the negative half width below
            // centres the text in scaled space.
            graphics.pose().translate(cellX + 26.5f, cellY + 3, 0);
            graphics.pose().scale(0.7f, 0.7f, 1);
            Component name = Component.translatable("alarm.criticality." + alarm.name().toLowerCase(Locale.ROOT));
            graphics.drawString(font, name, -font.width(name) / 2, 0,
                    lit ? 0xFFFFFFFF : Draw.lerpColor(color, 0xFF000000, 0.3), false);
            graphics.pose().popPose();
        }
        // Row stays zero only when no alarm is active, so this text and the tiles never appear
        // together.
        if (row == 0) {
            graphics.drawString(font, Component.translatable("gui.criticality.reactor.no_alarms"),
                    x, y, 0xFF6BDB6E, false);
        }
    }

    /** One column per bank (or drum): how far it is inserted as a bar, and its target as a
     *  line across the column. */
    private void drawRods(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        // Columns are capped at MAX_BANKS; bankAt and gaugeTooltip apply the same cap, so every
        // drawn column is clickable and hoverable.
        int banks = Math.min(ReactorControllerBlockEntity.MAX_BANKS, r.insertion.length);
        for (int i = 0; i < banks; i++) {
            int bx = x + RODS_X + i * (ROD_WIDTH + ROD_GAP);
            int by = y + RODS_Y;
            Draw.well(graphics, bx, by, ROD_WIDTH, ROD_HEIGHT);
            // The inner column is 78 pixels tall and fills from the top: insertion 0.25 rounds
            // 19.5 to 20 pixels.
            int doneTop = Math.round((ROD_HEIGHT - 2) * r.insertion[i]);
            graphics.fill(bx + 1, by + 1, bx + ROD_WIDTH - 1, by + 1 + doneTop, BANK_COLORS[i]);
            // the target position
            int targetTop = by + 1 + Math.round((ROD_HEIGHT - 2) * r.target[i]);
            // The target line runs two pixels past each side of the column, the same margin bankAt
            // accepts for clicks.
            graphics.fill(bx - 2, targetTop, bx + ROD_WIDTH + 2, targetTop + 1, 0xFFE2E4DA);
            // in a pulse core the fourth and last bank is labelled as the transient rod
            String label = r.pulse && i == r.insertion.length - 1 && i == 3
                    ? "T"
                    : String.valueOf(i + 1);
            // The label sits 3 pixels below the column.
            graphics.drawCenteredString(font, label, bx + ROD_WIDTH / 2, by + ROD_HEIGHT + 3, 0xFF9CA3A0);
        }
    }

    /** The buttons: automatic control, its setpoint, SCRAM, trip reset and trip enable, and
     *  the pulse, pump and salt buttons when fitted. */
    private void drawControls(GuiGraphics graphics, int x, int y, ReactorReadout r) {
        // The controls share their left edge with the bank columns, and mouseClicked uses RODS_X
        // for the same boxes.
        int column = x + RODS_X;
        button(graphics, column, y + AUTO_Y, CONTROLS_WIDTH, 14,
                Component.translatable(r.auto ? "gui.criticality.reactor.auto" : "gui.criticality.reactor.manual"),
                r.auto ? 0xFF2E7C47 : 0xFF5D676F);

        // The setpoint arrows are 12 by 14; mouseClicked tests these same rectangles.
        button(graphics, column, y + SETPOINT_Y, 12, 14, Component.literal("<"), 0xFF5D676F);
        button(graphics, column + CONTROLS_WIDTH - 12, y + SETPOINT_Y, 12, 14, Component.literal(">"), 0xFF5D676F);
        // the setpoint, as a temperature or as a power
        String setpoint = r.temperatureControl ? Format.celsius(r.setpoint) : powerText(r.setpoint);
        // The setpoint text is highlighted only while automatic control is on.
        graphics.drawCenteredString(font, setpoint,
                column + CONTROLS_WIDTH / 2, y + SETPOINT_Y + 3,
                r.auto ? 0xFF6BDB6E : 0xFF9CA3A0);

        button(graphics, column, y + SCRAM_Y, CONTROLS_WIDTH, 20,
                Component.translatable("gui.criticality.reactor.scram"), 0xFFA82A20);
        // trip reset, and the trip enable toggle
        button(graphics, column, y + RESET_Y, 32, 14,
                Component.translatable("gui.criticality.reactor.reset"), 0xFF5D676F);
        // The button's colour shows whether trips are enabled; a click sends the opposite state.
        button(graphics, column + 36, y + RESET_Y, 32, 14, Component.literal("TRIP"),
                r.tripsEnabled ? 0xFF2E7C47 : 0xFFA82A20);

        if (r.pulse) {
            // With trips enabled, a pulse rod worth more than the limit ($3.50) blocks the pulse.
            boolean blocked = r.tripsEnabled && r.pulseWorth > ReactorControllerBlockEntity.PULSE_LIMIT;
            // A pulse core puts its button across the whole readings width, and the pump button is
            // not drawn then.
            button(graphics, x + READ_X, y + PULSE_Y, READ_WIDTH, 16,
                    Component.translatable(blocked ? "gui.criticality.reactor.pulse_blocked"
                            : "gui.criticality.reactor.pulse"),
                    blocked ? 0xFF5D676F : 0xFFB4720F);
        } else if (r.pumps) {
            // Pumps share the row with the salt button when both are fitted, so the pump button
            // shrinks to half width.
            button(graphics, x + READ_X, y + PULSE_Y, r.salt ? HALF_BUTTON : READ_WIDTH, 16,
                    Component.translatable(r.pumpsOn ? "gui.criticality.reactor.pumps_on"
                            : "gui.criticality.reactor.pumps_off"),
                    r.pumpsOn ? 0xFF2E7C47 : 0xFF5D676F);
        }
        if (r.salt) {
            // Starts at panel x 184, four pixels right of a half-width pump button that ends at
            // 128 + 52 = 180.
            button(graphics, x + SALT_X, y + PULSE_Y, HALF_BUTTON, 16,
                    Component.translatable(r.saltFilled ? "gui.criticality.reactor.salt_fill"
                            : "gui.criticality.reactor.salt_drain"),
                    r.saltFilled ? 0xFF2E7C47 : 0xFFB4720F);
        }
    }

    /** One button in this panel's frame, on this panel's hover test. */
    private void button(GuiGraphics graphics, int x, int y, int width, int height,
                        Component label, int accent) {
        // The hover highlight comes from hoveredAt on the same rectangle the button is drawn in.
        Draw.button(graphics, font, x, y, width, height, label, accent,
                hoveredAt(x, y, width, height));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is drawn even when the machine is not formed; only the badge depends on
        // running.
        drawTitle(graphics, imageWidth / 2);
        ReactorReadout r = readout();
        if (!r.running) {
            return;
        }
        // the state badge, right-aligned so it grows leftwards; a trip names its cause
        Component state;
        int color;
        // A non-negative tripCause means tripped; its index is clamped to the last alarm so an
        // out-of-range value still names an alarm.
        if (r.tripCause >= 0) {
            Alarm cause = Alarm.values()[Math.min(r.tripCause, Alarm.values().length - 1)];
            state = Component.translatable("gui.criticality.reactor.tripped",
                    Component.translatable("alarm.criticality." + cause.name().toLowerCase(Locale.ROOT)));
            color = 0xFFFF5442;
        } else if (r.beta > 0 && r.reactivity >= r.beta) {
            state = Component.translatable("gui.criticality.reactor.state.prompt_critical");
            color = 0xFFFF5442;
        } else if (r.reactivity > CRITICAL_BAND) {
            state = Component.translatable("gui.criticality.reactor.state.supercritical");
            color = 0xFFFFB234;
        } else if (r.reactivity >= -CRITICAL_BAND && r.power > 1e-6) {
            state = Component.translatable("gui.criticality.reactor.state.critical");
            color = 0xFF6BDB6E;
        } else {
            state = Component.translatable("gui.criticality.reactor.state.subcritical");
            color = 0xFF9CA3A0;
        }
        // Right-aligned 11 pixels from the panel edge, so a longer badge extends leftward towards
        // the title.
        graphics.drawString(font, state, imageWidth - 11 - font.width(state), titleLabelY, color, true);
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        ReactorReadout r = readout();
        if (!r.running) {
            return List.of();
        }
        for (int i = 0; i < Math.min(ReactorControllerBlockEntity.MAX_BANKS, r.insertion.length); i++) {
            if (over(RODS_X + i * (ROD_WIDTH + ROD_GAP), RODS_Y, ROD_WIDTH, ROD_HEIGHT, mouseX, mouseY)) {
                // Drums read as turned rather than inserted but report the same insertion value.
                if (r.drum(i)) {
                    return List.of(
                            Component.translatable("gui.criticality.reactor.drum_bank", i + 1),
                            Component.translatable("gui.criticality.reactor.turned",
                                    Format.percent(r.insertion[i])).withStyle(ChatFormatting.GRAY));
                }
                return List.of(
                        Component.translatable("gui.criticality.reactor.bank", i + 1),
                        Component.translatable("gui.criticality.reactor.inserted",
                                Format.percent(r.insertion[i])).withStyle(ChatFormatting.GRAY));
            }
        }
        // These tooltip rectangles match the button sizes drawControls uses, including the
        // half-width pump button when salt is fitted.
        if (r.pulse && over(READ_X, PULSE_Y, READ_WIDTH, 16, mouseX, mouseY)) {
            String worth = String.format(Locale.ROOT, "$%.2f", r.pulseWorth);
            String limit = String.format(Locale.ROOT, "$%.2f", ReactorControllerBlockEntity.PULSE_LIMIT);
            // Over the limit, the message and colour depend on whether trips would block the
            // pulse; otherwise the worth is shown in grey against the limit.
            Component rod = r.pulseWorth > ReactorControllerBlockEntity.PULSE_LIMIT
                    ? Component.translatable(r.tripsEnabled ? "gui.criticality.reactor.pulse_over_limit"
                            : "gui.criticality.reactor.pulse_unlimited", worth, limit)
                            .withStyle(r.tripsEnabled ? ChatFormatting.GOLD : ChatFormatting.RED)
                    : Component.translatable("gui.criticality.reactor.pulse_worth", worth, limit)
                            .withStyle(ChatFormatting.GRAY);
            return List.of(Component.translatable("gui.criticality.reactor.pulse_peak",
                    powerText(r.pulsePeak)), rod);
        }
        if (r.salt && over(SALT_X, PULSE_Y, HALF_BUTTON, 16, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.reactor.salt"),
                    Component.translatable("gui.criticality.reactor.salt_hint").withStyle(ChatFormatting.GRAY));
        }
        if (!r.pulse && r.pumps && over(READ_X, PULSE_Y, r.salt ? HALF_BUTTON : READ_WIDTH, 16, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.reactor.pumps"),
                    Component.translatable("gui.criticality.reactor.pumps_hint").withStyle(ChatFormatting.GRAY));
        }
        for (int i = 0; i < r.plant.size(); i++) {
            // Each row's hover box starts a pixel above its text, matching the button boxes on the
            // control rows.
            if (over(MAP_X, PLANT_Y + i * PLANT_LINE - 1, MAP_SIZE, PLANT_LINE, mouseX, mouseY)) {
                var reading = r.plant.get(i);
                return List.of(
                        Component.translatable("gui.criticality.reactor.plant." + reading.label()),
                        Component.translatable("gui.criticality.reactor.plant." + reading.detail(),
                                reading.detailArgs()).withStyle(ChatFormatting.GRAY));
            }
        }
        if (r.flowControl && over(MAP_X, flowY(r) - 1, MAP_SIZE, PLANT_LINE, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.reactor.plant.flow"),
                    Component.translatable("gui.criticality.reactor.flow.detail",
                            Format.percent(r.flowDemand), Format.percent(r.flowTarget))
                            .withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.criticality.reactor.flow.hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (r.boron && over(MAP_X, boronY(r) - 1, MAP_SIZE, PLANT_LINE, mouseX, mouseY)) {
            return List.of(
                    Component.translatable("gui.criticality.reactor.plant.boron"),
                    Component.translatable("gui.criticality.reactor.boron.detail",
                            String.format(Locale.ROOT, "%.0f", r.boronPpm),
                            String.format(Locale.ROOT, "%.0f", r.boronTarget)).withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.criticality.reactor.boron.tank",
                            String.format(Locale.ROOT, "%.1f", r.boricAcid),
                            String.format(Locale.ROOT, "%.0f", r.boricAcidCapacity)).withStyle(ChatFormatting.GRAY),
                    Component.translatable("gui.criticality.reactor.boron.hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (over(MAP_X, MAP_Y, MAP_SIZE, MAP_SIZE, mouseX, mouseY)) {
            // mapTooltip works in panel coordinates, so the panel's screen offset is removed here.
            return mapTooltip(r, mouseX - leftPos, mouseY - topPos);
        }
        return List.of();
    }

    /** What the hovered cell of the core map is: a bank, a blanket channel, a fuel channel,
     *  or anything else. */
    private List<Component> mapTooltip(ReactorReadout r, int panelX, int panelY) {
        // Same geometry as drawMap, but without the screen offset, so the cursor maps to the cell
        // drawn under it.
        int cell = cellSize(r);
        int originX = MAP_X + (MAP_SIZE - cell * r.width) / 2;
        int originY = MAP_Y + (MAP_SIZE - cell * r.depth) / 2;
        // floorDiv keeps positions left of or above the origin negative: an offset of -3 with
        // 12-pixel cells gives -1, not 0, so the bounds check rejects it.
        int cx = Math.floorDiv(panelX - originX, cell);
        int cz = Math.floorDiv(panelY - originY, cell);
        Component title = Component.translatable("gui.criticality.reactor.core_map");
        Component hint = Component.translatable("gui.criticality.reactor.map_hint").withStyle(ChatFormatting.GRAY);
        if (cx < 0 || cz < 0 || cx >= r.width || cz >= r.depth) {
            return List.of(title, hint);
        }
        int index = cx + cz * r.width;
        char symbol = index < r.lattice.length() ? r.lattice.charAt(index) : '.';
        // Digit cells are banks, numbered from one in the tooltip.
        if (symbol >= '0' && symbol <= '9') {
            return List.of(Component.translatable(r.drum(symbol - '0')
                    ? "gui.criticality.reactor.drum_bank" : "gui.criticality.reactor.bank", symbol - '0' + 1));
        }
        if (symbol == 'B') {
            return List.of(
                    Component.translatable("gui.criticality.reactor.channel.blanket"),
                    Component.translatable("gui.criticality.reactor.channel.blanket_hint")
                            .withStyle(ChatFormatting.GRAY));
        }
        if (symbol != 'F') {
            return List.of(title, hint);
        }
        // which zone this is: fuel zones are numbered in lattice order
        int zone = 0;
        // Recounts 'F' cells before this index in the order drawMap numbers zones, so the tooltip
        // reports the zone drawn in this cell.
        for (int i = 0; i < index; i++) {
            if (r.lattice.charAt(i) == 'F') {
                zone++;
            }
        }
        // A zone past the shape array gets the generic map lines instead of reading off its end.
        if (zone >= r.zoneShape.length) {
            return List.of(title, hint);
        }
        if (r.fuelElements && r.zoneBurnup[zone] < 0) {
            return List.of(
                    Component.translatable("gui.criticality.reactor.channel.empty"),
                    Component.translatable(r.pebbleBed ? "gui.criticality.reactor.channel.empty_hint_pebbles"
                            : "gui.criticality.reactor.channel.empty_hint").withStyle(ChatFormatting.GRAY));
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.criticality.reactor.channel.fuel"));
        lines.add(Component.translatable("gui.criticality.reactor.channel.share", Format.percent(r.zoneShape[zone]))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("gui.criticality.reactor.channel.temperature", Format.celsius(r.zoneFuelTemperature[zone]))
                .withStyle(ChatFormatting.GRAY));
        if (r.fuelElements) {
            lines.add(Component.translatable("gui.criticality.reactor.channel.burnup", Format.percent(r.zoneBurnup[zone]))
                    .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    // ------------------------------------------------------------------
    //  Input
    // ------------------------------------------------------------------

    private void send(int command, int bank, double value) {
        // Each command carries the controller's block position, a command code, a bank index and a
        // value; commands not aimed at one bank pass bank 0.
        Network.sendToServer(new ReactorCommandPacket(menu.machine().getBlockPos(), command, bank, value));
    }

    /** The bank column under the cursor, two pixels wider each side than drawn. */
    private int bankAt(double mouseX, double mouseY, ReactorReadout r) {
        // The hit area adds two pixels on each side, matching the target line's overhang.
        for (int i = 0; i < Math.min(ReactorControllerBlockEntity.MAX_BANKS, r.insertion.length); i++) {
            int bx = RODS_X + i * (ROD_WIDTH + ROD_GAP);
            if (mouseX >= bx - 2 && mouseX < bx + ROD_WIDTH + 2
                    && mouseY >= RODS_Y && mouseY < RODS_Y + ROD_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    /** Map a cursor height onto insertion the way the bars are drawn: zero at the top of
     *  the column, one at the bottom. */
    private void moveBank(int index, double mouseY) {
        // Inverts the bar drawing: mouse y 59 gives (59 - 20 - 1) / 78 ≈ 0.487. Clamping and
        // rounding to hundredths limit a drag to 101 distinct values.
        double fraction = (mouseY - RODS_Y - 1) / (ROD_HEIGHT - 2);
        fraction = Math.round(Math.max(0, Math.min(1, fraction)) * 100) / 100.0;
        // A drag that stays within the same hundredth sends nothing, avoiding a packet per mouse
        // event.
        if (fraction != lastSent) {
            lastSent = fraction;
            send(ReactorControllerBlockEntity.COMMAND_ROD_TARGET, index, fraction); // set bank
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        ReactorReadout r = readout();
        // Only the left button acts on controls, and only while the machine is formed.
        if (button == 0 && r.running) {
            // Panel-relative coordinates, so the hit tests can use the layout constants directly.
            double x = mouseX - leftPos;
            double y = mouseY - topPos;
            int bank = bankAt(x, y, r);
            if (bank >= 0) {
                draggingBank = bank;
                // Reset so the first position of a new drag is sent even if it equals the last
                // value of the previous drag.
                lastSent = Double.NaN;
                moveBank(bank, y);
                return true;
            }
            if (inside(x, y, RODS_X, AUTO_Y, CONTROLS_WIDTH, 14)) {
                // Toggles send the opposite of the state currently shown: 1 to turn on, 0 to turn
                // off.
                send(ReactorControllerBlockEntity.COMMAND_AUTO, 0, r.auto ? 0 : 1);
            } else if (inside(x, y, RODS_X, SETPOINT_Y, 12, 14)) {
                // a temperature setpoint steps in degrees, a power setpoint by a ratio
                send(ReactorControllerBlockEntity.COMMAND_SETPOINT, 0,
                        r.temperatureControl ? r.setpoint - temperatureStep() : r.setpoint / SETPOINT_STEP);
            } else if (inside(x, y, RODS_X + CONTROLS_WIDTH - 12, SETPOINT_Y, 12, 14)) {
                // A power setpoint moves by a quarter decade: 0.5 becomes about 0.889, and four
                // clicks move it one full decade.
                send(ReactorControllerBlockEntity.COMMAND_SETPOINT, 0,
                        r.temperatureControl ? r.setpoint + temperatureStep() : r.setpoint * SETPOINT_STEP);
            } else if (inside(x, y, RODS_X, SCRAM_Y, CONTROLS_WIDTH, 20)) {
                // Bank and value are unused by these single-action commands and sent as zero.
                send(ReactorControllerBlockEntity.COMMAND_SCRAM, 0, 0);
            } else if (inside(x, y, RODS_X, RESET_Y, 32, 14)) {
                send(ReactorControllerBlockEntity.COMMAND_RESET, 0, 0);
            } else if (inside(x, y, RODS_X + 36, RESET_Y, 32, 14)) {
                send(ReactorControllerBlockEntity.COMMAND_TRIPS, 0, r.tripsEnabled ? 0 : 1);
            } else if (r.pulse && inside(x, y, READ_X, PULSE_Y, READ_WIDTH, 16)) {
                // The screen sends the pulse even when the button shows it blocked.
                send(ReactorControllerBlockEntity.COMMAND_PULSE, 0, 0);
            } else if (r.salt && inside(x, y, SALT_X, PULSE_Y, HALF_BUTTON, 16)) {
                send(ReactorControllerBlockEntity.COMMAND_SALT, 0, r.saltFilled ? 0 : 1);
            } else if (!r.pulse && r.pumps && inside(x, y, READ_X, PULSE_Y, r.salt ? HALF_BUTTON : READ_WIDTH, 16)) {
                // Checked only without a pulse core, matching drawControls, which never shows
                // pumps alongside the pulse button.
                send(ReactorControllerBlockEntity.COMMAND_PUMPS, 0, r.pumpsOn ? 0 : 1);
            } else if (r.flowControl && inside(x, y, HALF_BUTTON, flowY(r) - 1, 9, 9)) {
                // flow demand never goes below 20 %
                send(ReactorControllerBlockEntity.COMMAND_FLOW, 0, Math.max(0.2, r.flowTarget - flowStep()));
            } else if (r.flowControl && inside(x, y, MAP_X + MAP_SIZE - 9, flowY(r) - 1, 9, 9)) {
                // The flow target is capped at 100 % before sending.
                send(ReactorControllerBlockEntity.COMMAND_FLOW, 0, Math.min(1.0, r.flowTarget + flowStep()));
            } else if (r.boron && inside(x, y, BORON_BUTTON_X, boronY(r) - 1, 9, 9)) {
                // The boron target is floored at zero ppm; the step size is read when the click
                // happens, so holding shift takes the large step.
                send(ReactorControllerBlockEntity.COMMAND_BORON, 0, Math.max(0, r.boronTarget - boronStep()));
            } else if (r.boron && inside(x, y, MAP_X + MAP_SIZE - 9, boronY(r) - 1, 9, 9)) {
                // The boron target is capped at the readout's maxBoron.
                send(ReactorControllerBlockEntity.COMMAND_BORON, 0, Math.min(r.maxBoron, r.boronTarget + boronStep()));
            } else {
                // A left click that hits no control falls through to the base class without a
                // click sound.
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // Reached only after a control sent its command, so the sound plays once per accepted
            // click.
            click();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingBank >= 0) {
            // The drag continues outside the column; moveBank clamps the position to the column's
            // range.
            moveBank(draggingBank, mouseY - topPos);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any button's release, so a drag cannot survive past its mouse-up.
        draggingBank = -1;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open rectangle: the right and bottom edges are outside, so adjacent boxes never
        // both match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
