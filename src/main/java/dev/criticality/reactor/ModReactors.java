package dev.criticality.reactor;

import dev.criticality.platform.Menus;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Registry helpers for reactor blocks and items, which all go into the reactors tab, and the
 * reactor menu type.
 */
public final class ModReactors {
    /**
     * Static holder only.
     */
    private ModReactors() {}

    public static <T extends Block> RegEntry<T> block(String id, Supplier<T> factory) {
        // Also registers a block item for the block in the reactors tab.
        return ModBlocks.withItem(id, factory, ModItems.Tab.REACTORS);
    }

    public static <T extends Item> RegEntry<T> item(String id, Supplier<T> factory) {
        return ModItems.register(id, factory, ModItems.Tab.REACTORS);
    }

    public static final RegEntry<MenuType<ReactorMenu>> MENU =
            Menus.register("reactor", ReactorMenu::new);

    /**
     * Calling this forces class load so MENU is registered.
     */
    public static void bootstrap() {}
}
