// Stand-in for Minecraft's RegistryAccess: built-in registries plus the data-driven ones read from data/<ns>/<registry>/*.json.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Built-in registries first, then the data-driven ones (loaded once from the class path). */
    Frozen EMPTY = new ImmutableRegistryAccess(null);

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>registry(key).map(Registry::asLookup); }
    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }

    /** The stand-in's access: every built-in registry and every data-driven registry. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) { return new ImmutableRegistryAccess(registries); }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}

    class ImmutableRegistryAccess implements Frozen {
        private final Registry<? extends Registry<?>> registries;

        /**
         * A null argument falls back to the built-in registries, so EMPTY here holds all of them;
         * Minecraft's EMPTY holds none.
         */
        public ImmutableRegistryAccess(Registry<? extends Registry<?>> registries) { this.registries = registries == null ? BuiltInRegistries.REGISTRY : registries; }

        @Override @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key.location());
            // Never empty: an unknown key goes to RegistryDataLoader, whereas Minecraft returns
            // Optional.empty().
            return Optional.of(r != null ? (Registry<E>) r : RegistryDataLoader.get((ResourceKey<Registry<E>>) key, this));
        }
        @Override @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryEntry<?>> registries() {
            Stream<Registry<?>> all = Stream.concat(registries.stream().map(r -> (Registry<?>) r), RegistryDataLoader.loaded().map(r -> (Registry<?>) r));
            return all.map(r -> (RegistryEntry<?>) new RegistryEntry((ResourceKey) r.key(), (Registry) r));
        }
    }
}
