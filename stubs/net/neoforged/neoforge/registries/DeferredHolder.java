// Stand-in for NeoForge's DeferredHolder: a registry key whose value is bound when its DeferredRegister handles RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    /** Called by DeferredRegister once the value is registered. */
    @SuppressWarnings("unchecked")
    void bind(R value) { this.value = (T) value; }

    /**
     * Only a value bound by DeferredRegister is returned here; NeoForge's holder also looks its
     * key up in the registry, so a holder made by create resolves entries registered elsewhere.
     */
    @Override public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override public R value() { return get(); }
    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }
    @Override public boolean isBound() { return value != null; }
    @Override public boolean is(ResourceLocation id) { return id.equals(key.location()); }
    @Override public boolean is(ResourceKey<R> resourceKey) { return resourceKey == key; }
    @Override public boolean is(Predicate<ResourceKey<R>> filter) { return filter.test(key); }
    @Override public boolean is(TagKey<R> tag) { return tags().anyMatch(tag::equals); }
    @Override public Stream<TagKey<R>> tags() { return new Holder.Reference<R>(key, value).tags(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public String getRegisteredName() { return key.location().toString(); }

    @Override public boolean equals(Object obj) { return this == obj || obj instanceof DeferredHolder<?, ?> h && h.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
