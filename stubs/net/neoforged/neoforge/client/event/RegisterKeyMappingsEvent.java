// Stand-in for NeoForge's RegisterKeyMappingsEvent: keeps the key mappings registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;
    /** Registered key mappings, in order. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }
    /**
     * Options stays unchanged, unlike NeoForge.
     */
    public void register(KeyMapping key) { keyMappings.add(key); }
}
