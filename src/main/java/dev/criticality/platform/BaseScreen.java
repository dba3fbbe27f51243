package dev.criticality.platform;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The common superclass for the mod's plain (menu-less) screens: the mouse wheel reaches
 * subclasses through {@link #onScroll}, one signed amount per wheel event.
 */
public abstract class BaseScreen extends Screen {

    protected BaseScreen(Component title) {
        super(title);
    }

    /**
     * One wheel event at the cursor; {@code delta} is positive when scrolled up. Returns whether
     * it was used; an unused event goes on to the default handling.
     */
    protected boolean onScroll(double mouseX, double mouseY, double delta) {
        // By default nothing is used, so every wheel event falls through.
        return false;
    }

    /**
     * A used event stops here. super sees only wheel events that onScroll declined.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical wheel is passed on; sideways scrolling keeps the default handling.
        return onScroll(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
