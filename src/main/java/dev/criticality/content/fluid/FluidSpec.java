package dev.criticality.content.fluid;

import dev.criticality.Criticality;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * A fluid to register, as a plain data record.
 *
 * @param name           snake_case id
 * @param color          ARGB tint
 * @param density        < 0 ⇒ gas
 * @param viscosity      higher = slower flow
 * @param temperature    Kelvin
 * @param luminosity     light level emitted
 * @param look           which base texture pair to tint
 * @param massPerMb      mass contribution (kg) per millibucket
 */
public record FluidSpec(String name, int color, int density, int viscosity, int temperature,
                        int luminosity, Look look, double massPerMb) {

    /** Which generated texture pair a fluid uses. */
    public enum Look {
        LIQUID, GAS, MOLTEN
    }

    public boolean gas() {
        // Zero or positive density counts as a liquid; the sign alone decides, independent of the
        // chosen look.
        return density < 0;
    }

    public String descriptionId() {
        // Translation key, e.g. "steam" gives fluid_type.criticality.steam.
        return "fluid_type.criticality." + name;
    }

    public ResourceLocation stillTexture() {
        // Textures are shared per look, not per fluid; e.g. GAS gives block/fluid/gas_still,
        // tinted by color. ROOT locale keeps the lowercase path stable under any default locale.
        return Criticality.id("block/fluid/" + look.name().toLowerCase(Locale.ROOT) + "_still");
    }

    public ResourceLocation flowingTexture() {
        return Criticality.id("block/fluid/" + look.name().toLowerCase(Locale.ROOT) + "_flow");
    }
}
