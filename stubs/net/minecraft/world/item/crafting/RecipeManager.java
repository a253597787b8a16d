// Stand-in for Minecraft's RecipeManager: a plain list of recipes looked up by type and input.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) { recipes.clear(); holders.forEach(recipes::add); }

    /** The data-pack load: each data/<ns>/recipe/*.json read through Recipe.CODEC; a file that fails to parse is logged and skipped. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        files.forEach((id, json) -> Recipe.CODEC.parse(JsonOps.INSTANCE, json)
                .ifSuccess(recipe -> loaded.add(new RecipeHolder<>(id, recipe)))
                .ifError(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error.message())));
        replaceRecipes(loaded);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> list = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) if (holder.value().getType() == type) list.add((RecipeHolder<T>) holder);
        return list;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // An empty input still reaches each recipe's matches here; Minecraft returns no recipe for
        // an empty input before matching.
        return this.<I, T>getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
