// Stand-in for Minecraft's AreaEffectCloud (the host is not available here): a cloud that grows or shrinks
// by radiusPerTick, gives its effects to living entities inside it (each at most once a second, checked
// every 5 ticks) and vanishes after its duration.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private float radius = 3.0F;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;

    public AreaEffectCloud(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }

    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    /**
     * The game clamps the radius to 0..32; this stub stores any value.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public float getBbWidth() {
        return radius * 2.0F;
    }

    @Override
    public float getBbHeight() {
        return 0.5F;
    }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        if (tickCount < waitTime) return;
        radius += radiusPerTick;
        if (radius < 0.5F) {
            discard();
            return;
        }
        if (tickCount % 5 != 0) return;
        victims.entrySet().removeIf(e -> tickCount >= e.getValue());
        // The game skips entities unaffected by potions and applies instantaneous effects at once;
        // this stub adds every effect to each living entity in range.
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox())) {
            if (victims.containsKey(living)) continue;
            double dx = living.getX() - getX(), dz = living.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            victims.put(living, tickCount + reapplicationDelay);
            for (MobEffectInstance effect : effects) living.addEffect(new MobEffectInstance(effect));
        }
    }
}
