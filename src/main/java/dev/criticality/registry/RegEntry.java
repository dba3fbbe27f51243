package dev.criticality.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * A registered object: get() resolves the value, id() names its registry entry.
 */
public interface RegEntry<T> extends Supplier<T> {
  ResourceLocation id();
}
