// Stand-in for Minecraft's CreativeModeInventoryScreen (no display here): the creative item picker, with no tab
// pages of its own.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean operatorTab) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /** The picker's menu, scrolled over the rows of the selected tab. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        private float scroll;

        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        /** Scrolls to {@code position}, 0 (top) to 1 (bottom). */
        public void scrollTo(float position) {
            // Only the clamped value is kept; no slots are refilled, unlike Minecraft, which shows
            // the rows at that position.
            this.scroll = Math.max(0f, Math.min(1f, position));
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
