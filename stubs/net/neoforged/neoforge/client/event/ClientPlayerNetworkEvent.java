// Stand-in for NeoForge's ClientPlayerNetworkEvent: client log-in, log-out and respawn notices.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    @Nullable private final MultiPlayerGameMode multiPlayerGameMode;
    @Nullable private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player) {
        this.multiPlayerGameMode = multiPlayerGameMode; this.player = player;
    }
    @Nullable public MultiPlayerGameMode getMultiPlayerGameMode() { return multiPlayerGameMode; }
    @Nullable public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) { super(multiPlayerGameMode, player); }
    }
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player) { super(multiPlayerGameMode, player); }
    }
    public static class Clone extends ClientPlayerNetworkEvent {
        /**
         * The old player has no getter here; NeoForge's Clone exposes getOldPlayer and
         * getNewPlayer.
         */
        private final LocalPlayer oldPlayer;
        public Clone(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer oldPlayer, LocalPlayer newPlayer) { super(multiPlayerGameMode, newPlayer); this.oldPlayer = oldPlayer; }
    }
}
