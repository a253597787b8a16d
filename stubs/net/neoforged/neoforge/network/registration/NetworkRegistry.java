// Stand-in for NeoForge's NetworkRegistry: keeps each payload type's codec and handlers; delivers payloads by loopback.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record PayloadEntry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional) {}

    private static final Map<ResourceLocation, PayloadEntry<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            @Nullable IPayloadHandler<T> serverHandler, @Nullable IPayloadHandler<T> clientHandler, String version, boolean optional) {
        PayloadEntry<T> old = PAYLOADS.containsKey(type.id()) ? cast(PAYLOADS.get(type.id())) : null;
        if (old != null && (serverHandler != null && old.serverHandler() != null || clientHandler != null && old.clientHandler() != null))
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        if (old != null && serverHandler == null) serverHandler = old.serverHandler();
        if (old != null && clientHandler == null) clientHandler = old.clientHandler();
        PAYLOADS.put(type.id(), new PayloadEntry<T>(type, codec, serverHandler, clientHandler, version, optional));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadEntry<T> cast(PayloadEntry<?> entry) { return (PayloadEntry<T>) entry; }

    public static Map<ResourceLocation, PayloadEntry<?>> getPayloads() { return java.util.Collections.unmodifiableMap(PAYLOADS); }

    /** Host/test reset between runs. */
    public static void clear() { PAYLOADS.clear(); }

    /**
     * This stub leaves the connection untouched, unlike NeoForge, whose method configures it for
     * payload traffic.
     */
    public static void configureMockConnection(Connection connection) {}

    /**
     * Loopback delivery: encodes the payload with its registered codec, decodes it again and calls the handler
     * of the receiving side. SERVERBOUND means the player sent it; CLIENTBOUND means the player receives it.
     */
    public static <T extends CustomPacketPayload> void deliver(T payload, Player player, PacketFlow flow) {
        PayloadEntry<T> entry = findEntry(payload);
        IPayloadHandler<T> handler = flow == PacketFlow.SERVERBOUND ? entry.serverHandler() : entry.clientHandler();
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " has no handler for " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        entry.codec().encode(buf, payload);
        T decoded = entry.codec().decode(buf);
        handler.handle(decoded, new LoopbackContext(player, flow));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadEntry<T> findEntry(T payload) {
        PayloadEntry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return (PayloadEntry<T>) entry;
    }

    private record LoopbackContext(Player player, PacketFlow flow) implements IPayloadContext {
        @Override public void reply(CustomPacketPayload payload) {
            deliver(payload, player, flow == PacketFlow.SERVERBOUND ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND);
        }

        /**
         * The reason is ignored in this stub; NeoForge's context closes the connection with it.
         */
        @Override public void disconnect(Component reason) {}
    }
}
