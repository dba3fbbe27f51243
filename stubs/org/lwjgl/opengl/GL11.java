// Stand-in for LWJGL's GL11 (no OpenGL here): only the constant the mod passes to RenderSystem.clear.
package org.lwjgl.opengl;

public final class GL11 {
    /** The OpenGL depth-buffer bit. */
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;

    private GL11() {
    }
}
