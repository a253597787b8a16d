// Stand-in for Minecraft's LocalPlayer: the client's own player; its game mode comes from Minecraft.gameMode, closing a container tells the loopback server player and closes the screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    /** The connection; null means offline (Minecraft.getConnection() is then null). */
    @Nullable public ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, @Nullable ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
    }

    private GameType mode() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gameMode == null ? GameType.SURVIVAL : minecraft.gameMode.getPlayerMode();
    }
    @Override public boolean isSpectator() { return mode() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return mode() == GameType.CREATIVE; }
    @Override public boolean isLocalPlayer() { return true; }
    /** Like the real one, tells the server (ServerboundContainerClosePacket, here through the loopback player) and then closes locally. */
    @Override public void closeContainer() {
        // Offline, or when no ServerPlayer is found, only the client side closes; the real class
        // always sends the close packet first.
        if (connection != null && net.neoforged.neoforge.network.PacketDistributor.getClientPlayer() instanceof net.minecraft.server.level.ServerPlayer server) server.doCloseContainer();
        clientSideCloseContainer();
    }
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
