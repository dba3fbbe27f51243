// Stand-in for Minecraft's MouseHandler (no input here): the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    /**
     * Never assigned in this stub, so always 0; Minecraft's tracks the cursor.
     */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
