// Stand-in for Minecraft's ServerGamePacketListenerImpl: links a ServerPlayer to its Connection; sending packets does nothing.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server; this.connection = connection; this.player = player;
    }
    public Connection getConnection() { return connection; }
    public ServerPlayer getPlayer() { return player; }
    /**
     * Drops the packet, unlike Minecraft, which sends it to the client over the connection.
     */
    public void send(Packet<?> packet) { }
    public void disconnect(net.minecraft.network.chat.Component reason) { player.disconnect(); }
}
