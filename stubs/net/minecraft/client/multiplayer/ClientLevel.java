// Stand-in for Minecraft's ClientLevel (no client here): the client side's own copy of the overworld (isClientSide).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true, DimensionType.OVERWORLD, 0L);
    }
}
