// Stand-in for Minecraft's EnumProperty (the host is not available here): value names are the
// lower-case constant names (serialized name when the enum offers getSerializedName()).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    private final String[] names;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
        this.names = new String[clazz.getEnumConstants().length];
        for (T v : clazz.getEnumConstants()) names[v.ordinal()] = serialName(v);
    }

    private static String serialName(Enum<?> v) {
        try {
            Object n = v.getClass().getMethod("getSerializedName").invoke(v);
            if (n instanceof String s) return s;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // no serialized name: fall back to the constant name
        }
        return v.name().toLowerCase(Locale.ROOT);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList());
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, List<T> values) {
        return new EnumProperty<>(name, clazz, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        return names[value.ordinal()];
    }
}
