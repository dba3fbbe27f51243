/*
 * Registers three creative tabs, each filled with the items ModItems recorded for one ModItems.Tab
 * and shown with an icon taken from a supplier. Tabs are ordered by naming the tab that should
 * precede them, so the sequence main, materials, reactors comes from the after argument, not from
 * field order.
 */
package dev.criticality.registry;

import dev.criticality.Criticality;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.turbine.ModTurbine;
import dev.criticality.platform.Registration;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The mod's creative tabs.
 */
public final class ModCreativeTabs {

  public static final RegEntry<CreativeModeTab> MACHINES =
    tab("main", ModItems.Tab.MACHINES, () -> ModTurbine.CONTROLLER.get(), null);
  /**
   * Materials, placed between the main tab and the reactors tab.
   */
  public static final RegEntry<CreativeModeTab> MATERIALS =
    tab(
      "materials", ModItems.Tab.MATERIALS, () -> ModMaterials.ingot(Material.URANIUM),
      "main");
  public static final RegEntry<CreativeModeTab> REACTORS =
    tab("reactors", ModItems.Tab.REACTORS, () -> PressurizedWaterReactor.CONTROLLER.get(),
      "materials");

  private ModCreativeTabs() {
  }

  private static RegEntry<CreativeModeTab> tab(
    String name, ModItems.Tab items, Supplier<ItemLike> icon, @Nullable String after) {
    return Registration.register(
      Registries.CREATIVE_MODE_TAB,
      name,
      () -> {
        // Icon and contents are both resolved lazily: the icon supplier runs when the stack is
        // made, and displayItems asks ModItems.inTab whenever the tab's contents are built, so
        // items registered after this tab still appear.
        CreativeModeTab.Builder builder =
          CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.criticality." + name))
            .icon(() -> new ItemStack(icon.get()))
            .displayItems(
              (parameters, output) ->
                ModItems.inTab(items).forEach(item -> output.accept(item.get())));
        // A null after marks the first tab; otherwise the name becomes a mod id through
        // Criticality.id.
        if (after != null) {
          builder.withTabsBefore(Criticality.id(after));
        }
        return builder.build();
      });
  }

  public static List<RegEntry<CreativeModeTab>> all() {
    return List.of(MACHINES, MATERIALS, REACTORS);
  }

  /**
   * Force class loading (static initialisers registering).
   */
  public static void bootstrap() {
  }
}
