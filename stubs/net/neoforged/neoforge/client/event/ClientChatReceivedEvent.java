// Stand-in for NeoForge's ClientChatReceivedEvent: a chat or system message arriving on the client; cancellable.
package net.neoforged.neoforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) { this.message = message; this.sender = sender; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) { super(message, NIL_UUID); this.overlay = overlay; }
        public boolean isOverlay() { return overlay; }
    }
}
