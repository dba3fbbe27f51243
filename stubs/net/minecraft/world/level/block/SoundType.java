// Stand-in for Minecraft's SoundType (the host is not available here): the place sound and volume/pitch of a block.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType COPPER = of("copper");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType BASALT = of("basalt");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType LADDER = of("ladder");
    public static final SoundType SNOW = of("snow");
    public static final SoundType POWDER_SNOW = of("powder_snow");
    public static final SoundType GRASS = of("grass");

    private final float volume;
    private final float pitch;
    /**
     * Minecraft's SoundType also carries break, step, hit and fall sounds, while this stub keeps
     * only the place sound, built from the name as block.<name>.place.
     */
    private final SoundEvent placeSound;

    private SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("minecraft", "block." + name + ".place"));
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, name);
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
