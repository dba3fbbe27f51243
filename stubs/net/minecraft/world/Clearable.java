// Stand-in for Minecraft's Clearable (the host is not available here).
package net.minecraft.world;

import javax.annotation.Nullable;

public interface Clearable {
    void clearContent();

    static void tryClear(@Nullable Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}
