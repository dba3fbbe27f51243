/*
 * Registers a blank blueprint item plus one blueprint item per design in Blueprints.all(), named
 * "blueprint_" followed by the design id, and hands the entries back by id after bootstrap has
 * run.
 */
package dev.criticality.content.projector;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.platform.BaseItem;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;

/** The blueprint registry: the blank blueprint plus one item per design. */
public final class ModBlueprints {
    /**
     * LinkedHashMap keeps designs in registration order.
     */
    private static final Map<String, RegEntry<BlueprintItem>> BY_ID = new LinkedHashMap<>();
    private static @Nullable RegEntry<BaseItem> blank;

    private ModBlueprints() {
    }

    public static void bootstrap() {
        blank = ModItems.register("blank_blueprint", () -> new BaseItem(new Item.Properties()));
        for (Blueprint blueprint : Blueprints.all()) {
            String id = blueprint.id();
            BY_ID.put(id, ModItems.register("blueprint_" + id,
                    () -> new BlueprintItem(new Item.Properties().stacksTo(16), id)));
        }
    }

    /**
     * Before bootstrap has run, blank is null and this call throws.
     */
    public static Item blank() {
        return blank.get();
    }

    public static BlueprintItem item(String blueprintId) {
        // An id with no registered item gives null from the map, so this throws.
        return BY_ID.get(blueprintId).get();
    }
}
