// Stand-in for Minecraft's WeighedSoundEvents (no audio here): the sounds.json entry a sound event resolves to.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
