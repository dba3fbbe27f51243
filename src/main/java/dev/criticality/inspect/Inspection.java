package dev.criticality.inspect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.material.Fluid;

/**
 * One inspection readout: label/value lines plus a whole-line heading, travelling as plain
 * key/value pairs.
 *
 * <ul>
 *   <li>{@link #text}: value rendered verbatim (already display-ready).
 *   <li>{@link #word}: value is a bare word resolved through the inspect vocabulary
 *       ({@code gui.criticality.inspect.<word>}), with positional {@code args}.
 *   <li>{@link #raw}: label and value are full translation keys.
 * </ul>
 */
public final class Inspection {

    /** Line colour, chosen server-side. */
    public enum Tone { NORMAL, GOOD, WARNING, ALARM, DIM }

    /** A label/value or heading line. */
    public record Line(String label, String value, String[] args, Tone tone, boolean heading) {}

    private final List<Line> lines = new ArrayList<>();

    /**
     * Returns the live list; callers that modify it change what is written to the wire.
     */
    public List<Line> lines() {
        return lines;
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public Inspection heading(String word, String... args) {
        // Headings have an empty label and are resolved through the vocabulary like word values.
        lines.add(new Line("", word, args, Tone.NORMAL, true));
        return this;
    }

    public Inspection text(String label, String value, Tone tone) {
        // A null value marks a verbatim line; its text travels as the single arg rather than as a
        // vocabulary word.
        lines.add(new Line(label, null, new String[]{value}, tone, false));
        return this;
    }

    public Inspection text(String label, String value) {
        return text(label, value, Tone.NORMAL);
    }

    public Inspection word(String label, String word, Tone tone, String... args) {
        lines.add(new Line(label, word, args, tone, false));
        return this;
    }

    /**
     * An empty label makes the line a full-width note rather than a label/value pair.
     */
    public Inspection note(String word, Tone tone, String... args) {
        lines.add(new Line("", word, args, tone, false));
        return this;
    }

    /** Label and value given as full translation keys, marked via {@link #full}. */
    public Inspection raw(String labelKey, String valueKey, String[] args, Tone tone) {
        lines.add(new Line(full(labelKey), full(valueKey), args, tone, false));
        return this;
    }

    /**
     * Raw Minecraft component. A translatable root key passes through as a full key; nested
     * {@link TranslatableContents} args are encoded with an {@code @} prefix, other component args
     * as their text, and anything else via {@code String.valueOf}. Non-translatable components
     * become their literal text.
     */
    public Inspection component(Component component, Tone tone) {
        if (component.getContents() instanceof TranslatableContents tc) {
            Object[] rawArgs = tc.getArgs();
            String[] fmt = new String[rawArgs.length];
            for (int i = 0; i < rawArgs.length; i++) {
                Object obj = rawArgs[i];
                if (obj instanceof Component sub
                        && sub.getContents() instanceof TranslatableContents stc) {
                    // Nested translatable args keep only their key; their own arguments are
                    // dropped.
                    fmt[i] = key(stc.getKey());
                } else {
                    fmt[i] = rawArgs[i] instanceof Component other ? other.getString() : String.valueOf(rawArgs[i]);
                }
            }
            lines.add(new Line("", full(tc.getKey()), fmt, tone, false));
        } else {
            lines.add(new Line("", null, new String[]{component.getString()}, tone, false));
        }
        return this;
    }

    /** A full translation key, taken as-is by {@link #resolve}. */
    public static String full(String translationKey) {
        // The "=" prefix tells resolve to use the key as-is instead of prepending the vocabulary
        // base.
        return "=" + translationKey;
    }

    /** A fluid's registry id, prefixed with {@code #}. */
    public static String fluid(Fluid fluid) {
        // The "#" marker lets the client treat the label as a fluid id rather than a vocabulary
        // word.
        return "#" + BuiltInRegistries.FLUID.getKey(fluid);
    }

    /**
     * A component as an arg: an argument-less translatable as its {@code @}-prefixed key, any other
     * component passed as its literal text.
     */
    public static String arg(Component component) {
        // Only argument-less translatables become keys, because the "@" encoding carries no nested
        // args.
        if (component.getContents() instanceof TranslatableContents tc && tc.getArgs().length == 0) {
            return key(tc.getKey());
        }
        return component.getString();
    }

    /** A full key passed through as a component, resolved client-side. */
    public static String key(String translationKey) {
        return "@" + translationKey;
    }

    /** Resolves a wire string against the inspect-vocabulary base. */
    public static String resolve(String s) {
        // Anything without "=" is treated as a bare vocabulary word, so a full key passed without
        // full() resolves to the wrong key.
        return s.startsWith("=") ? s.substring(1) : "gui.criticality.inspect." + s;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(lines.size());
        for (Line line : lines) {
            // Field order here must match read exactly; labels must be non-null because writeUtf
            // is used without a presence flag.
            buf.writeUtf(line.label());
            buf.writeBoolean(line.value() != null);
            if (line.value() != null) buf.writeUtf(line.value());
            buf.writeVarInt(line.args().length);
            for (String arg : line.args()) buf.writeUtf(arg);
            buf.writeByte(line.tone().ordinal());
            buf.writeBoolean(line.heading());
        }
    }

    public static Inspection read(FriendlyByteBuf buf) {
        Inspection out = new Inspection();
        // Caps of 64 lines and 16 args bound what a server packet can make the client allocate;
        // counts above the cap are not drained, so the rest of that buffer is misread.
        int count = Math.min(buf.readVarInt(), 64);
        var tones = Tone.values();
        for (int i = 0; i < count; i++) {
            String label = buf.readUtf();
            String value = buf.readBoolean() ? buf.readUtf() : null;
            String[] args = new String[Math.min(buf.readVarInt(), 16)];
            for (int a = 0; a < args.length; a++) args[a] = buf.readUtf();
            // Clamped so an out-of-range tone byte maps to the first or last tone instead of
            // throwing.
            Tone tone = tones[Math.max(0, Math.min(tones.length - 1, buf.readByte()))];
            out.lines.add(new Line(label, value, args, tone, buf.readBoolean()));
        }
        return out;
    }
}
