// Stand-in for Minecraft's ComponentSerialization: component codecs (text or translation key, arguments, siblings, colour and decorations).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}
    private record Parts(Optional<String> text, Optional<String> translate, List<Component> with, List<Component> extra,
                         Optional<Integer> color, Optional<Boolean> bold, Optional<Boolean> italic) {
        static Parts of(Component c) {
            ComponentContents contents = c.getContents();
            Optional<String> text = contents instanceof TranslatableContents ? Optional.empty() : Optional.of(contents.asString());
            Optional<String> key = contents instanceof TranslatableContents t ? Optional.of(t.getKey()) : Optional.empty();
            List<Component> with = contents instanceof TranslatableContents t
                    ? java.util.Arrays.stream(t.getArgs()).map(a -> a instanceof Component comp ? comp : Component.literal(String.valueOf(a))).toList() : List.of();
            Style s = c.getStyle();
            return new Parts(text, key, with, c.getSiblings(), Optional.ofNullable(s.getColor()).map(TextColor::getValue),
                    s.isBold() ? Optional.of(true) : Optional.empty(), s.isItalic() ? Optional.of(true) : Optional.empty());
        }
        Component build() {
            MutableComponent c = translate.isPresent() ? Component.translatable(translate.get(), with.toArray()) : Component.literal(text.orElse(""));
            Style s = Style.EMPTY;
            if (color.isPresent()) s = s.withColor(color.get());
            if (bold.isPresent()) s = s.withBold(bold.get());
            if (italic.isPresent()) s = s.withItalic(italic.get());
            c.setStyle(s);
            extra.forEach(c::append);
            return c;
        }
    }
    /**
     * Handles only text, translate, with, extra, color, bold and italic, with color as an int; the
     * public codec covers more content kinds and style fields and writes color as a string.
     */
    public static final Codec<Component> CODEC = Codec.recursive("Component", self -> {
        Codec<Parts> full = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("text").forGetter(Parts::text),
                Codec.STRING.optionalFieldOf("translate").forGetter(Parts::translate),
                self.listOf().optionalFieldOf("with", List.of()).forGetter(Parts::with),
                self.listOf().optionalFieldOf("extra", List.of()).forGetter(Parts::extra),
                Codec.INT.optionalFieldOf("color").forGetter(Parts::color),
                Codec.BOOL.optionalFieldOf("bold").forGetter(Parts::bold),
                Codec.BOOL.optionalFieldOf("italic").forGetter(Parts::italic)
        ).apply(i, Parts::new));
        return Codec.either(Codec.STRING, full).xmap(
                e -> e.map(Component::literal, Parts::build),
                c -> c.getContents() instanceof PlainTextContents p && c.getSiblings().isEmpty() && c.getStyle().isEmpty()
                        ? Either.left(p.text()) : Either.right(Parts.of(c)));
    });
    /**
     * Simply aliases CODEC; the public flat codec stores the component as one JSON string.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
}
