// Stand-in for Minecraft's Registry (the host is not available here): ids to values and back, in
// registration order; filled by vanilla constants' static initialisers and by DeferredRegister.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable
    ResourceLocation getKey(T value);

    @Nullable
    T get(@Nullable ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    /** Adds a value under an id (the host's registration; used by DeferredRegister and vanilla constants). */
    <V extends T> V add(ResourceLocation id, V value);

    @Nullable
    default T get(@Nullable ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = containsKey(key.location()) ? get(key.location()) : null;
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = getKey(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(this, ResourceKey.create(key(), id), value);
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return containsKey(key.location()) ? Optional.of(new Holder.Reference<>(this, key, get(key.location()))) : Optional.empty();
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.location(), value);
    }
}
