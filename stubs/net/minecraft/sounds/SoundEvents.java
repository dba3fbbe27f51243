// Stand-in for Minecraft's SoundEvents (the host is not available here): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BOOK_PAGE_TURN = vanilla("item.book.page_turn");
    public static final SoundEvent UI_BUTTON_CLICK = vanilla("ui.button.click");

    private SoundEvents() {
    }

    private static SoundEvent vanilla(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
