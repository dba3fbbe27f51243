package dev.criticality.radiation;

import dev.criticality.registry.ModItems;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;

/**
 * The radiation meters, two held items that make the otherwise invisible radiation visible.
 *
 * <ul>
 *   <li><strong>Geiger Counter</strong>: held, it clicks faster the higher the ambient dose-rate.</li>
 *   <li><strong>Dosimeter</strong>: on use, it reads out your accumulated <em>dose</em> and your
 *       present dose-rate.</li>
 * </ul>
 *
 * <p>The effects of a dose live in {@link Radiation}; these items only read and announce it.</p>
 */
public final class ModRadiation {

    /**
     * Both meters stack to one, so the identity check in inventoryTick compares single stacks.
     */
    public static final RegEntry<GeigerCounterItem> GEIGER_COUNTER =
            ModItems.register("geiger_counter", () -> new GeigerCounterItem(new Item.Properties().stacksTo(1)));
    public static final RegEntry<DosimeterItem> DOSIMETER =
            ModItems.register("dosimeter", () -> new DosimeterItem(new Item.Properties().stacksTo(1)));

    private ModRadiation() {
    }

    /** Loads this class so the item entries above are registered. */
    public static void bootstrap() {
    }

}
