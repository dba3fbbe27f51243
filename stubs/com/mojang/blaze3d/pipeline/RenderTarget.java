// Stand-in for Mojang's RenderTarget (no OpenGL here): a frame buffer's size, with no pixels behind it.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
