// Stand-in for Minecraft's LocalPlayer (no client here): the client's own player, in the client level.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.connection = connection;
    }

    /** Closes the open menu and its screen. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
    }

    /** The unit vector the player looks along, from its pitch and yaw in degrees. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored: no blend with the last tick's angles, unlike Minecraft.
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYRot());
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }
}
