package dev.criticality.registry;

import dev.criticality.platform.Ids;
import dev.criticality.platform.Platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The mod's tags, plus helpers for tags in the loader's common namespace.
 */
public final class ModTags {

  /**
   * Blocks a reactor structure's shell may be built from.
   */
  public static final TagKey<Block> STRUCTURE_SHELL =
    TagKey.create(Registries.BLOCK, Ids.of("criticality", "structure_shell"));
  /**
   * Blocks usable as structure windows.
   */
  public static final TagKey<Block> STRUCTURE_WINDOWS =
    TagKey.create(Registries.BLOCK, Ids.of("criticality", "structure_windows"));
  /**
   * Blocks that count as radiation shielding.
   */
  public static final TagKey<Block> RADIATION_SHIELDING =
    TagKey.create(Registries.BLOCK, Ids.of("criticality", "radiation_shielding"));
  /**
   * Radioactive items.
   */
  public static final TagKey<Item> RADIOACTIVE =
    TagKey.create(Registries.ITEM, Ids.of("criticality", "radioactive"));
  /**
   * Highly radioactive items.
   */
  public static final TagKey<Item> HIGHLY_RADIOACTIVE =
    TagKey.create(Registries.ITEM, Ids.of("criticality", "highly_radioactive"));

  private ModTags() {
  }

  /**
   * Item tag in the common namespace.
   */
  public static TagKey<Item> commonItem(String path) {
    // The namespace comes from the platform, so the same path resolves to whichever loader's
    // common tags are in use.
    return TagKey.create(Registries.ITEM, Ids.of(Platform.commonTagNamespace(), path));
  }

  /**
   * Block tag in the common namespace (same contract as {@link #commonItem}).
   */
  public static TagKey<Block> commonBlock(String path) {
    return TagKey.create(Registries.BLOCK, Ids.of(Platform.commonTagNamespace(), path));
  }

}
