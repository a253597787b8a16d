// Stand-in for Minecraft's RecipeSerializer: the codec of one kind of recipe, chosen by a recipe file's "type".
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = () -> ShapedRecipe.MAP_CODEC;
    /** Stand-in for the recipe serializer registry: the vanilla serializers the mod's recipe files name. */
    Map<ResourceLocation, RecipeSerializer<?>> BY_NAME = Map.of(ResourceLocation.withDefaultNamespace("crafting_shaped"), SHAPED_RECIPE);

    MapCodec<T> codec();
}
