// Stand-in for Minecraft's PlayerList (the host is not available here): the players on the server;
// joining and leaving post the login and logout events on the game bus; what a player's save keeps between
// sessions (here its persistent data) is held by UUID while it is away.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    /** The saved persistent data of players who have left, by UUID. */
    private final Map<UUID, CompoundTag> saved = new HashMap<>();

    public List<ServerPlayer> getPlayers() {
        // Read-only here, while Minecraft's getPlayers hands out its own mutable list.
        return Collections.unmodifiableList(players);
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** A player joins: its saved data loaded, added to the list and to its level, then the login event. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag data = saved.get(player.getUUID());
        if (data != null) player.getPersistentData().merge(data.copy());
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: the logout event, its data saved, then removed. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        saved.put(player.getUUID(), player.getPersistentData().copy());
        players.remove(player);
        player.discard();
    }
}
