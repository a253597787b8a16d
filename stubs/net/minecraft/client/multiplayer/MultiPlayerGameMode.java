// Stand-in for Minecraft's MultiPlayerGameMode: the local game mode; menu button clicks are recorded and handed to the server player's menu (loopback).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class MultiPlayerGameMode {
    /** Each click as {containerId, buttonId}, for a test to read. */
    public final List<int[]> buttonClicks = new ArrayList<>();
    private GameType localPlayerMode = GameType.SURVIVAL;

    /** Records the click and, like ServerGamePacketListenerImpl.handleContainerButtonClick, applies it to the loopback server player's open menu. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
        Player server = PacketDistributor.getClientPlayer();
        if (server == null || server.containerMenu.containerId != containerId || server.isSpectator()) return;
        if (server.containerMenu.stillValid(server) && server.containerMenu.clickMenuButton(server, buttonId)) server.containerMenu.broadcastChanges();
    }
    /**
     * Always survival here; Minecraft's returns the player's current mode.
     */
    public GameType getPlayerMode() { return localPlayerMode; }
}
