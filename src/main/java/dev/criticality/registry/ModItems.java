package dev.criticality.registry;

import dev.criticality.platform.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Item registrations, grouped by the creative tab they appear in.
 */
public final class ModItems {

  /**
   * The creative tabs items can be registered into.
   */
  public enum Tab {
    MACHINES,
    MATERIALS,
    REACTORS
  }

  /**
   * EnumMap keyed by tab; lists are created on first registration into a tab.
   */
  private static final Map<Tab, List<RegEntry<? extends Item>>> TABS = new EnumMap<>(Tab.class);

  private ModItems() {
  }

  /**
   * Registers onto the machines tab: the common case.
   */
  public static <T extends Item> RegEntry<T> register(String name, Supplier<T> item) {
    return register(name, item, Tab.MACHINES);
  }

  /**
   * Registers an item into the given creative tab.
   */
  public static <T extends Item> RegEntry<T> register(String name, Supplier<T> item, Tab tab) {
    RegEntry<T> entry = Registration.register(Registries.ITEM, name, item);
    TABS.computeIfAbsent(tab, key -> new ArrayList<>()).add(entry);
    return entry;
  }

  /**
   * Everything registered on a tab, in registration order.
   */
  public static List<RegEntry<? extends Item>> inTab(Tab tab) {
    // An empty tab yields an empty list rather than null.
    return Collections.unmodifiableList(TABS.getOrDefault(tab, List.of()));
  }

  /**
   * Force class loading (static initialisers registering).
   */
  public static void bootstrap() {
  }
}
