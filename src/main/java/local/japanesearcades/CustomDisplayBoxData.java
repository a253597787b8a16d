/*
 * Immutable value behind a display box: the displayed item, a remembered reference item and a
 * straight-on orientation flag. Every item goes through single, which stores one item of count one
 * and rejects display box items. Each change method returns a new instance built through the
 * constructor. CODEC serves saved tags and STREAM_CODEC serves the network.
 */
package local.japanesearcades;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class CustomDisplayBoxData {
    public static final CustomDisplayBoxData EMPTY = new CustomDisplayBoxData(ItemStack.EMPTY, ItemStack.EMPTY);
    /**
     * Missing fields decode as empty items and false, and decoding goes through the constructor,
     * so stored counts are cut to one.
     */
    public static final Codec<CustomDisplayBoxData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("contained", ItemStack.EMPTY)
                    .forGetter(CustomDisplayBoxData::containedItem),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("retained", ItemStack.EMPTY)
                    .forGetter(CustomDisplayBoxData::retainedItem),
            Codec.BOOL.optionalFieldOf("straight_on", false).forGetter(CustomDisplayBoxData::straightOn)
    ).apply(instance, (contained, retained, straight) ->
            new CustomDisplayBoxData(contained, retained, straight)));
    /**
     * Field order on the wire is contained, retained, then straightOn.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomDisplayBoxData> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, CustomDisplayBoxData::containedItem,
            ItemStack.OPTIONAL_STREAM_CODEC, CustomDisplayBoxData::retainedItem,
            ByteBufCodecs.BOOL, CustomDisplayBoxData::straightOn,
            (contained, retained, straight) -> new CustomDisplayBoxData(contained, retained, straight));

    /**
     * The displayed item, held as at most one stack of count one.
     */
    private final ItemContainerContents contents;
    /**
     * The remembered item: the displayed one while filled, otherwise whatever was retained.
     */
    private final ItemContainerContents reference;
    private final boolean straightOn;

    public CustomDisplayBoxData(ItemStack contained, ItemStack retained) {
        this(contained, retained, false);
    }

    public CustomDisplayBoxData(ItemStack contained, ItemStack retained, boolean straightOn) {
        this.contents = single(contained);
        // While something is contained, the retained argument is ignored: (apple, stone) remembers
        // apple, and (EMPTY, apple) remembers apple.
        this.reference = contents.equals(ItemContainerContents.EMPTY) ? single(retained) : contents;
        this.straightOn = straightOn;
    }

    private static ItemContainerContents single(ItemStack item) {
        // Empty stacks and display box items become EMPTY, so a box cannot hold a box; a stack of
        // 64 diamonds is stored as one diamond.
        if (item.isEmpty() || item.getItem() instanceof CustomDisplayBoxItem) return ItemContainerContents.EMPTY;
        return ItemContainerContents.fromItems(List.of(item.copyWithCount(1)));
    }

    /**
     * Reads the item's data component, or EMPTY when the stack has none.
     */
    public static CustomDisplayBoxData from(ItemStack stack) {
        return stack.getOrDefault(JapaneseArcades.DISPLAY_BOX_DATA.get(), EMPTY);
    }

    public static CustomDisplayBoxData filled(ItemStack item) {
        return new CustomDisplayBoxData(item, item);
    }

    /**
     * Unlike filled, this keeps the current orientation.
     */
    public CustomDisplayBoxData filledWith(ItemStack item) {
        return new CustomDisplayBoxData(item, item, straightOn);
    }

    public ItemStack containedItem() {
        // Returns a copy, so callers cannot change the stored stack.
        return contents.copyOne();
    }

    public ItemStack retainedItem() {
        return reference.copyOne();
    }

    /**
     * Looks only at the contained item, so a box that still remembers a reference item counts as
     * empty.
     */
    public boolean isEmpty() {
        return contents.equals(ItemContainerContents.EMPTY);
    }

    public boolean straightOn() {
        return straightOn;
    }

    public CustomDisplayBoxData emptied() {
        // The current reference item stays remembered after emptying, so retainedItem is
        // unchanged.
        return new CustomDisplayBoxData(ItemStack.EMPTY, retainedItem(), straightOn);
    }

    public CustomDisplayBoxData withStraightOn(boolean value) {
        // Returns this instance when the flag already matches, avoiding a new object.
        return value == straightOn
                ? this
                : new CustomDisplayBoxData(containedItem(), retainedItem(), value);
    }

    public CustomDisplayBoxData toggledOrientation() {
        return withStraightOn(!straightOn);
    }

    @Override
    public boolean equals(Object other) {
        // Compares all three fields, so two values with equal items and orientation count as the
        // same component value.
        return other instanceof CustomDisplayBoxData data
                && contents.equals(data.contents)
                && reference.equals(data.reference)
                && straightOn == data.straightOn;
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, reference, straightOn);
    }
}
