package dev.criticality.reactor;

import dev.criticality.core.state.State;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A core model's saved state kept in a compound tag: numbers as doubles, arrays as lists of doubles.
 * Reads and writes go straight to the tag it wraps.
 */
public final class NbtState implements State {
    private final CompoundTag tag;

    public NbtState(CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public double getDouble(String key) {
        // A missing key reads as 0.0.
        return tag.getDouble(key);
    }

    @Override
    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    @Override
    public @Nullable double[] getDoubles(String key) {
        // A missing key, or a key holding anything but a list, gives null.
        if (!tag.contains(key, Tag.TAG_LIST)) return null;
        // A list of some other element type reads as an empty array.
        ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) values[i] = list.getDouble(i);
        return values;
    }

    @Override
    public void putDoubles(String key, double[] values) {
        // Replaces whatever the key held before. An empty array writes an empty list, which reads
        // back as an empty array.
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        tag.put(key, list);
    }
}
