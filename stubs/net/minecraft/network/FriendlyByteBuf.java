// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with the game's read/write helpers.
package net.minecraft.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public int readVarInt() { return VarInt.read(this); }
    public FriendlyByteBuf writeVarInt(int value) { VarInt.write(this, value); return this; }
    public long readVarLong() { return VarLong.read(this); }
    public FriendlyByteBuf writeVarLong(long value) { VarLong.write(this, value); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return Utf8String.read(this, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { Utf8String.write(this, s, maxLength); return this; }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int maxLength) {
        int len = readVarInt();
        if (len > maxLength) throw new IllegalArgumentException("ByteArray with size " + len + " is bigger than allowed " + maxLength);
        byte[] out = new byte[len]; readBytes(out); return out;
    }
    public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); writeBytes(bytes); return this; }
    public int[] readVarIntArray() { int[] a = new int[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readVarInt(); return a; }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }

    public static void writeNbt(ByteBuf buf, @Nullable Tag tag) {
        try { NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf)); }
        catch (IOException e) { throw new IllegalStateException("Failed to write NBT", e); }
    }
    @Nullable public static CompoundTag readNbt(ByteBuf buf) {
        Tag t = readNbtTag(buf);
        if (t == null || t instanceof CompoundTag) return (CompoundTag) t;
        throw new IllegalArgumentException("Not a compound tag: " + t);
    }
    @Nullable public static Tag readNbtTag(ByteBuf buf) {
        try { Tag t = NbtIo.readAnyTag(new ByteBufInputStream(buf)); return t == EndTag.INSTANCE ? null : t; }
        catch (IOException e) { throw new IllegalStateException("Failed to read NBT", e); }
    }
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) { writeNbt(this, tag); return this; }
    @Nullable public CompoundTag readNbt() { return readNbt(this); }

    public <T> T readWithCodecTrusted(DynamicOps<Tag> ops, Codec<T> codec) {
        Tag t = readNbtTag(this);
        return codec.parse(ops, t == null ? EndTag.INSTANCE : t).getOrThrow(m -> new IllegalArgumentException("Failed to decode: " + m + " " + t));
    }
    public <T> void writeWithCodec(DynamicOps<Tag> ops, Codec<T> codec, T value) {
        writeNbt(codec.encodeStart(ops, value).getOrThrow(m -> new IllegalArgumentException("Failed to encode: " + m + " " + value)));
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt(); C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.decode(this));
        return out;
    }
    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T v : values) writer.encode(this, v);
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }
    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty(); }
    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent()); value.ifPresent(v -> writer.encode(this, v));
    }
    @Nullable public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.decode(this) : null; }
    public <T> void writeNullable(@Nullable T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null); if (value != null) writer.encode(this, value);
    }
}
