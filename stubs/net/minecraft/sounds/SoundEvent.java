// Stand-in for Minecraft's SoundEvent: a sound id with an optional fixed range; codecs by id.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    /**
     * Reads and writes only the bare id, so a fixed range is lost; Minecraft's codec is an object
     * with sound_id and an optional range.
     */
    public static final Codec<SoundEvent> DIRECT_CODEC = ResourceLocation.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);
    public static final Codec<Holder<SoundEvent>> CODEC = ResourceLocation.CODEC.xmap(SoundEvent::holderOf, h -> h.value().getLocation());
    public static final StreamCodec<ByteBuf, SoundEvent> DIRECT_STREAM_CODEC = ResourceLocation.STREAM_CODEC.map(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);
    /**
     * Writes the id as a string, even for registered sounds, where Minecraft's holder codec writes
     * a registry index.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<SoundEvent>> STREAM_CODEC = StreamCodec.of(
            (buf, h) -> ResourceLocation.STREAM_CODEC.encode(buf, h.value().getLocation()), buf -> holderOf(ResourceLocation.STREAM_CODEC.decode(buf)));
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) { this.location = location; this.fixedRange = fixedRange; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }
    private static Holder<SoundEvent> holderOf(ResourceLocation id) {
        return BuiltInRegistries.SOUND_EVENT.getHolder(id).<Holder<SoundEvent>>map(h -> h).orElseGet(() -> Holder.direct(createVariableRangeEvent(id)));
    }

    public ResourceLocation getLocation() { return location; }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F); }
    public Optional<Float> fixedRange() { return fixedRange; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
