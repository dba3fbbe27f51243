// Stand-in for Minecraft's Explosion (the host is not available here): what an explosion blew up.
package net.minecraft.world.level;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    @Nullable
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow;

    public Explosion(@Nullable Entity source, Vec3 center, float radius, List<BlockPos> toBlow) {
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.toBlow = toBlow;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }
}
