// Stand-in for Minecraft's MultiPlayerGameMode: the local game mode, and menu button clicks recorded instead of sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    /** Each click as {containerId, buttonId}, for a test to read. */
    public final List<int[]> buttonClicks = new ArrayList<>();
    private GameType localPlayerMode = GameType.SURVIVAL;

    public void handleInventoryButtonClick(int containerId, int buttonId) { buttonClicks.add(new int[] {containerId, buttonId}); }
    public GameType getPlayerMode() { return localPlayerMode; }
    public void setLocalMode(GameType mode) { localPlayerMode = mode; }
}
