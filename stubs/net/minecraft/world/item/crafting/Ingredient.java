// Stand-in for Minecraft's Ingredient: the items one recipe slot accepts, read from {"item": id} or a list of them (no tags).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    private static final Codec<Item> ITEM_VALUE = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(item -> item)).apply(instance, item -> item));
    public static final Codec<Ingredient> CODEC_NONEMPTY = Codec.withAlternative(ITEM_VALUE.listOf(), ITEM_VALUE.xmap(List::of, List::getFirst))
            .flatXmap(items -> items.isEmpty() ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
                    : DataResult.success(new Ingredient(items)), ingredient -> DataResult.success(ingredient.items));
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = List.copyOf(items); }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList()); }

    @Override public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        return items.isEmpty() ? stack.isEmpty() : items.stream().anyMatch(stack::is);
    }

    public boolean isEmpty() { return items.isEmpty(); }
    public ItemStack[] getItems() { return items.stream().map(item -> new ItemStack(item)).toArray(ItemStack[]::new); }
}
