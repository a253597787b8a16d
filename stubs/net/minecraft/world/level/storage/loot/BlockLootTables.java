// Stand-in for Minecraft's block loot evaluation: reads data/<ns>/loot_table/blocks/<id>.json from the class path.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Handles item/alternatives entries, set_count, copy_components (block_entity), block_state_property, survives_explosion and inverted. */
public final class BlockLootTables {
    private BlockLootTables() {}

    /** explosionRadius is null when the block was not blown up. */
    public static List<ItemStack> drops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Float explosionRadius) {
        List<ItemStack> out = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return out;
        // Read from the class path here, unlike Minecraft, which uses loaded data packs.
        JsonObject table = read("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (table == null || !table.has("pools")) return out;
        Ctx ctx = new Ctx(state, blockEntity, explosionRadius, level.getRandom());
        for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditions(pool, ctx)) continue;
            int rolls = pool.has("rolls") ? number(pool.get("rolls"), ctx) : 1;
            // Entries are tried in order and the first that succeeds ends the roll, and
            // bonus_rolls is ignored; Minecraft gathers every succeeding entry, picks one by
            // weight and adds bonus rolls.
            for (int i = 0; i < rolls; i++) for (JsonElement e : pool.getAsJsonArray("entries")) if (entry(e.getAsJsonObject(), ctx, out)) break;
        }
        return out;
    }

    @Nullable private static JsonObject read(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (cl != null ? cl : BlockLootTables.class.getClassLoader()).getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Bad loot table " + path, e);
        }
    }

    private record Ctx(BlockState state, @Nullable BlockEntity blockEntity, @Nullable Float explosionRadius, net.minecraft.util.RandomSource random) {}

    private static boolean entry(JsonObject e, Ctx ctx, List<ItemStack> out) {
        if (!conditions(e, ctx)) return false;
        String type = strip(e.has("type") ? e.get("type").getAsString() : "item");
        switch (type) {
            case "alternatives", "group", "sequence" -> {
                boolean any = false;
                for (JsonElement c : e.getAsJsonArray("children")) {
                    boolean ok = entry(c.getAsJsonObject(), ctx, out);
                    any |= ok;
                    if (ok && type.equals("alternatives")) return true;
                    if (!ok && type.equals("sequence")) return any;
                }
                return any;
            }
            case "item" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.get("name").getAsString()));
                if (item == null) return false;
                ItemStack stack = new ItemStack(item);
                if (e.has("functions")) for (JsonElement f : e.getAsJsonArray("functions")) stack = function(f.getAsJsonObject(), stack, ctx);
                if (!stack.isEmpty()) out.add(stack);
                return true;
            }
            case "empty" -> { return true; }
            // Entry types tag, loot_table and dynamic, which Minecraft expands, yield nothing and
            // fail here.
            default -> { return false; }
        }
    }

    private static ItemStack function(JsonObject f, ItemStack stack, Ctx ctx) {
        if (!conditions(f, ctx)) return stack;
        switch (strip(f.get("function").getAsString())) {
            case "set_count" -> {
                int count = number(f.get("count"), ctx);
                stack.setCount(f.has("add") && f.get("add").getAsBoolean() ? stack.getCount() + count : count);
            }
            case "copy_components" -> {
                if (ctx.blockEntity() != null) copyComponents(f, ctx.blockEntity().collectComponents(), stack);
            }
            // Other functions, such as apply_bonus or explosion_decay, which Minecraft applies,
            // leave the stack unchanged here.
            default -> {}
        }
        return stack;
    }

    private static void copyComponents(JsonObject f, DataComponentMap from, ItemStack stack) {
        Set<String> include = names(f.get("include")), exclude = names(f.get("exclude"));
        for (DataComponentType<?> type : from.keySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            String name = key == null ? "" : key.toString();
            if ((include == null || include.contains(name)) && (exclude == null || !exclude.contains(name))) copy(type, from, stack);
        }
    }

    private static <T> void copy(DataComponentType<T> type, DataComponentMap from, ItemStack stack) { stack.set(type, from.get(type)); }

    @Nullable private static Set<String> names(@Nullable JsonElement e) {
        if (e == null) return null;
        Set<String> s = new HashSet<>();
        for (JsonElement n : e.getAsJsonArray()) s.add(ResourceLocation.parse(n.getAsString()).toString());
        return s;
    }

    private static boolean conditions(JsonObject o, Ctx ctx) {
        if (!o.has("conditions")) return true;
        for (JsonElement c : o.getAsJsonArray("conditions")) if (!condition(c.getAsJsonObject(), ctx)) return false;
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean condition(JsonObject c, Ctx ctx) {
        switch (strip(c.get("condition").getAsString())) {
            case "survives_explosion" -> { return ctx.explosionRadius() == null || ctx.random().nextFloat() <= 1.0F / ctx.explosionRadius(); }
            case "inverted" -> { return !condition(c.getAsJsonObject("term"), ctx); }
            case "any_of", "all_of" -> {
                boolean any = c.get("condition").getAsString().endsWith("any_of");
                for (JsonElement t : c.getAsJsonArray("terms")) if (condition(t.getAsJsonObject(), ctx) == any) return any;
                return !any;
            }
            case "block_state_property" -> {
                if (c.has("block") && !ResourceLocation.parse(c.get("block").getAsString()).equals(BuiltInRegistries.BLOCK.getKey(ctx.state().getBlock()))) return false;
                if (!c.has("properties")) return true;
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("properties").entrySet()) {
                    Property property = ctx.state().getBlock().getStateDefinition().getProperty(e.getKey());
                    // Range matches given as an object with min and max, which Minecraft supports,
                    // always fail here.
                    if (property == null || !e.getValue().isJsonPrimitive()) return false;
                    if (!property.getName((Comparable) ctx.state().getValue(property)).equals(e.getValue().getAsString())) return false;
                }
                return true;
            }
            // Other conditions, such as match_tool or random_chance, which Minecraft evaluates,
            // are false here.
            default -> { return false; }
        }
    }

    private static int number(JsonElement e, Ctx ctx) {
        if (e.isJsonPrimitive()) return (int) Math.floor(e.getAsFloat());
        JsonObject o = e.getAsJsonObject();
        // Any type but constant is read as uniform with min and max here, unlike Minecraft, which
        // has further number providers such as binomial.
        String type = o.has("type") ? strip(o.get("type").getAsString()) : (o.has("value") ? "constant" : "uniform");
        if (type.equals("constant")) return (int) Math.floor(o.get("value").getAsFloat());
        int min = number(o.get("min"), ctx), max = number(o.get("max"), ctx);
        return max <= min ? min : min + ctx.random().nextInt(max - min + 1);
    }

    private static String strip(String id) { return id.startsWith("minecraft:") ? id.substring(10) : id; }
}
