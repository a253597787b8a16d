// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with the game's read/write helpers.
package net.minecraft.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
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

    /**
     * IO failures become IllegalStateException here, where the public class throws
     * EncoderException.
     */
    public static void writeNbt(ByteBuf buf, @Nullable Tag tag) {
        try { NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf)); }
        catch (IOException e) { throw new IllegalStateException("Failed to write NBT", e); }
    }
    /**
     * There is no size quota here, and a non-compound tag gives IllegalArgumentException; the
     * public method caps the read with an NbtAccounter and throws DecoderException.
     */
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

    /**
     * Failures come out as IllegalArgumentException, where the public method throws
     * DecoderException.
     */
    public <T> T readWithCodecTrusted(DynamicOps<Tag> ops, Codec<T> codec) {
        Tag t = readNbtTag(this);
        return codec.parse(ops, t == null ? EndTag.INSTANCE : t).getOrThrow(m -> new IllegalArgumentException("Failed to decode: " + m + " " + t));
    }
    public <T> void writeWithCodec(DynamicOps<Tag> ops, Codec<T> codec, T value) {
        writeNbt(codec.encodeStart(ops, value).getOrThrow(m -> new IllegalArgumentException("Failed to encode: " + m + " " + value)));
    }

    @Nullable public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.decode(this) : null; }
}
