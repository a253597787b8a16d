// Stand-in for Minecraft's ClientPacketListener: marks a live connection; packets go through PacketDistributor.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
