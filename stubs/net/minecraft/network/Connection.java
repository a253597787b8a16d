// Stand-in for Minecraft's Connection: a netty channel handler that remembers its channel; packets go nowhere.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.net.SocketAddress;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    @Nullable private Channel channel;
    private boolean disconnected;
    public Connection(PacketFlow receiving) { this.receiving = receiving; }
    @Override public void handlerAdded(ChannelHandlerContext ctx) { this.channel = ctx.channel(); }
    @Override public void channelActive(ChannelHandlerContext ctx) throws Exception { this.channel = ctx.channel(); super.channelActive(ctx); }
    public Channel channel() { return channel; }
    @Nullable public SocketAddress getRemoteAddress() { return channel == null ? null : channel.remoteAddress(); }
    /**
     * Packets are dropped, and disconnect only sets a flag; the public class sends packets on the
     * channel and closes it on disconnect.
     */
    public void send(Packet<?> packet) {}
    public void disconnect(Component reason) { disconnected = true; }
    public void tick() {}
}
