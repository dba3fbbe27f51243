// Stand-in for Minecraft's StringRepresentable (the host is not available here): a value with a
// lower-case serialised name (block state property values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
