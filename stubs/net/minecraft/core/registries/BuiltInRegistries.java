// Stand-in for Minecraft's BuiltInRegistries (the host is not available here): the process's
// registries. Vanilla constants register themselves when their holder class initialises; reading
// BLOCK/ITEM/FLUID initialises it first. Registries without a field (fluid types, biomes, placed
// features...) are made empty on first use by registry(key).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<SoundEvent> SOUND_EVENT = put(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final DefaultedRegistry<Fluid> FLUID = put(new DefaultedRegistry<>(Registries.FLUID, "empty", () -> Fluids.EMPTY));
    public static final DefaultedRegistry<Block> BLOCK = put(new DefaultedRegistry<>(Registries.BLOCK, "air", () -> Blocks.AIR));
    public static final DefaultedRegistry<Item> ITEM = put(new DefaultedRegistry<>(Registries.ITEM, "air", () -> Items.AIR));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = put(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = put(new MappedRegistry<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = put(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<MobEffect> MOB_EFFECT = put(new MappedRegistry<>(Registries.MOB_EFFECT));

    private BuiltInRegistries() {
    }

    private static <R extends Registry<?>> R put(R registry) {
        ALL.put(registry.key().location(), registry);
        return registry;
    }

    /** Keys of every registry made so far. */
    @SuppressWarnings("unchecked")
    public static synchronized java.util.List<ResourceKey<? extends Registry<?>>> keys() {
        java.util.List<ResourceKey<? extends Registry<?>>> keys = new java.util.ArrayList<>();
        for (Registry<?> registry : ALL.values()) keys.add((ResourceKey<? extends Registry<?>>) registry.key());
        return keys;
    }

    /** The registry for a key; one without a field here is created empty the first time. */
    @SuppressWarnings("unchecked")
    public static synchronized <E> Registry<E> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) ALL.computeIfAbsent(key.location(),
                id -> new MappedRegistry<>((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key));
    }
}
