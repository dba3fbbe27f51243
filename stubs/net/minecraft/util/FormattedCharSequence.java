// Stand-in for Minecraft's FormattedCharSequence (the host is not available here): a styled text run
// in display order, kept as its plain text.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The plain text of the sequence. */
    String text();
}
