// Stand-in for Minecraft's DamageSources (the host is not available here): the damage sources a level hands out.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource wither() {
        return new DamageSource("wither", null, null);
    }

    public DamageSource inFire() {
        return new DamageSource("inFire", null, null);
    }

    public DamageSource lava() {
        return new DamageSource("lava", null, null);
    }

    public DamageSource hotFloor() {
        return new DamageSource("hotFloor", null, null);
    }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource("explosion", direct, causing);
    }
}
