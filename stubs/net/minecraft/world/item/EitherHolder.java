// Stand-in for Minecraft's EitherHolder: a registry key resolved against the registries when needed.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only a key; Minecraft's may hold a holder.
 */
public record EitherHolder<T>(ResourceKey<T> key) {
    public Optional<Holder<T>> unwrap(HolderLookup.Provider registries) {
        return registries.lookup(key.registryKey()).flatMap(lookup -> lookup.get(key)).map(holder -> (Holder<T>) holder);
    }
}
