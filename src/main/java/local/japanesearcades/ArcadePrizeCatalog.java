/*
 * Builds a fixed, ordered list of reward entries from the mod's registered items and turns it into
 * priced offers by reading each entry's price from ArcadeEconomyConfig. It then filters and sorts
 * those offers for display. Callers take a snapshot once and pass that same list to browse for
 * each change of category, query, sort or balance. They call pricesChanged to learn when the
 * snapshot no longer matches the live prices and must be taken again. Search and name sorting
 * share one normalize step, so accents, case and separators are ignored the same way in both.
 */
package local.japanesearcades;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Complete and immutable catalogue of redeemable rewards. Prices belong to {@link ArcadeEconomyConfig}. */
public final class ArcadePrizeCatalog {
    /**
     * No entry is given ALL; browse treats it as "no category filter".
     */
    public enum Category {
        ALL, MOB_FIGURES, CHARACTER_FIGURES, POSTERS, CUTOUTS, GLOW_STICKS, SPECIAL;

        /**
         * The lowercased constant name, e.g. MOB_FIGURES gives mob_figures and the title key
         * kiosk.prize.category.mob_figures.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public Component title() {
            return Component.translatable("kiosk.prize.category." + id());
        }
    }

    public enum Sort {
        NAME, PRICE_ASCENDING, PRICE_DESCENDING;

        /**
         * PRICE_ASCENDING gives price_ascending, so its title key is
         * kiosk.prize.sort.price_ascending.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public Component title() {
            return Component.translatable("kiosk.prize.sort." + id());
        }
    }

    /** Stable display and search metadata. */
    public record Entry(
        ResourceLocation id,
        Supplier<? extends Item> item,
        Category category
    ) {
        /**
         * Resolves the supplier on every call and returns a new one-item stack, so callers needing
         * a stable stack and name should keep the result, as snapshot does.
         */
        public ItemStack output() {
            return new ItemStack(item.get());
        }

        public Component title() {
            return output().getHoverName();
        }
    }

    /**
     * Title, stack and price are fixed when the offer is built; later config changes do not alter
     * it, which is what lets pricesChanged detect staleness.
     */
    public record Offer(Entry entry, Component title, ItemStack output, int price) {}

    /**
     * A per-browse wrapper: name drives name sorting, and searchText joins title and id path so a
     * term can match either the displayed name or the id.
     */
    private record SearchableOffer(Offer offer, String name, String searchText) {
        private SearchableOffer(Offer offer) {
            this(
                offer,
                normalize(offer.title().getString()),
                normalize(offer.title().getString() + " " + offer.entry().id().getPath())
            );
        }
    }

    /**
     * Combining marks left after NFKD decomposition; removing them turns É into E.
     */
    private static final Pattern ACCENTS = Pattern.compile("\\p{M}+");
    /**
     * Runs of whitespace, underscores and hyphens, each collapsed to one space so id paths and
     * typed text split into the same words.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[\\s_-]+");

    /**
     * Joins the fixed entries, then posters, boxed mob figures and glow sticks in that order; this
     * order is the snapshot order, and Stream.toList makes the list unmodifiable.
     */
    private static final List<Entry> ENTRIES = Stream.of(
        Stream.of(
            new Entry(id("hatsune_miku_figure"), JapaneseArcades.HATSUNE_MIKU_FIGURE_ITEM, Category.CHARACTER_FIGURES),
            new Entry(id("kasane_teto_figure"), JapaneseArcades.KASANE_TETO_FIGURE_ITEM, Category.CHARACTER_FIGURES),
            new Entry(id("hatsune_miku_cutout"), JapaneseArcades.HATSUNE_MIKU_CUTOUT_ITEM, Category.CUTOUTS),
            new Entry(id("kasane_teto_cutout"), JapaneseArcades.KASANE_TETO_CUTOUT_ITEM, Category.CUTOUTS),
            new Entry(id("kagamine_rin_cutout"), JapaneseArcades.KAGAMINE_RIN_CUTOUT_ITEM, Category.CUTOUTS),
            new Entry(id("kagamine_len_cutout"), JapaneseArcades.KAGAMINE_LEN_CUTOUT_ITEM, Category.CUTOUTS),
            new Entry(id("wacca_poster"), JapaneseArcades.WACCA_POSTER, Category.POSTERS),
            new Entry(id("sleeping_fox_plush"), JapaneseArcades.SLEEPING_FOX_PLUSH_ITEM, Category.SPECIAL),
            new Entry(id("mech_suit"), JapaneseArcades.MECH_SUIT_ITEM, Category.SPECIAL)
        ),
        JapaneseArcades.ARCADE_POSTERS.stream().map(poster -> new Entry(id(poster.path()), poster.item(), Category.POSTERS)),
        JapaneseArcades.MOB_FIGURES.stream()
            .map(figures -> new Entry(id(MobFigureBlock.path(figures.mob(), MobFigureBlock.Form.BOXED)), figures.boxedFigureItem(), Category.MOB_FIGURES)),
        JapaneseArcades.GLOW_STICKS.stream()
            .map(stick -> new Entry(id(stick.path()), stick.item(), Category.GLOW_STICKS))
    ).flatMap(entries -> entries).toList();

    private ArcadePrizeCatalog() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Linear scan by id; returns empty when no entry has that id, and the first match if an id
     * repeats.
     */
    public static Optional<Entry> find(ResourceLocation id) {
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /** Creates one consistent offer list for the current configuration. */
    public static List<Offer> snapshot() {
        // Each entry's stack is created once and its hover name is taken from that same stack; the
        // price is read from the live config at this moment.
        return ENTRIES.stream().map(entry -> {
            ItemStack output = entry.output();
            return new Offer(entry, output.getHoverName(), output, ArcadeEconomyConfig.prizePrice(entry.id()));
        }).toList();
    }

    /**
     * True if the snapshot's entry count or any of its prices differs from the live configuration.
     */
    public static boolean pricesChanged(List<Offer> offers) {
        // A size mismatch alone marks the snapshot stale; otherwise each stored price is compared
        // with a fresh config lookup, stopping at the first difference.
        return offers.size() != ENTRIES.size()
            || offers.stream().anyMatch(offer -> offer.price() != ArcadeEconomyConfig.prizePrice(offer.entry().id()));
    }

    /**
     * Filters and sorts a snapshot without mutating or replacing the original offer order. Search is
     * lowercase, accent-insensitive and conjunctive so all typed words must match the reward.
     */
    public static List<Offer> browse(List<Offer> offers, Category category, String query, Sort sort, long points, boolean affordableOnly) {
        // A blank or separator-only query normalizes to "" and yields no terms, so the search
        // filter then accepts every offer.
        String normalizedQuery = normalize(query);
        String[] terms = normalizedQuery.isEmpty() ? new String[0] : normalizedQuery.split(" ");
        // Ties on the normalized name fall back to the full id string, so titles like Éclair and
        // Eclair still sort in one fixed order.
        Comparator<SearchableOffer> byName = Comparator.comparing(SearchableOffer::name).thenComparing(row -> row.offer().entry().id().toString());
        Comparator<SearchableOffer> order = switch (sort) {
            case NAME -> byName;
            // Prices of zero or below get the key Integer.MAX_VALUE and sort last; prices 2500,
            // -1, 750 come out as 750, 2500, -1.
            case PRICE_ASCENDING -> Comparator.<SearchableOffer>comparingInt(row -> row.offer().price() > 0 ? row.offer().price() : Integer.MAX_VALUE)
                .thenComparing(byName);
            // Negating puts higher prices first while non-positive prices keep the MAX_VALUE key
            // and stay last: 2500 (key -2500), 750 (key -750), then -1.
            case PRICE_DESCENDING -> Comparator.<SearchableOffer>comparingInt(row -> row.offer().price() > 0 ? -row.offer().price() : Integer.MAX_VALUE)
                .thenComparing(byName);
        };

        // Results are collected into a new list, leaving the caller's order alone. Affordable
        // means a price above zero and at most points, so a balance of -1 or a non-positive price
        // never passes.
        return offers.stream()
            .filter(offer -> category == Category.ALL || offer.entry().category() == category)
            .filter(offer -> !affordableOnly || offer.price() > 0 && offer.price() <= points)
            .map(SearchableOffer::new)
            .filter(row -> { for (String term : terms) if (!row.searchText().contains(term)) return false; return true; })
            .sorted(order)
            .map(SearchableOffer::offer)
            .toList();
    }

    /**
     * Example: "  SKELETON   WITHÉR  " decomposes, loses the accent and is lowercased. Its
     * separators then collapse and are stripped, giving "skeleton wither".
     */
    private static String normalize(String text) {
        String stripped = ACCENTS.matcher(Normalizer.normalize(text, Normalizer.Form.NFKD)).replaceAll("");
        return SEPARATORS.matcher(stripped.toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }
}
