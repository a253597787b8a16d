// Stand-in for Minecraft's ItemCost: an item and count a trade asks for.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, ItemStack itemStack) {
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("id").forGetter(ItemCost::item),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("count").orElse(1).forGetter(ItemCost::count)
    ).apply(instance, ItemCost::new));

    public ItemCost(ItemLike item) { this(item, 1); }
    public ItemCost(ItemLike item, int count) { this(BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()), count); }
    public ItemCost(Holder<Item> item, int count) { this(item, count, new ItemStack(item.value(), count)); }

    /**
     * Rejects stacks with changed components; Minecraft tests a component predicate that, when
     * unset, accepts them.
     */
    public boolean test(ItemStack stack) { return stack.is(item.value()) && stack.isComponentsPatchEmpty(); }
}
