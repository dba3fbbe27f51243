package dev.criticality.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

// CLIENT-ONLY: callers guard with Platform.isPhysicalClient().
/** The level the client has joined, for common code that runs on either side. */
public final class ClientLevelAccess {

    /**
     * Only static access is meant; there is nothing to construct.
     */
    private ClientLevelAccess() {}

    /** The client's level, or {@code null} on the title screen and while no world is joined. */
    @Nullable
    public static Level level() {
        // Naming Minecraft loads a client-only class, so this must never run on a dedicated
        // server.
        return Minecraft.getInstance().level;
    }
}
