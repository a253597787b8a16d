// Stand-in for NeoForge's RegisterClientExtensionsEvent: keeps the item extensions it is given.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /** Every item extension registered so far, read by IClientItemExtensions.of. */
    public static final Map<Item, IClientItemExtensions> ITEMS = new LinkedHashMap<>();
    /** The item extensions registered through this event. */
    public final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            this.items.put(item, extensions);
            ITEMS.put(item, extensions);
        }
    }
}
