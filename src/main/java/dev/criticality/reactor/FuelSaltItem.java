package dev.criticality.reactor;

import net.minecraft.world.item.Item;

/** Fuel salt: a fuel element with its own usage text. */
public class FuelSaltItem extends FuelElementItem {

    public FuelSaltItem(Item.Properties properties, double enrichmentPercent) {
        super(properties, enrichmentPercent);
    }

    @Override
    protected String usageKey() {
        // Only the usage text differs from a plain fuel element.
        return "item.criticality.fuel_salt.usage";
    }
}
