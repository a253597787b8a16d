// Stand-in for NeoForge's IPayloadContext: who a payload came from or goes to; work runs at once (loopback, no threads).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
    PacketFlow flow();
    void reply(CustomPacketPayload payload);
    void disconnect(Component reason);

    /**
     * The returned future is already done when this returns, or failed with whatever the task
     * threw; NeoForge's future completes only after the main thread runs the task.
     */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try { task.run(); return CompletableFuture.completedFuture(null); }
        catch (Throwable t) { return CompletableFuture.failedFuture(t); }
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try { return CompletableFuture.completedFuture(task.get()); }
        catch (Throwable t) { return CompletableFuture.failedFuture(t); }
    }
}
