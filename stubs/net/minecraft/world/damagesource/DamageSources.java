// Stand-in for Minecraft's DamageSources (the host is not available here): the damage sources a level hands out.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    /**
     * This stub ignores both entities, while Minecraft records them in the source.
     */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource("explosion");
    }
}
