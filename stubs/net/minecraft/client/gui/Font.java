// Stand-in for Minecraft's Font (no glyphs here): every character is the same fixed width, lines wrap at spaces by width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, spacing included. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts 6 here; Minecraft sums each glyph's own width and skips
        // formatting codes.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return fits >= count ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /**
     * {@code text} broken into lines no wider than {@code maxWidth}: at line breaks, then at the
     * last space that fits, and inside a word only when the word alone is too wide.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > perLine) {
                int limit = rest.offsetByCodePoints(0, perLine);
                int space = rest.lastIndexOf(' ', limit);
                int end = space > 0 ? space : limit;
                String line = rest.substring(0, end);
                lines.add(() -> line);
                rest = rest.substring(space > 0 ? end + 1 : end);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
