// Stand-in for Minecraft's FormattedCharSequence (the host is not available here): a styled text run
// in display order, kept as its plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the sequence. */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
