// Stand-in for Minecraft's CommandSourceStack: who runs a command; replies go to a sink and are kept.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> sink;
    private final int permissionLevel;
    private final List<Component> messages = new ArrayList<>();
    public CommandSourceStack(Consumer<Component> sink) { this(sink, 4); }
    public CommandSourceStack(Consumer<Component> sink, int permissionLevel) { this.sink = sink; this.permissionLevel = permissionLevel; }
    /**
     * broadcastToOps is ignored here; Minecraft also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { sendSystemMessage(message); }
    public void sendSystemMessage(Component message) { messages.add(message); sink.accept(message); }
    /** Stand-in only: the replies sent so far. */
    public List<Component> getMessages() { return messages; }
}
