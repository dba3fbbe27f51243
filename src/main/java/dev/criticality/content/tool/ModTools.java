/*
 * Registers the four tool items, each through ModItems with its own properties. The manual,
 * projector and goggles are limited to stacks of one, and the forging hammer gets 128 uses.
 */
package dev.criticality.content.tool;

import dev.criticality.inspect.InspectionGogglesItem;
import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;

/** Manual, structure projector, inspection goggles and forging hammer. */
public final class ModTools {
    public static final RegEntry<OperatorsManualItem> OPERATORS_MANUAL =
        ModItems.register("operators_manual", () -> new OperatorsManualItem(new Item.Properties().stacksTo(1)));

    public static final RegEntry<StructureProjectorItem> STRUCTURE_PROJECTOR =
        ModItems.register("structure_projector", () -> new StructureProjectorItem(new Item.Properties().stacksTo(1)));

    public static final RegEntry<InspectionGogglesItem> INSPECTION_GOGGLES =
        ModItems.register("inspection_goggles", () -> new InspectionGogglesItem(new Item.Properties().stacksTo(1)));

    /**
     * In vanilla, durability() also caps the stack size at one, so the hammer needs no stacksTo
     * call.
     */
    public static final RegEntry<ForgingHammerItem> FORGING_HAMMER =
        ModItems.register("forging_hammer", () -> new ForgingHammerItem(new Item.Properties().durability(128)));

    private ModTools() { }
    /**
     * Calling this only loads the class, which runs the static registrations above.
     */
    public static void bootstrap() { }
}
