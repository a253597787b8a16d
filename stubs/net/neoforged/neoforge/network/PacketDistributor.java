// Stand-in for NeoForge's PacketDistributor: loopback sending through NetworkRegistry; the host sets the local client player.
package net.neoforged.neoforge.network;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    @Nullable private static Player clientPlayer;

    private PacketDistributor() {}

    /** Stand-in only: the player whose client sends sendToServer payloads (the server handler sees this player). */
    public static void setClientPlayer(@Nullable Player player) { clientPlayer = player; }
    @Nullable public static Player getClientPlayer() { return clientPlayer; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (clientPlayer == null) throw new IllegalStateException("No client player to send " + payload.type().id());
        // Runs the server handler at once here; NeoForge sends over the connection instead.
        NetworkRegistry.deliver(payload, clientPlayer, PacketFlow.SERVERBOUND);
        for (CustomPacketPayload extra : payloads) NetworkRegistry.deliver(extra, clientPlayer, PacketFlow.SERVERBOUND);
    }
}
