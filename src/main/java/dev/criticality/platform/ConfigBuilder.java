/*
 * Builds a NeoForge config spec through chained comment, push and pop calls. Each defined option
 * comes back as a supplier that reads the live value, so callers hold suppliers instead of spec
 * values. Each supplier catches IllegalStateException and returns the option's default in that
 * case. register builds the spec from everything defined so far and attaches it to the active mod
 * container, so every option must be defined before it is called.
 */
package dev.criticality.platform;

import dev.criticality.config.ConfigType;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Wraps NeoForge's ModConfigSpec builder behind getters, so the option suppliers
 * used throughout the mod keep working unchanged.
 */
public final class ConfigBuilder
{
    /**
     * Collects every option defined through this wrapper. push and pop nest sections, so keys
     * defined between them land in that section.
     */
    private final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

    public ConfigBuilder comment(String... lines)
    {
        this.builder.comment(lines);
        return this;
    }

    public ConfigBuilder push(String section)
    {
        this.builder.push(section);
        return this;
    }

    public ConfigBuilder pop()
    {
        this.builder.pop();
        return this;
    }

    /**
     * The value object is created once, when the option is defined; the returned supplier reads
     * through it on every call.
     */
    public BooleanSupplier define(String key, boolean fallback)
    {
        ModConfigSpec.BooleanValue value = this.builder.define(key, fallback);
        return () ->
        {
            try
            {
                return value.get();
            }
            catch (IllegalStateException e)
            {
                return fallback; // the config has not been loaded yet
            }
        };
    }

    /**
     * min and max go to the spec's range definition. When reading throws, the fallback is returned
     * as given, without being checked against the range.
     */
    public IntSupplier defineInRange(String key, int fallback, int min, int max)
    {
        ModConfigSpec.IntValue value = this.builder.defineInRange(key, fallback, min, max);
        return () ->
        {
            try
            {
                return value.get();
            }
            catch (IllegalStateException e)
            {
                return fallback;
            }
        };
    }

    public DoubleSupplier defineInRange(String key, double fallback, double min, double max)
    {
        ModConfigSpec.DoubleValue value = this.builder.defineInRange(key, fallback, min, max);
        return () ->
        {
            try
            {
                return value.get();
            }
            catch (IllegalStateException e)
            {
                return fallback;
            }
        };
    }

    /**
     * The enum option follows the same fallback rule as the other suppliers.
     */
    public <E extends Enum<E>> Supplier<E> defineEnum(String key, E fallback)
    {
        ModConfigSpec.EnumValue<E> value = this.builder.defineEnum(key, fallback);
        return () ->
        {
            try
            {
                return value.get();
            }
            catch (IllegalStateException e)
            {
                return fallback;
            }
        };
    }

    /**
     * Registers the built spec against the mod's active config container.
     */
    public void register(ConfigType type)
    {
        // The switch has one arm for each ConfigType constant, mapping it to the NeoForge type of
        // the same name, and needs no default.
        ModConfig.Type neoType = switch (type)
        {
            case COMMON -> ModConfig.Type.COMMON;
            case SERVER -> ModConfig.Type.SERVER;
            case CLIENT -> ModConfig.Type.CLIENT;
        };
        // build runs here, so options defined after register are not part of the registered spec.
        ModLoadingContext.get().getActiveContainer().registerConfig(neoType, this.builder.build());
    }
}
