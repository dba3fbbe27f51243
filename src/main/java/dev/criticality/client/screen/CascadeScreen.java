/*
 * Draws the enrichment cascade panel and turns clicks into commands for its block entity. During
 * each render, button() both draws a control and records its screen rectangle together with the
 * command and value it sends. mouseClicked later walks that list, so a click reaches only buttons
 * drawn in the latest frame. Readouts on the left come from the block entity and from Enrichment
 * formulas applied to the feed, product and tails assays. On the right, three tank gauges and an
 * energy bar share their rectangles with gaugeTooltip and the shift-click emptying in
 * mouseClicked.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.fuel.CascadeBlockEntity;
import dev.criticality.content.fuel.CascadeMenu;
import dev.criticality.core.fuel.Enrichment;
import dev.criticality.network.MachineCommandPacket;
import dev.criticality.platform.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The gas-centrifuge cascade. Controls and readouts run in a <b>single column</b> down the left;
 * a row of gauge columns on the right shows <b>feed, product, tails, then the energy bar</b>.
 */
public class CascadeScreen extends MachineScreen<CascadeMenu> {

    /**
     * Panel size handed to the superclass; the gauge offsets below are relative to the panel's
     * top-left corner.
     */
    private static final int WIDTH = 236, HEIGHT = 178;
    private static final int GAUGE_Y = 30, GAUGE_HEIGHT = 118;
    private static final int FEED_X = 150, PRODUCT_X = 170, TAILS_X = 190, ENERGY_X = 212;
    /**
     * Fill colours: neutral for plain buttons, green for start and the selected grade, red for
     * stop.
     */
    private static final int BUTTON = 0xFF5D676F, ON = 0xFF2E7C47, OFF = 0xFFA82A20;

    /**
     * One clickable rectangle in absolute screen coordinates, with the command and value it sends.
     * contains is half-open, so a hit at x 100 with width 40 covers 100 through 139 and two
     * touching buttons never share an edge pixel.
     */
    private record Hit(int x, int y, int width, int height, int command, int value) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    /**
     * Rebuilt every frame by button() and read by mouseClicked.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Mouse position from the latest render, which button() uses to choose the hover look.
     */
    private int mouseX, mouseY;

    public CascadeScreen(CascadeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Cleared before drawing, so no rectangle from an earlier frame can still take clicks.
        // This includes buttons that disappear once the cascade stops being formed.
        hits.clear();
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * x and y are panel-relative. Adding leftPos and topPos here lets a stored Hit be compared
     * directly with raw mouse coordinates. Every button is 13 pixels tall.
     */
    private void button(GuiGraphics graphics, int x, int y, int width, Component label, int fill,
                        int command, int value) {
        Hit hit = new Hit(leftPos + x, topPos + y, width, 13, command, value);
        hits.add(hit);
        Draw.button(graphics, font, hit.x(), hit.y(), width, 13, label, fill, hit.contains(mouseX, mouseY));
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int left, int top, float partialTick) {
        CascadeBlockEntity cascade = menu.machine();
        int x = 8;

        // An unformed cascade shows only a warning. Returning here draws no buttons, so hits stays
        // empty and clicks fall through to the tank checks and the superclass.
        if (!cascade.formedForMenu()) {
            graphics.drawString(font, Component.translatable("gui.criticality.cascade.not_formed"),
                    left + x, top + 22, 0xFFFFB234, false);
            return;
        }

        CascadeBlockEntity.Status status = cascade.status();
        // The status text is fitted into 134 pixels. Enriching shows green, spinning up, coasting
        // and stopped show grey, and any other status shows amber.
        Draw.fitted(graphics, font, Component.translatable("gui.criticality.cascade.status."
                + status.name().toLowerCase(Locale.ROOT)), left + x, top + 20, 134,
                switch (status) {
                    case ENRICHING -> 0xFF6BDB6E;
                    case SPINNING_UP, COASTING, STOPPED -> 0xFF9CA3A0;
                    default -> 0xFFFFB234;
                });

        // ---- start/stop + frequency, one row -------------------------------------------------
        int y = 33;
        // The run command sends 1 to start and 0 to stop, so the value is the requested running
        // state, not a toggle.
        button(graphics, x, y, 40, Component.translatable(cascade.running()
                ? "gui.criticality.cascade.stop" : "gui.criticality.cascade.start"),
                cascade.running() ? OFF : ON, CascadeBlockEntity.COMMAND_RUN, cascade.running() ? 0 : 1);
        // The speed command adjusts the speed setpoint in steps of 5; the server applies the step
        // and sets the limits.
        button(graphics, x + 44, y, 12, Component.literal("-"), BUTTON, CascadeBlockEntity.COMMAND_SPEED, -5);
        Draw.well(graphics, left + x + 58, top + y, 58, 13);
        // The setpoint text turns amber once the setting is above 100.
        Draw.fitted(graphics, font, Component.translatable("gui.criticality.cascade.setpoint",
                cascade.speedSetting()), left + x + 61, top + y + 3, 52,
                cascade.speedSetting() > 100 ? 0xFFFFB234 : 0xFFE2E4DA);
        button(graphics, x + 118, y, 12, Component.literal("+"), BUTTON, CascadeBlockEntity.COMMAND_SPEED, 5);

        y += 16;
        int barWidth = 130;
        // The bar spans 0 to 1.15 times rated speed, so a speed of 1.0 fills 1.0 / 1.15, about 87
        // %. The bar turns red above 1.0.
        Draw.horizontalBar(graphics, left + x, top + y, barWidth, 7, cascade.speed() / 1.15,
                cascade.speed() > 1.0 ? 0xFFFF5442 : 0xFF4FC8C0);
        // Marks rated speed (1.0) on a bar that runs to 1.15.
        int rated = left + x + 1 + (int) ((barWidth - 2) / 1.15);
        // With barWidth 130 the offset is (int)(128 / 1.15) = 111, so the one-pixel marker lands
        // at x + 112. It extends one pixel above and one below the 7-pixel bar.
        graphics.fill(rated, top + y - 1, rated + 1, top + y + 8, 0xFFFFB234);

        // ---- product grade, tails assay, and the stage readouts -- a line at a time ----------
        y += 12;
        graphics.drawString(font, Component.translatable("gui.criticality.cascade.product"),
                left + x, top + y + 3, 0xFF9CA3A0, false);
        // The product command selects the product grade, LEU or HALEU. The highlight follows
        // productGrade(), which comes from the server.
        button(graphics, x + 50, y, 38, Component.literal("LEU 4%"),
                cascade.productGrade() == CascadeBlockEntity.PRODUCT_LEU ? ON : BUTTON,
                CascadeBlockEntity.COMMAND_PRODUCT, CascadeBlockEntity.PRODUCT_LEU);
        // Sends the same command as the LEU button and differs only in the grade value.
        button(graphics, x + 90, y, 40, Component.literal("HALEU 19.75%"),
                cascade.productGrade() == CascadeBlockEntity.PRODUCT_HALEU ? ON : BUTTON,
                CascadeBlockEntity.COMMAND_PRODUCT, CascadeBlockEntity.PRODUCT_HALEU);

        y += 16;
        graphics.drawString(font, Component.translatable("gui.criticality.cascade.tails"),
                left + x, top + y + 3, 0xFF9CA3A0, false);
        // The tails command changes the tails setting by 5. The setting is stored in hundredths of
        // a percent, so one step is 0.05 %.
        button(graphics, x + 50, y, 12, Component.literal("-"), BUTTON, CascadeBlockEntity.COMMAND_TAILS, -5);
        Draw.well(graphics, left + x + 64, top + y, 52, 13);
        // A tailsSetting of 25 prints as 0.25 %; the doubled percent sign in the format writes a
        // literal %.
        String tails = String.format(Locale.ROOT, "%.2f %%", cascade.tailsSetting() / 100.0);
        // Centres the text on x + 90, the middle of the well that runs from x + 64 to x + 116.
        graphics.drawString(font, tails, left + x + 90 - font.width(tails) / 2, top + y + 3,
                0xFFE2E4DA, false);
        button(graphics, x + 118, y, 12, Component.literal("+"), BUTTON, CascadeBlockEntity.COMMAND_TAILS, 5);

        y += 19;
        double xf = cascade.feedAssay(), xp = cascade.productAssay(), xt = cascade.tailsAssay();
        // When the three assays are not valid, stagesNeeded is not called and the ratio, work, SWU
        // and rate lines are skipped. needed stays 0, so the stage count can never show amber.
        boolean valid = Enrichment.valid(xf, xp, xt);
        int needed = valid ? Enrichment.stagesNeeded(xf, xp, xt) : 0;
        // The stage count turns amber while fewer columns are built than stagesNeeded reports.
        reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.stages",
                cascade.columnCount(), needed), cascade.columnCount() < needed ? 0xFFFFB234 : 0xFFE2E4DA);
        y += 10;
        reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.machines",
                cascade.machines()), 0xFFE2E4DA);

        y += 10;
        // The four lines below depend on the assay formulas, and each one advances y only when it
        // is drawn.
        if (valid) {
            reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.feed_ratio",
                    String.format(Locale.ROOT, "%.1f", Enrichment.feedPerProduct(xf, xp, xt))), 0xFFE2E4DA);
            y += 10;
            reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.work",
                    String.format(Locale.ROOT, "%.1f", Enrichment.workPerProduct(xf, xp, xt))), 0xFFE2E4DA);
            y += 10;
            double perMinute = cascade.swuRate() * 60.0;
            reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.swu",
                    String.format(Locale.ROOT, "%.2f", perMinute)), 0xFFE2E4DA);
            y += 10;
            // Product per minute is SWU per minute divided by work per unit of product, times
            // 1000. For example, 3.0 SWU per minute with 6.0 work per product gives 3.0 / 6.0 ×
            // 1000 = 500.
            double productPerMinute = perMinute / Enrichment.workPerProduct(xf, xp, xt) * 1000.0;
            reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.rate",
                    String.format(Locale.ROOT, "%,.0f", productPerMinute)), 0xFF6BDB6E);
            y += 10;
        }
        // The draw line is always shown, and it sits just below whichever lines were drawn above
        // it.
        reading(graphics, left + x, top + y, Component.translatable("gui.criticality.cascade.draw",
                String.format(Locale.ROOT, "%,.0f", cascade.drawRate())), 0xFF9CA3A0);

        // ---- feed, product and tails tanks, then the energy bar ------------------------------
        Draw.fluidGauge(graphics, left + FEED_X, top + GAUGE_Y, 16, GAUGE_HEIGHT,
                cascade.feed().fluid(0), cascade.feed().capacity());
        // Each cascade gauge is scaled against its own tank's capacity() rather than a fixed size.
        Draw.fluidGauge(graphics, left + PRODUCT_X, top + GAUGE_Y, 16, GAUGE_HEIGHT,
                cascade.product().fluid(0), cascade.product().capacity());
        Draw.fluidGauge(graphics, left + TAILS_X, top + GAUGE_Y, 16, GAUGE_HEIGHT,
                cascade.tails().fluid(0), cascade.tails().capacity());
        Draw.verticalBar(graphics, left + ENERGY_X, top + GAUGE_Y, 10, GAUGE_HEIGHT,
                cascade.energy().fillRatio(), 0xFFE0503C);

        // Short labels are centred under each column: + 8 is the middle of a 16-wide gauge and + 5
        // the middle of the 10-wide energy bar.
        small(graphics, "gui.criticality.cascade.feed_short", left + FEED_X + 8, top + GAUGE_Y + GAUGE_HEIGHT + 3);
        small(graphics, "gui.criticality.cascade.product_short", left + PRODUCT_X + 8, top + GAUGE_Y + GAUGE_HEIGHT + 3);
        small(graphics, "gui.criticality.cascade.tails_short", left + TAILS_X + 8, top + GAUGE_Y + GAUGE_HEIGHT + 3);
        small(graphics, "gui.criticality.cascade.fe_short", left + ENERGY_X + 5, top + GAUGE_Y + GAUGE_HEIGHT + 3);
    }

    /**
     * Every left-column line is fitted into the same 134-pixel width as the status line.
     */
    private void reading(GuiGraphics graphics, int x, int y, Component text, int color) {
        Draw.fitted(graphics, font, text, x, y, 134, color);
    }

    /**
     * Draws a translated key at three-quarter size, centred on centreX. Translating first and
     * scaling after makes the scale act around that point. The x offset of minus half the unscaled
     * width shrinks by 0.75 with the text, so the text stays centred. popPose restores the pose so
     * later drawing is not scaled.
     */
    private void small(GuiGraphics graphics, String key, int centreX, int y) {
        Component text = Component.translatable(key);
        graphics.pose().pushPose();
        graphics.pose().translate(centreX, y, 0);
        graphics.pose().scale(0.75f, 0.75f, 1f);
        graphics.drawString(font, text, -font.width(text) / 2, 0, 0xFF9CA3A0, false);
        graphics.pose().popPose();
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        CascadeBlockEntity cascade = menu.machine();

        // Tank areas use the same panel-relative offsets and sizes as the drawn gauges.
        if (over(FEED_X, GAUGE_Y, 16, GAUGE_HEIGHT, mouseX, mouseY)) {
            return hint(CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cascade.feed"),
                    cascade.feed()));
        }
        if (over(PRODUCT_X, GAUGE_Y, 16, GAUGE_HEIGHT, mouseX, mouseY)) {
            return hint(CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cascade.product"),
                    cascade.product()));
        }
        if (over(TAILS_X, GAUGE_Y, 16, GAUGE_HEIGHT, mouseX, mouseY)) {
            return hint(CombustionBoilerScreen.tank(Component.translatable("gui.criticality.cascade.tails"),
                    cascade.tails()));
        }
        if (over(ENERGY_X, GAUGE_Y, 10, GAUGE_HEIGHT, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.energy"),
                    Component.literal(cascade.energy().stored() + " / " + cascade.energy().capacity() + " FE")
                            .withStyle(ChatFormatting.GRAY));
        }
        // 8, 49, 130, 7 is the speed bar: x 8, y 33 + 16, width 130 and height 7. Speed is shown
        // as a rounded percent, so 1.024 reads 102.
        if (over(8, 49, 130, 7, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.cascade.speed", Math.round(cascade.speed() * 100.0)),
                    Component.translatable("gui.criticality.cascade.speed_hint")
                            .withStyle(ChatFormatting.GRAY));
        }
        return List.of();
    }

    /**
     * Copies the tank lines into a new list so the dark grey empty hint can be appended as the
     * last line.
     */
    private static List<Component> hint(List<Component> lines) {
        List<Component> all = new ArrayList<>(lines);
        all.add(Component.translatable("gui.criticality.chemical.empty_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        return all;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Replaces the inherited label drawing with the title alone, passing imageWidth minus
        // titleLabelX minus 14 as the width.
        drawTitle(graphics, imageWidth - titleLabelX - 14);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button acts here. Buttons are checked first, in the order they were drawn,
        // and the first rectangle that contains the click sends its command and consumes it.
        if (button == 0) {
            for (Hit hit : hits) {
                if (hit.contains(mouseX, mouseY)) {
                    send(hit.command(), hit.value());
                    return true;
                }
            }
            // Shift-click on a tank sends its index: 0 for feed, 1 for product, 2 for tails. -1
            // means no tank, so the click goes to the superclass. The double mouse position is
            // truncated to int for over.
            if (Screen.hasShiftDown()) {
                int tank = over(FEED_X, GAUGE_Y, 16, GAUGE_HEIGHT, (int) mouseX, (int) mouseY) ? 0
                        : over(PRODUCT_X, GAUGE_Y, 16, GAUGE_HEIGHT, (int) mouseX, (int) mouseY) ? 1
                        : over(TAILS_X, GAUGE_Y, 16, GAUGE_HEIGHT, (int) mouseX, (int) mouseY) ? 2 : -1;
                if (tank >= 0) {
                    // The empty command carries the tank index as its value; the server decides
                    // what happens to that tank.
                    send(CascadeBlockEntity.COMMAND_EMPTY, tank);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Every command goes out as a MachineCommandPacket addressed by the open machine's block
     * position, followed by click().
     */
    private void send(int command, int value) {
        Network.sendToServer(new MachineCommandPacket(menu.machine().getBlockPos(), command, value));
        click();
    }
}
