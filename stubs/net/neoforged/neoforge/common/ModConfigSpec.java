// Stand-in for NeoForge's ModConfigSpec (the host is not available here): config values defined by
// path with defaults, ranges and comments; loaded from and saved to a TOML file with night-config.
// Reading a value before the file is loaded throws IllegalStateException, as the host does.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Builder collects each value under a dotted path, and build gives every value its spec. load then
 * reads each value from the TOML file, takes the default for an absent or invalid entry, writes
 * the values and their comments back and saves. After that, get returns the cached result.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) value.spec = this;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Reads every value from the file; absent or invalid ones get their default, then the file is saved. */
    @Override
    public synchronized void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        CommentedFileConfig fileConfig = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        if (Files.exists(file)) fileConfig.load();
        for (ConfigValue<?> value : values) value.load(fileConfig);
        fileConfig.save();
        this.config = fileConfig;
    }

    public static class Builder {
        private final List<String> stack = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        /**
         * A comment still pending when a section is pushed is dropped here, unlike NeoForge, which
         * attaches it to that section.
         */
        public Builder push(String section) {
            stack.add(section);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (stack.isEmpty()) throw new IllegalArgumentException("Attempted to pop with nothing pushed");
            stack.remove(stack.size() - 1);
            return this;
        }

        private String path(String key) {
            List<String> parts = new ArrayList<>(stack);
            parts.add(key);
            return String.join(".", parts);
        }

        private <T, V extends ConfigValue<T>> V add(V value) {
            ((ConfigValue<?>) value).comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V defaultValue) {
            return add(new EnumValue<>(path(key), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    /** One value at a dotted path; get() is its loaded value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Function<Object, T> parse;
        private String comment;
        private ModConfigSpec spec;
        private T cached;

        ConfigValue(String path, T defaultValue, Function<Object, T> parse) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parse = parse;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return cached;
        }

        private void load(CommentedFileConfig file) {
            cached = read(file.get(path));
            file.set(path, stored(cached));
            if (comment != null) file.setComment(path, comment);
        }

        /** The file's raw value as T, or the default when absent or invalid. */
        T read(Object raw) {
            T value = raw == null ? null : parse.apply(raw);
            return value != null ? value : defaultValue;
        }

        Object stored(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() == n.intValue()
                    && n.intValue() >= min && n.intValue() <= max ? n.intValue() : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue) {
            super(path, defaultValue, raw -> parseEnum(defaultValue.getDeclaringClass(), raw));
        }

        private static <T extends Enum<T>> T parseEnum(Class<T> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
            }
            return null;
        }

        @Override
        Object stored(T value) {
            return value.name();
        }
    }
}
