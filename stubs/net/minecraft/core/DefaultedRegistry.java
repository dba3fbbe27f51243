// Stand-in for Minecraft's DefaultedRegistry (the host is not available here): a registry whose
// lookups of unknown ids answer its default value (air, empty fluid).
package net.minecraft.core;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultId;
    // Reading it initialises the class holding the vanilla constants, which registers them.
    private final Supplier<T> defaultValue;
    private boolean loading;
    private boolean loaded;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultId, Supplier<T> defaultValue) {
        super(key);
        this.defaultId = ResourceLocation.withDefaultNamespace(defaultId);
        this.defaultValue = defaultValue;
    }

    @Override
    protected void ensureLoaded() {
        if (loaded || loading) return;
        loading = true;
        try {
            loaded = defaultValue.get() != null;
        } finally {
            loading = false;
        }
    }

    @Override
    public T get(@Nullable ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultId);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultId;
    }
}
