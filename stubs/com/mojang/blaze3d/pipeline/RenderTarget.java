// Stand-in for Mojang's RenderTarget (no OpenGL here): a frame buffer, with no pixels behind it.
package com.mojang.blaze3d.pipeline;

/**
 * Empty here, unlike Mojang's RenderTarget, which holds a frame buffer and its size.
 */
public class RenderTarget {
}
