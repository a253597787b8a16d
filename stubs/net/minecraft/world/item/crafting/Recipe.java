// Stand-in for Minecraft's Recipe: matches an input and assembles a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** A recipe file: its "type" names the serializer whose codec reads the rest. */
    Codec<Recipe<?>> CODEC = ResourceLocation.CODEC.<RecipeSerializer<?>>comapFlatMap(
            id -> RecipeSerializer.BY_NAME.containsKey(id) ? DataResult.success(RecipeSerializer.BY_NAME.get(id)) : DataResult.error(() -> "Unknown recipe serializer: " + id),
            serializer -> RecipeSerializer.BY_NAME.entrySet().stream().filter(e -> e.getValue() == serializer).map(Map.Entry::getKey).findFirst().orElseThrow())
            .dispatch(Recipe::getSerializer, RecipeSerializer::codec);

    boolean matches(T input, Level level);
    ItemStack assemble(T input, HolderLookup.Provider registries);
    /**
     * Defaults to true here; in Minecraft each recipe must implement this size check.
     */
    default boolean canCraftInDimensions(int width, int height) { return true; }
    ItemStack getResultItem(HolderLookup.Provider registries);
    RecipeSerializer<?> getSerializer();
    RecipeType<?> getType();
}
