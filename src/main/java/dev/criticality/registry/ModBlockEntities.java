/*
 * Registers block entity types through the platform registration layer and keeps every entry it
 * creates in a static list, which all() exposes as a read-only view. Each call adds its entry to
 * that list, duplicates included. Each type is built lazily: its block suppliers are resolved only
 * when the registry invokes the supplier, not when register is called.
 */
package dev.criticality.registry;

import dev.criticality.platform.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block entity type registrations.
 */
public final class ModBlockEntities {

  private static final List<RegEntry<? extends BlockEntityType<?>>> ALL = new ArrayList<>();

  private ModBlockEntities() {
  }

  @SafeVarargs
  public static <T extends BlockEntity> RegEntry<BlockEntityType<T>> register(
    String name,
    BlockEntityType.BlockEntitySupplier<T> factory,
    Supplier<? extends Block>... blocks
  ) {
    RegEntry<BlockEntityType<T>> entry =
      Registration.register(
        Registries.BLOCK_ENTITY_TYPE, name,
        () -> {
          Block[] valid = new Block[blocks.length];
          for (int i = 0; i < blocks.length; i++) {
            // Calling get() inside this lambda defers resolving each block until the type itself
            // is built.
            valid[i] = blocks[i].get();
          }
          return BlockEntityType.Builder.of(factory, valid).build(null);
        });
    ALL.add(entry);
    return entry;
  }

  public static List<RegEntry<? extends BlockEntityType<?>>> all() {
    return Collections.unmodifiableList(ALL);
  }

  /**
   * Force class loading (static initialisers registering).
   */
  public static void bootstrap() {
  }
}
