package dev.criticality.registry;

import dev.criticality.platform.Registration;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Mod blocks. Every block registered here gets a BlockItem in a creative tab.
 */
public final class ModBlocks {

  /**
   * The casing block reactor structures are built from.
   */
  public static final RegEntry<Block> REACTOR_CASING =
    withItem(
      "reactor_casing",
      () -> new Block(
        BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(5.0f, 12.0f)
          .sound(SoundType.NETHERITE_BLOCK)
          .requiresCorrectToolForDrops()),
      ModItems.Tab.REACTORS);

  private ModBlocks() {
  }

  /**
   * Registers a block and its block item in the machines tab.
   */
  public static <T extends Block> RegEntry<T> withItem(String name, Supplier<T> block) {
    return withItem(name, block, ModItems.Tab.MACHINES);
  }

  /** As {@link #withItem(String, Supplier)}, item into the given creative tab */
  public static <T extends Block> RegEntry<T> withItem(
    String name, Supplier<T> block, ModItems.Tab tab) {
    RegEntry<T> entry = Registration.register(Registries.BLOCK, name, block);
    // The item supplier reads the block entry lazily, so the block is registered before its item
    // is built.
    ModItems.register(name, () -> new BlockItem(entry.get(), new Item.Properties()), tab);
    return entry;
  }

  /**
   * Force class loading (static initialisers registering).
   */
  public static void bootstrap() {
  }

}
