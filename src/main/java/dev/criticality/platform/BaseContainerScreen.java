package dev.criticality.platform;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The common superclass for the mod's menu screens: the tooltip is drawn after everything
 * else in every frame, and the mouse wheel reaches subclasses through {@link #onScroll}.
 */
public abstract class BaseContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected BaseContainerScreen(M menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super draws the background, slots and labels. The tooltip call must stay after it.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Last, so the tooltip sits above the panel, its slots and its labels.
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * One wheel event at the cursor; {@code delta} is positive when scrolled up. Returns whether
     * it was used; an unused event goes on to the default handling.
     */
    protected boolean onScroll(double mouseX, double mouseY, double delta) {
        // By default nothing is used, so every wheel event falls through to the screen's default
        // handling.
        return false;
    }

    /**
     * Short-circuit: a wheel event a subclass uses never reaches super, so default scrolling does
     * not act on it as well.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical wheel is passed on; sideways scrolling keeps the default handling.
        return onScroll(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
