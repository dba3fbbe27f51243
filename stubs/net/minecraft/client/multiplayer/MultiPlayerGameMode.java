// Stand-in for Minecraft's MultiPlayerGameMode (no real network here): a click on a menu slot goes to the
// player's menu on the integrated server, whose carried stack the client then shows.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        ServerPlayer onServer = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (onServer == null || onServer.containerMenu.containerId != containerId) return;
        // Only the carried stack is copied back; Minecraft also clicks the client's own menu.
        onServer.containerMenu.clicked(slotId, button, type, onServer);
        player.containerMenu.setCarried(onServer.containerMenu.getCarried().copy());
    }
}
