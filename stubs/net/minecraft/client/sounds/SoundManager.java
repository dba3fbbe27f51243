// Stand-in for Minecraft's SoundManager (no audio here): keeps what is playing, ticks tickable sounds until they stop;
// a one-shot plays for one tick. Sound events resolve through assets/<ns>/sounds.json.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

import standin.DataPack;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            return;
        }
        playing.add(sound);
    }

    /** One client tick: tickable sounds tick and leave once stopped; one-shots end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** The sounds playing now, in the order they started. */
    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(playing);
    }

    /** The entry for {@code id} in its namespace's sounds.json, or null when there is none. */
    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        JsonObject sounds = DataPack.json("assets/" + id.getNamespace() + "/sounds.json");
        JsonElement entry = sounds == null ? null : sounds.get(id.getPath());
        // A new empty entry on each call, unlike Minecraft, which returns the one it loaded.
        return entry == null ? null : new WeighedSoundEvents();
    }
}
