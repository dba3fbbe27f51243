package dev.criticality.platform;

import dev.criticality.registry.MenuFactory;
import dev.criticality.registry.RegEntry;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/** Register-and-open for menu screens. */
public final class Menus {
    private Menus() {}

    /** Registers a menu type whose instances are created by {@code factory}. */
    public static <M extends AbstractContainerMenu> RegEntry<MenuType<M>> register(
            String name, MenuFactory<M> factory) {
        // The menu type is built inside the supplier, so it only exists once the deferred register
        // runs; it must be called before Registration.handOver.
        return Registration.register(Registries.MENU, name,
                () -> IMenuTypeExtension.create(factory::create));
    }

    /** Opens {@code provider} for {@code player}, writing extra state via {@code buf}. */
    public static void open(ServerPlayer player, MenuProvider provider,
                            Consumer<FriendlyByteBuf> buf) {
        // Whatever the consumer writes here is sent with the open request, so the client side of
        // the factory must read the same fields in the same order.
        player.openMenu(provider, buf::accept);
    }
}
