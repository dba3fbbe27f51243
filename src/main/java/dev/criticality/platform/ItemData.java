/*
 * Keeps the mod's per-stack state as one compound under the "criticality" key in a stack's custom
 * data; changes to it through update and clear leave other custom data keys alone.
 */
package dev.criticality.platform;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Criticality's per-stack state, kept under one "criticality" compound inside
 * custom data.
 */
public final class ItemData
{
    private static final String KEY = "criticality";

    private ItemData()
    {
    }

    public static CompoundTag read(ItemStack stack)
    {
        // Reads from a copied tag, so editing the returned compound does not change the stack;
        // changes must go through update. A missing key gives an empty compound.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(KEY);
    }

    public static void update(ItemStack stack, Consumer<CompoundTag> updater)
    {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root ->
        {
            // When the key is absent, getCompound returns a new compound that is not yet attached
            // to root, so the put afterwards is needed.
            CompoundTag own = root.getCompound(KEY);
            updater.accept(own);
            root.put(KEY, own);
        });
    }

    public static void clear(ItemStack stack)
    {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.remove(KEY));
    }

    public static boolean sameItemAndData(ItemStack a, ItemStack b)
    {
        // Compares the item and all of its components, so any difference in custom data, including
        // the "criticality" compound, makes two stacks unequal.
        return ItemStack.isSameItemSameComponents(a, b);
    }
}
