// Stand-in for Minecraft's Fluid (the host is not available here): a registered fluid with its NeoForge
// fluid type, states, bucket and tag checks.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;
import standin.DataPack;

public abstract class Fluid {
    public abstract FluidType getFluidType();

    public abstract FluidState defaultFluidState();

    public abstract boolean isSource(FluidState state);

    /** The block the state takes in the world (water, lava, or air). */
    public abstract BlockState createLegacyBlock(FluidState state);

    /**
     * Abstract in Minecraft; this stub defaults to air.
     */
    public Item getBucket() {
        return Items.AIR;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return DataPack.tag(tag).contains(BuiltInRegistries.FLUID.getKey(this));
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
