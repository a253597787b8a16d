// Stand-in for Minecraft's MultiPlayerGameMode: records menu button clicks instead of sending packets.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    /** Each click as {containerId, buttonId}, for a test to read. */
    public final List<int[]> buttonClicks = new ArrayList<>();

    public void handleInventoryButtonClick(int containerId, int buttonId) { buttonClicks.add(new int[] {containerId, buttonId}); }
}
