// Stand-in for NeoForge's PayloadRegistrar: records payload types with their codec and handlers in NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) { this(version, false, HandlerThread.MAIN); }
    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) { this.version = version; this.optional = optional; this.thread = thread; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        // The thread setting is ignored here; NeoForge wraps the handler so it runs on the main
        // thread for HandlerThread.MAIN.
        NetworkRegistry.register(type, reader, handler, null, version, optional);
        return this;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true, thread); }
}
