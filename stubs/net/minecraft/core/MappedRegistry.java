// Stand-in for Minecraft's MappedRegistry (the host is not available here): a registry kept in two
// maps (id to value in insertion order, value to id by identity).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Hook for registries whose entries appear by class initialisation. */
    protected void ensureLoaded() {
    }

    /**
     * Unlike Minecraft's MappedRegistry, which refuses new entries once the registry is frozen,
     * this stub has no frozen state, so add accepts values at any time; only duplicate ids or
     * values throw.
     */
    @Override
    public synchronized <V extends T> V add(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        ensureLoaded();
        return byValue.get(value);
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        ensureLoaded();
        return id == null ? null : byId.get(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        ensureLoaded();
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        ensureLoaded();
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        ensureLoaded();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
