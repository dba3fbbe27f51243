package dev.criticality.client.gui;

import dev.criticality.content.machine.MachineMenu;
import dev.criticality.platform.BaseContainerScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Base screen for machines: draws the shared {@link Draw#panel}, a {@link Draw#groove}
 * under the title, a {@link Draw#slot frame} for every slot and the gauges each screen
 * supplies through {@link #renderGauges}, and shows tooltips for those gauges.
 */
public abstract class MachineScreen<M extends MachineMenu<?>> extends BaseContainerScreen<M> {

    protected MachineScreen(M menu, Inventory playerInventory, Component title, int width, int height) {
        super(menu, playerInventory, title);
        this.imageWidth = width;
        this.imageHeight = height;
        // The inventory label sits 94px above the panel's bottom edge, counting from the given
        // height.
        this.inventoryLabelY = imageHeight - 94;
    }

    /** The last render's cursor position, in screen coordinates; -1 before the first
     *  render. */
    protected int mouseX = -1;
    protected int mouseY = -1;

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The cursor is stored before super.render, so the renderBg and tooltip calls made during
        // the same render see the current position.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Whether the cursor is on the box at {@code (x, y, w, h)}, screen-relative. */
    protected boolean hoveredAt(int x, int y, int w, int h) {
        // The test works in screen coordinates, unlike over(), which takes panel-relative boxes.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        Draw.panel(g, leftPos, topPos, imageWidth, imageHeight);
        Draw.groove(g, leftPos + 9, leftPos + imageWidth - 9, topPos + 16);

        // Frame every slot of the menu.
        for (Slot slot : menu.slots) {
            // Slot positions are relative to the panel, so the panel origin is added.
            Draw.slot(g, leftPos + slot.x, topPos + slot.y);
        }

        renderGauges(g, leftPos, topPos, partialTick);
    }

    /**
     * Draws this machine's gauges; {@code left} and {@code top} are the panel's screen
     * position.
     */
    protected abstract void renderGauges(GuiGraphics g, int left, int top, float partialTick);

    /**
     * The tooltip lines for the gauge under the cursor, or an empty list when the cursor
     * is not over a gauge.
     */
    protected abstract List<Component> gaugeTooltip(int mouseX, int mouseY);

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Keep the title clear of the right-hand 14px of the panel.
        drawTitle(g, imageWidth - titleLabelX - 14);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFB9BFB8, false);
    }

    /** Draws the panel title left-aligned, shrinking it (down to half size) just enough
     *  to fit {@code width}. */
    protected void drawTitle(GuiGraphics g, int width) {
        int tw = font.width(title);
        if (tw <= width) {
            // The title is drawn 2px to the right of titleLabelX, both at full size and when
            // scaled.
            g.drawString(font, title, titleLabelX + 2, titleLabelY, Draw.TEXT, true);
            return;
        }
        float s = Math.max(0.5f, width / (float) tw);
        g.pose().pushPose();
        g.pose().translate(titleLabelX + 2, titleLabelY + (8.0f - 8.0f * s) / 2.0f, 0.0f);
        g.pose().scale(s, s, 1.0f);
        g.drawString(font, title, 0, 0, Draw.TEXT, true);
        g.pose().popPose();
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        super.renderTooltip(g, mouseX, mouseY);
        // Gauge tooltips are skipped while an item is carried or a filled slot is hovered, so they
        // never stack on top of the item tooltip drawn just above.
        if (!menu.getCarried().isEmpty() || (hoveredSlot != null && hoveredSlot.hasItem())) {
            return;
        }
        List<Component> tip = gaugeTooltip(mouseX, mouseY);
        if (!tip.isEmpty()) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /** Plays the UI button click sound. */
    protected static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Whether the mouse is over the panel-relative box at {@code (x, y, w, h)}, using the
     * container screen's own hover test.
     */
    protected boolean over(int x, int y, int w, int h, int mouseX, int mouseY) {
        return isHovering(x, y, w, h, mouseX, mouseY);
    }
}
