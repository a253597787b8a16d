// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs over netty buffers.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((b, v) -> { VarInt.write(b, v.length); b.writeBytes(v); },
            b -> { byte[] a = new byte[VarInt.read(b)]; b.readBytes(a); return a; });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, b -> { Tag t = FriendlyByteBuf.readNbtTag(b); return t == null ? EndTag.INSTANCE : t; });
    /**
     * Size checks here are whatever FriendlyByteBuf.readNbt applies; in Minecraft this codec reads
     * under a fixed NBT size quota.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, b -> { CompoundTag t = FriendlyByteBuf.readNbt(b); if (t == null) throw new IllegalArgumentException("Expected non-null compound tag"); return t; });
    /**
     * Same codec as COMPOUND_TAG here; in Minecraft the trusted variant reads without the NBT size
     * quota.
     */
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of((b, v) -> FriendlyByteBuf.writeNbt(b, v.orElse(null)), b -> Optional.ofNullable(FriendlyByteBuf.readNbt(b)));
    StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of((b, v) -> { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); }, b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));
    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of((b, v) -> { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); b.writeFloat(v.w()); },
            b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) { return StreamCodec.of((b, v) -> Utf8String.write(b, v, maxLength), b -> Utf8String.read(b, maxLength)); }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((b, v) -> TAG.encode(b, codec.encodeStart(b.registryAccess().createSerializationContext(NbtOps.INSTANCE), v).getOrThrow(m -> new IllegalArgumentException("Failed to encode: " + m + " " + v))),
                b -> { Tag t = TAG.decode(b); return codec.parse(b.registryAccess().createSerializationContext(NbtOps.INSTANCE), t).getOrThrow(m -> new IllegalArgumentException("Failed to decode: " + m + " " + t)); });
    }
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((b, v) -> { b.writeBoolean(v.isPresent()); v.ifPresent(x -> codec.encode(b, x)); }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) { return collection(factory, codec, Integer.MAX_VALUE); }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((b, v) -> {
            // Throws IllegalArgumentException here on an oversize collection; Minecraft throws
            // EncoderException when writing and DecoderException when reading.
            if (v.size() > maxSize) throw new IllegalArgumentException(v.size() + " elements exceeded max size of: " + maxSize);
            VarInt.write(b, v.size()); for (V x : v) codec.encode(b, x);
        }, b -> {
            int n = VarInt.read(b);
            if (n > maxSize) throw new IllegalArgumentException(n + " elements exceeded max size of: " + maxSize);
            C out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) out.add(codec.decode(b));
            return out;
        });
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) { return codec -> collection(factory, codec); }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) { return codec -> collection(ArrayList::new, codec, maxSize); }
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((b, m) -> { VarInt.write(b, m.size()); m.forEach((k, v) -> { keyCodec.encode(b, k); valueCodec.encode(b, v); }); },
                b -> { int n = VarInt.read(b); M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE)); for (int i = 0; i < n; i++) m.put(keyCodec.decode(b), valueCodec.decode(b)); return m; });
    }
    /** Writes registry entries by their id (a ResourceLocation string) read through the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Minecraft's registry codec writes the entry's numeric registry id as a VarInt; this stub
        // writes and reads the full ResourceLocation, so its bytes do not match Minecraft's.
        return StreamCodec.of((b, v) -> {
            ResourceLocation id = b.registryAccess().registryOrThrow(key).getKey(v);
            if (id == null) throw new IllegalArgumentException("Unregistered value in " + key + ": " + v);
            b.writeResourceLocation(id);
        }, b -> {
            ResourceLocation id = b.readResourceLocation();
            T v = b.registryAccess().registryOrThrow(key).get(id);
            if (v == null) throw new IllegalArgumentException("Unknown id in " + key + ": " + id);
            return v;
        });
    }
}
