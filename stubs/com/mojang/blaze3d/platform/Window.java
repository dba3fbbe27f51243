// Stand-in for Mojang's Window (no display here): a fixed-size window with a GUI scale and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getGuiScaledWidth() {
        // Integer division rounds down here; Mojang's Window rounds the scaled size up.
        return screenWidth / guiScale;
    }

    public int getGuiScaledHeight() {
        return screenHeight / guiScale;
    }

    /** A key pressed or released (the stand-in client's input). */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key); else keysDown.remove(key);
    }

    /** Whether the key with this GLFW key code is held. */
    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
