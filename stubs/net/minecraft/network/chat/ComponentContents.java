// Stand-in for Minecraft's ComponentContents (the host is not available here): what a text
// component holds (literal text or a translation key with arguments).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text this contents renders to, without siblings. */
    String render();
}
