// Stand-in for Minecraft's LivingEntity (the host is not available here): health, status effects that run
// down each tick, and equipment slots.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = getMaxHealth();

    protected LivingEntity(Level level) {
        super(level);
    }

    // ---- health ----

    public float getMaxHealth() {
        return 20.0F;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /**
     * Damage comes straight off health here, with none of the game's armour, invulnerability ticks
     * or death handling.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0) return false;
        setHealth(health - amount);
        return true;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance existing = effects.get(instance.getEffect().value());
        if (existing == null) {
            effects.put(instance.getEffect().value(), new MobEffectInstance(instance));
            return true;
        }
        return existing.update(instance);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Effects only count down here; the game also runs each effect's per-tick action, such as
     * poison or wither damage.
     */
    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.tick());
    }
}
