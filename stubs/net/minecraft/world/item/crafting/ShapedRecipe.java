// Stand-in for Minecraft's ShapedRecipe: a 1-3 by 1-3 pattern of keyed ingredients (matched as written or mirrored) giving one result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private static final Codec<String> SYMBOL = Codec.STRING.validate(symbol -> symbol.length() != 1
            ? DataResult.error(() -> "Invalid key entry: '" + symbol + "' is an invalid symbol (must be 1 character only).")
            : " ".equals(symbol) ? DataResult.error(() -> "Invalid key entry: ' ' is a reserved symbol.") : DataResult.success(symbol));
    private static final Codec<List<String>> PATTERN = Codec.STRING.listOf().validate(rows -> {
        if (rows.isEmpty() || rows.size() > 3) return DataResult.error(() -> "Invalid pattern: must have 1 to 3 rows");
        int width = rows.getFirst().length();
        for (String row : rows) if (row.length() != width || width == 0 || width > 3)
            return DataResult.error(() -> "Invalid pattern: each row must be the same width, 1 to 3 wide");
        return DataResult.success(rows);
    });
    /**
     * This codec reads only key, pattern and result; Minecraft's shaped recipe codec also reads
     * group, category and show_notification, which this stub skips and drops.
     */
    static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<Raw>mapCodec(instance -> instance.group(
            Codec.unboundedMap(SYMBOL, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Raw::key),
            PATTERN.fieldOf("pattern").forGetter(Raw::pattern),
            ItemStack.CODEC.fieldOf("result").forGetter(Raw::result)
    ).apply(instance, Raw::new)).flatXmap(ShapedRecipe::unpack, recipe -> DataResult.success(recipe.raw));

    private record Raw(Map<String, Ingredient> key, List<String> pattern, ItemStack result) {}

    private final Raw raw;
    private final int width, height, ingredientCount;
    private final List<Ingredient> ingredients;
    private final boolean symmetrical;

    private ShapedRecipe(Raw raw, List<Ingredient> ingredients) {
        this.raw = raw;
        // The pattern is used as written: Minecraft trims rows and columns made only of spaces at
        // its edges, so ["X ", "X "] is 1 wide there but 2 wide in this stub, and matching and
        // canCraftInDimensions follow that.
        this.width = raw.pattern().getFirst().length();
        this.height = raw.pattern().size();
        this.ingredients = List.copyOf(ingredients);
        this.ingredientCount = (int) ingredients.stream().filter(ingredient -> !ingredient.isEmpty()).count();
        this.symmetrical = raw.pattern().stream().allMatch(row -> new StringBuilder(row).reverse().toString().equals(row));
    }

    private static DataResult<ShapedRecipe> unpack(Raw raw) {
        List<Ingredient> ingredients = new ArrayList<>();
        Set<String> unused = new HashSet<>(raw.key().keySet());
        for (String row : raw.pattern()) for (int x = 0; x < row.length(); x++) {
            String symbol = row.substring(x, x + 1);
            if (" ".equals(symbol)) { ingredients.add(Ingredient.EMPTY); continue; }
            Ingredient ingredient = raw.key().get(symbol);
            if (ingredient == null) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
            unused.remove(symbol);
            ingredients.add(ingredient);
        }
        if (!unused.isEmpty()) return DataResult.error(() -> "Key defines symbols that aren't used in pattern: " + unused);
        return DataResult.success(new ShapedRecipe(raw, ingredients));
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredientCount || input.width() != width || input.height() != height) return false;
        return (!symmetrical && matches(input, true)) || matches(input, false);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
            if (!ingredient.test(input.getItem(x + y * width))) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return raw.result().copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return width >= this.width && height >= this.height; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return raw.result(); }
    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
