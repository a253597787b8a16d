// Stand-in for Minecraft's GameTestAssertException: thrown by failed game-test assertions.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}
