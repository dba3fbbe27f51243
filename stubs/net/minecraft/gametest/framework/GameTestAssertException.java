// Stand-in for Minecraft's GameTestAssertException (the host is not available here): a failed test check.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
