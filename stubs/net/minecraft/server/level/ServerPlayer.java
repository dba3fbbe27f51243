// Stand-in for Minecraft's ServerPlayer (the host is not available here): a player on the server; holds
// items, wears armour, takes effects, opens menus (creating the server-side menu), uses blocks through its
// gameMode, is ticked by the server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;
    private byte[] openMenuData = new byte[0];
    private Component openMenuTitle = Component.empty();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameType) return false;
        this.gameType = mode;
        // Only instabuild follows the mode here; Minecraft also sets flight, invulnerability and
        // building rights for the new mode.
        getAbilities().instabuild = mode == GameType.CREATIVE;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    /** Moves the player, to another level if need be. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    /** A sound only this player hears; the stand-in records it with the level's sounds. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        level().playSound(null, blockPosition(), sound, source, volume, pitch);
    }

    /**
     * Opens the provider's menu: the server-side menu is made and becomes containerMenu; the extra data is
     * written to a buffer as it would be sent to the client (kept in openMenuData()).
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraData.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        this.openMenuData = bytes;
        this.openMenuTitle = provider.getDisplayName();
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** The extra data written when the current menu was opened. */
    public byte[] openMenuData() {
        return openMenuData.clone();
    }

    /** The title the current menu was opened with (sent to the client with the extra data). */
    public Component openMenuTitle() {
        return openMenuTitle;
    }
}
