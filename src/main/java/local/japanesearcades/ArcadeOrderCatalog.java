/*
 * Holds the fixed kiosk catalogue of categories and orderable entries, where each entry pairs a
 * result item with a list of material costs. It also answers lookups and affordability checks
 * against a player's inventory. Entries are built once into an immutable list, validated at
 * construction, and filtered by category or id on each call. count and canAfford read only the
 * player's main inventory and offhand.
 */
package local.japanesearcades;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArcadeOrderCatalog {
public record Category(ResourceLocation id, Component title) {}

public record Cost(Item item, int count) {
/**
 * A count outside 1 to 64 throws while the catalogue class is first initialised, so a bad
 * catalogue value fails then rather than at order time.
 */
public Cost { if (count < 1 || count > 64) throw new IllegalArgumentException("Invalid material count"); }
public ItemStack stack() { return new ItemStack(item, count); }
}

public record Entry(ResourceLocation id, ResourceLocation categoryId, Supplier<? extends Item> result, List<Cost> costs) {
public Entry {
// Copying first makes the stored list immutable and independent of the caller's list before it is
// checked.
costs = List.copyOf(costs);
// Rejects an empty list and any list that names the same item twice; for example, two iron costs
// of 8 and 4 give 1 distinct item against 2 costs and throw.
if (costs.isEmpty() || costs.stream().map(Cost::item).distinct().count() != costs.size()) throw new IllegalArgumentException("Each order needs a nonempty, unique list of material costs");
}
/**
 * Resolves the supplier on each call and returns a fresh single-item stack.
 */
public ItemStack output() { return new ItemStack(result.get()); }

/**
 * The title is the display name of that fresh output stack.
 */
public Component title() { return output().getHoverName(); }
}

public static final ResourceLocation MACHINES = id("machines");
public static final ResourceLocation PRIZES = id("prizes");
public static final ResourceLocation PASSES = id("passes");

private static final List<Category> CATEGORIES = List.of(
new Category(MACHINES, Component.translatable("kiosk.category.machines")),
new Category(PRIZES, Component.translatable("kiosk.category.prizes")),
new Category(PASSES, Component.translatable("kiosk.category.passes")));

/**
 * Every entry except gachapon goes through machine, with counts in the order iron, gold, diamond,
 * glass, redstone; jubeat, for instance, costs 12 iron, 2 gold, 1 diamond, 4 glass and 4 redstone.
 * Gachapon has no diamond cost.
 */
private static final List<Entry> ENTRIES = List.of(
machine("nostalgia_op3", JapaneseArcades.NOSTALGIA_OP3_ITEM, 16, 4, 1, 6, 6),
machine("beatstream", JapaneseArcades.BEATSTREAM_ITEM, 16, 4, 1, 6, 6),
machine("sound_voltex_valkyrie", JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM, 18, 4, 1, 6, 8),
machine("sound_voltex_nemsys", JapaneseArcades.SOUND_VOLTEX_NEMSYS_ITEM, 16, 4, 1, 6, 6),
machine("wacca", JapaneseArcades.WACCA_ITEM, 16, 4, 1, 8, 6),
machine("chunithm", JapaneseArcades.CHUNITHM_ITEM, 16, 4, 1, 6, 6),
machine("ongeki", JapaneseArcades.ONGEKI_ITEM, 16, 4, 1, 6, 6),
machine("groove_coaster", JapaneseArcades.GROOVE_COASTER_ITEM, 16, 4, 1, 6, 6),
machine("museca", JapaneseArcades.MUSECA_ITEM, 16, 4, 1, 6, 6),
machine("project_diva", JapaneseArcades.PROJECT_DIVA_ITEM, 16, 4, 1, 6, 6),
machine("chrono_circle", JapaneseArcades.CHRONO_CIRCLE_ITEM, 18, 4, 1, 8, 8),
machine("music_diver", JapaneseArcades.MUSIC_DIVER_ITEM, 18, 4, 1, 8, 8),
machine("popn_music", JapaneseArcades.POPN_MUSIC_ITEM, 16, 4, 1, 6, 6),
machine("bombergirl", JapaneseArcades.BOMBERGIRL_ITEM, 16, 4, 1, 6, 6),
machine("gitadora_guitarfreaks", JapaneseArcades.GITADORA_GUITARFREAKS_ITEM, 18, 4, 1, 8, 8),
machine("gitadora_drummania", JapaneseArcades.GITADORA_DRUMMANIA_ITEM, 24, 6, 2, 8, 8),
machine("maimai", JapaneseArcades.MAIMAI_ITEM, 24, 6, 2, 8, 8),
machine("ddr_supernova", JapaneseArcades.DDR_SUPERNOVA_ITEM, 24, 6, 2, 8, 8),
machine("beatmania_iidx_lightning", JapaneseArcades.BEATMANIA_IIDX_LIGHTNING_ITEM, 24, 6, 2, 8, 8),
machine("taiko", JapaneseArcades.TAIKO_ITEM, 20, 4, 1, 6, 6),
machine("initial_d", JapaneseArcades.INITIAL_D_ITEM, 20, 4, 1, 6, 6),
machine("jubeat", JapaneseArcades.JUBEAT_ITEM, 12, 2, 1, 4, 4),
machine("claw_machine", JapaneseArcades.CLAW_MACHINE_ITEM, 24, 4, 1, 12, 8),
machine("compact_claw_machine", JapaneseArcades.COMPACT_CLAW_MACHINE_ITEM, 18, 3, 1, 8, 6),
new Entry(id("gachapon"), MACHINES, JapaneseArcades.GACHAPON_ITEM, List.of(new Cost(Items.IRON_INGOT, 8), new Cost(Items.GOLD_INGOT, 2), new Cost(Items.GLASS, 4), new Cost(Items.REDSTONE, 2))));

private ArcadeOrderCatalog() {}
/**
 * Fixes the category to MACHINES and the five material items; each count must still pass the 1 to
 * 64 check in Cost.
 */
private static Entry machine(String name, Supplier<? extends Item> item, int iron, int gold, int diamond, int glass, int redstone) {
return new Entry(id(name), MACHINES, item, List.of(new Cost(Items.IRON_INGOT, iron), new Cost(Items.GOLD_INGOT, gold), new Cost(Items.DIAMOND, diamond), new Cost(Items.GLASS, glass), new Cost(Items.REDSTONE, redstone)));
}

private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("japanesearcades", path); }

public static List<Category> categories() { return CATEGORIES; }

public static List<Entry> entries(ResourceLocation categoryId) {
// Filters the full list on every call and returns an unmodifiable list; an unknown category gives
// an empty list.
return ENTRIES.stream().filter(entry -> entry.categoryId.equals(categoryId)).toList();
}

/**
 * Returns the first entry with this id, or empty if none matches.
 */
public static Optional<Entry> find(ResourceLocation id) { return ENTRIES.stream().filter(entry -> entry.id.equals(id)).findFirst(); }

public static int count(Player player, Item item) {
int total = 0;
// Sums every matching stack in the main inventory, then in the offhand; armour slots are not
// counted. For example, 10 iron in the main inventory plus 6 in the offhand gives 16.
for (ItemStack stack : player.getInventory().items) if (stack.is(item)) total += stack.getCount();
for (ItemStack stack : player.getInventory().offhand) if (stack.is(item)) total += stack.getCount();
return total;
}

public static boolean canAfford(Player player, Entry entry) {
// Each cost is checked on its own against the full count, so an entry is affordable only when
// every material meets its amount; nothing is removed here.
return entry.costs.stream().allMatch(cost -> count(player, cost.item) >= cost.count);
}
}
