// Stand-in for Minecraft's JukeboxPlayable: the component linking a disc to its song.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
    public static final Codec<JukeboxPlayable> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceKey.codec(Registries.JUKEBOX_SONG).xmap(EitherHolder::new, EitherHolder::key).fieldOf("song").forGetter(JukeboxPlayable::song),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(JukeboxPlayable::showInTooltip)
    ).apply(instance, JukeboxPlayable::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, JukeboxPlayable> STREAM_CODEC = new StreamCodec<>() {
        @Override public JukeboxPlayable decode(RegistryFriendlyByteBuf buf) {
            return new JukeboxPlayable(new EitherHolder<>(ResourceKey.create(Registries.JUKEBOX_SONG, buf.readResourceLocation())), buf.readBoolean());
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, JukeboxPlayable value) {
            buf.writeResourceLocation(value.song().key().location());
            buf.writeBoolean(value.showInTooltip());
        }
    };
}
