// Stand-in for Mojang's RenderSystem (no OpenGL here): the calls the mod makes, which draw nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    /** Clears the given buffers; nothing is drawn here, so there is nothing to clear. */
    public static void clear(int mask, boolean checkError) {
    }
}
