// Stand-in for NeoForge's IClientFluidTypeExtensions (the host is not available here): a fluid type's textures and
// tint, looked up from what RegisterClientExtensionsEvent registered.
package net.neoforged.neoforge.client.extensions.common;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidType;

public interface IClientFluidTypeExtensions {
    /** What a fluid type with nothing registered gets. */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidType type) {
        return RegisterClientExtensionsEvent.fluidType(type);
    }

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return of(fluid.getFluidType());
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getFlowingTexture() {
        return null;
    }

    /** ARGB tint, white when untinted. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
