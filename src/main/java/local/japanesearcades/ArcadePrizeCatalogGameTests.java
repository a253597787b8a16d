/*
 * Game tests that drive ArcadePrizeCatalog.browse, snapshot and pricesChanged, both against the
 * real catalogue and against small hand-built offer lists. namedOffer builds those hand-built
 * offers from a real entry. It swaps in a literal title and a chosen price, so sorting and
 * filtering can be checked against known names and numbers. The price-refresh test changes one
 * live prize price through ArcadeEconomyConfig.SPEC and puts the original back in a finally block.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Confirms reward search/ordering is total, finite and independent of live configuration timing.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadePrizeCatalogGameTests {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("japanesearcades", path);
    }

    /**
     * Reduces results to ids so whole ordered lists can be compared with equals.
     */
    private static List<ResourceLocation> ids(List<ArcadePrizeCatalog.Offer> offers) {
        return offers.stream().map(offer -> offer.entry().id()).toList();
    }

    /**
     * orElseThrow fails the test at setup when the path is not in the catalogue.
     */
    private static ArcadePrizeCatalog.Offer namedOffer(String path, String title, int price) {
        ArcadePrizeCatalog.Entry entry = ArcadePrizeCatalog.find(id(path)).orElseThrow();
        return new ArcadePrizeCatalog.Offer(entry, Component.literal(title), entry.output(), price);
    }

    @GameTest(template = "nostalgia_test")
    public static void rewardSearchCombinesCategoryNamesIdsAndAllTerms(GameTestHelper helper) {
        // This is the live snapshot, so these assertions depend on the real entries and their
        // display names.
        List<ArcadePrizeCatalog.Offer> offers = ArcadePrizeCatalog.snapshot();
        ArcadePrizeCatalog.Sort sort = ArcadePrizeCatalog.Sort.NAME;

        // The query normalizes to the terms "skeleton" and "wither", and both must appear; the id
        // path supplies them. The balance is ignored because affordableOnly is false.
        List<ArcadePrizeCatalog.Offer> mobs = ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.MOB_FIGURES,
            "  SKELETON   WITH\u00c9R  ", sort, -1L, false);
        helper.assertTrue(ids(mobs).equals(List.of(id("boxed_wither_skeleton_figure"))),
            "Multi-term, case-insensitive and accent-insensitive mob search did not find the boxed reward");
        // The same terms under POSTERS must return nothing, showing the category filter excludes
        // the mob figure before search matters.
        helper.assertTrue(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.POSTERS,
            "wither skeleton", sort, Long.MAX_VALUE, false).isEmpty(), "Category filtering leaked a mob figure into the posters list");

        // One character term searched in two categories, each expected to return only its own
        // entry.
        helper.assertTrue(ids(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.CHARACTER_FIGURES,
                "miku", sort, -1L, false)).equals(List.of(id("hatsune_miku_figure")))
            && ids(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.CUTOUTS,
                "miku", sort, -1L, false)).equals(List.of(id("hatsune_miku_cutout"))),
            "The figure and cutout categories did not narrow the same character search independently");
        // The two cutouts sharing a family-name term come back in name order. Adding the given
        // name as a second term narrows the ALL search to one.
        helper.assertTrue(ids(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.CUTOUTS,
                "kagamine", sort, -1L, false)).equals(List.of(id("kagamine_len_cutout"), id("kagamine_rin_cutout")))
            && ids(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.ALL,
                "kagamine rin", sort, -1L, false)).equals(List.of(id("kagamine_rin_cutout"))),
            "The new cutouts must be discoverable together by family name and independently by full name");

        // The literal title has nothing in common with the entry's id path, so a match on "lunar"
        // can only come from the title part of the search text.
        List<ArcadePrizeCatalog.Offer> named = List.of(namedOffer("wacca_poster", "Limited Lunar Collectible", 750));
        helper.assertTrue(ArcadePrizeCatalog.browse(named, ArcadePrizeCatalog.Category.ALL, "LUNAR", sort, -1L, false).size() == 1,
            "Search must match the displayed localized name as well as the stable item ID");
        // Underscores become spaces, giving the three terms "no", "such" and "reward xyz"-style
        // words that no search text contains together.
        helper.assertTrue(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.ALL, "no_such_reward_xyz", sort, -1L, false).isEmpty(),
            "An unmatched search must produce an empty result");
        // A whitespace-only query yields no terms, so the result size equals the whole snapshot.
        helper.assertTrue(ArcadePrizeCatalog.browse(offers, ArcadePrizeCatalog.Category.ALL, "   ", sort, -1L, false).size() == offers.size(),
            "Clearing search must restore every reward");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void rewardSortIsStableAndDoesNotMutateItsSnapshot(GameTestHelper helper) {
        // The titles normalize to zebra, eclair, eclair and "a disabled reward"; the -1 price
        // marks the last offer as unavailable.
        ArcadePrizeCatalog.Offer poster = namedOffer("wacca_poster", "Zebra", 750);
        ArcadePrizeCatalog.Offer teto = namedOffer("kasane_teto_figure", "\u00c9clair", 2500);
        ArcadePrizeCatalog.Offer miku = namedOffer("hatsune_miku_figure", "Eclair", 2500);
        ArcadePrizeCatalog.Offer disabled = namedOffer("mech_suit", "A disabled reward", -1);
        List<ArcadePrizeCatalog.Offer> offers = List.of(poster, teto, miku, disabled);
        ArcadePrizeCatalog.Category category = ArcadePrizeCatalog.Category.ALL;

        // Expected order: "a disabled reward", then the two eclair titles ordered by full id
        // string, then zebra. The price plays no part under NAME.
        List<ArcadePrizeCatalog.Offer> alphabetical = ArcadePrizeCatalog.browse(offers, category, "",
            ArcadePrizeCatalog.Sort.NAME, 0L, false);
        helper.assertTrue(ids(alphabetical).equals(List.of(disabled.entry().id(), miku.entry().id(), teto.entry().id(), poster.entry().id())),
            "Name sorting must ignore accents/case and resolve equal names by stable prize ID");

        // Ascending keys are 750, 2500, 2500 and MAX_VALUE for -1; the 2500 tie falls back to name
        // and then id.
        List<ArcadePrizeCatalog.Offer> cheapest = ArcadePrizeCatalog.browse(offers, category, "",
            ArcadePrizeCatalog.Sort.PRICE_ASCENDING, 0L, false);
        // Descending keys are -2500, -2500, -750 and MAX_VALUE, so the tied pair comes first in
        // the same tie order and -1 stays last.
        List<ArcadePrizeCatalog.Offer> expensive = ArcadePrizeCatalog.browse(offers, category, "",
            ArcadePrizeCatalog.Sort.PRICE_DESCENDING, 0L, false);
        helper.assertTrue(ids(cheapest).equals(List.of(poster.entry().id(), miku.entry().id(), teto.entry().id(), disabled.entry().id()))
            && ids(expensive).equals(List.of(miku.entry().id(), teto.entry().id(), poster.entry().id(), disabled.entry().id())),
            "Price sorting must order valid prices in both directions, retain stable ties and put unavailable prices last");
        // After three browse calls, the input list must still be in the order it was built in.
        helper.assertTrue(ids(offers).equals(List.of(poster.entry().id(), teto.entry().id(), miku.entry().id(), disabled.entry().id())),
            "Browsing mutated the original snapshot and can invalidate the selected reward");

        // With affordableOnly on and -1 points, no offer can be both priced above zero and at most
        // -1, including the -1 offer.
        helper.assertTrue(ArcadePrizeCatalog.browse(offers, category, "", ArcadePrizeCatalog.Sort.NAME, -1L, true).isEmpty(),
            "A missing pass must not expose affordable rewards or treat an invalid negative price as free");
        // With 750 points only the 750 offer passes: 750 <= 750 holds, 2500 is too high and -1 is
        // not positive.
        helper.assertTrue(ids(ArcadePrizeCatalog.browse(offers, category, "", ArcadePrizeCatalog.Sort.NAME, 750L, true))
                .equals(List.of(poster.entry().id())), "Affordable-only must include the exact balance boundary and reject larger prices");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void rewardPriceRefreshUpdatesAffordabilityWithoutChangingCachedRows(GameTestHelper helper) {
        // Reaches the config value by its dotted key and casts it to IntValue; the next line saves
        // it for the finally block.
        ModConfigSpec.IntValue price = (ModConfigSpec.IntValue) ArcadeEconomyConfig.SPEC.getValues().get("prizes.hatsune_miku_figure");
        int originalPrice = price.get();
        try {
            // A price of 120 against a balance of 120 is the exact boundary that must count as
            // affordable.
            price.set(120);
            List<ArcadePrizeCatalog.Offer> before = ArcadePrizeCatalog.snapshot();
            // Right after snapshot every stored price equals the live one, so pricesChanged must
            // be false.
            helper.assertFalse(ArcadePrizeCatalog.pricesChanged(before), "A fresh offer snapshot was marked stale");
            helper.assertTrue(ArcadePrizeCatalog.browse(before, ArcadePrizeCatalog.Category.CHARACTER_FIGURES,
                "miku", ArcadePrizeCatalog.Sort.NAME, 120L, true).size() == 1, "An exactly affordable reward was omitted");

            // Now the stored 120 differs from the live 121, which pricesChanged must report.
            price.set(121);
            helper.assertTrue(ArcadePrizeCatalog.pricesChanged(before),
                "Live synchronized price changes must invalidate the UI snapshot");
            List<ArcadePrizeCatalog.Offer> after = ArcadePrizeCatalog.snapshot();
            // The new snapshot holds 121, above the 120 balance, so the affordable filter drops
            // it.
            helper.assertTrue(ArcadePrizeCatalog.browse(after, ArcadePrizeCatalog.Category.CHARACTER_FIGURES,
                "miku", ArcadePrizeCatalog.Sort.NAME, 120L, true).isEmpty(),
                "Refreshing prices failed to remove a newly unaffordable reward");
            // The old snapshot still holds 120 because Offer fixed the price at creation, so it
            // still passes.
            helper.assertTrue(ArcadePrizeCatalog.browse(before, ArcadePrizeCatalog.Category.CHARACTER_FIGURES,
                "miku", ArcadePrizeCatalog.Sort.NAME, 120L, true).size() == 1,
                "A price change mutated old offer data behind an existing UI selection");
            helper.assertTrue(ArcadePrizeCatalog.browse(after, ArcadePrizeCatalog.Category.CHARACTER_FIGURES,
                "miku", ArcadePrizeCatalog.Sort.NAME, 121L, true).size() == 1,
                "Changing the selected pass balance must allow the reward to reappear");
        } finally {
            // Restoring here keeps the changed price from leaking into other tests even when an
            // assertion throws.
            price.set(originalPrice);
        }
        helper.succeed();
    }
}
