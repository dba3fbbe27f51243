/*
 * Describes one reaction as a record: an optional item input and two optional fluid inputs, each
 * matched by a predicate with a supplier for display, plus optional item and fluid outputs, the
 * number of ticks to complete and the energy drawn per tick.
 */
package dev.criticality.content.fuel;

import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public record ChemicalRecipe(
        String id,
        @Nullable ItemInput item,
        @Nullable FluidInput fluidA,
        @Nullable FluidInput fluidB,
        @Nullable Supplier<ItemStack> outputA,
        @Nullable Supplier<ItemStack> outputB,
        @Nullable Supplier<Fluid> fluidOut,
        int fluidOutAmount,
        int ticks,
        int energyPerTick) {
    public record ItemInput(Predicate<ItemStack> test, int count, Supplier<ItemStack> shown) {
    }

    public record FluidInput(Predicate<Fluid> test, Supplier<Fluid> shown, int amount) {
    }

    /**
     * A null input is skipped; an item needs a non-empty stack passing the test with at least
     * count items, and a fluid needs at least the required amount and a passing test: a 1,000
     * requirement against 900 in the tank fails even for the right fluid.
     */
    public boolean matches(ItemStack stack, Fluid a, int amountA, Fluid b, int amountB) {
        if (item != null && (stack.isEmpty() || !item.test().test(stack) || stack.getCount() < item.count())) {
            return false;
        }
        if (fluidA != null && (amountA < fluidA.amount() || !fluidA.test().test(a))) {
            return false;
        }
        return fluidB == null || amountB >= fluidB.amount() && fluidB.test().test(b);
    }
}
