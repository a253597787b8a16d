/*
 * Builds a NeoForge config spec once, at class load, that holds the credits paid per material, the
 * default play cost and cooldown, weighted rank rows grouped into named profiles, per-machine
 * overrides and Prize Point prices keyed by item path. Callers use the static accessors: profile
 * resolves a machine's cost and rank list, and roll then draws one rank from that profile by
 * weight. Rows are checked by the spec and checked again when read, so a malformed row is skipped
 * instead of throwing. Each accessor reads the current values with get() rather than storing them.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-authoritative Arcade Credit and Prize Point economy. */
public final class ArcadeEconomyConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue IRON, GOLD, EMERALD, DIAMOND, PLAY_COST, COOLDOWN;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> RANKS, MACHINES;
    /**
     * Keys are bare item paths; prizePrice supplies the namespace check. LinkedHashMap keeps the
     * entries in definition order.
     */
    private static final Map<String, ModConfigSpec.IntValue> PRICES = new LinkedHashMap<>();
    public record Exchange(Item material, int credits) {}
    public record Rank(String label, int weight, int points) {}
    public record PlayProfile(int credits, String name, List<Rank> ranks) {
        /**
         * Returns the largest points value, or 0 for an empty rank list; with the default standard
         * rows this is 150.
         */
        public int maximumPoints() { return ranks.stream().mapToInt(Rank::points).max().orElse(0); }
    }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Each push opens a section ("exchange", "play", "prizes") and must be closed by pop
        // before build.
        b.comment("Credits received for ONE material. Values are server authoritative.").push("exchange");
        IRON = b.defineInRange("iron", 20, 1, 1_000_000);
        GOLD = b.defineInRange("gold", 60, 1, 1_000_000);
        EMERALD = b.defineInRange("emerald", 120, 1, 1_000_000);
        DIAMOND = b.defineInRange("diamond", 240, 1, 1_000_000);
        b.pop().push("play");
        PLAY_COST = b.defineInRange("defaultCreditCost", 10, 1, 1_000_000);
        COOLDOWN = b.comment("Minimum ticks between paid plays by one player, across all machines.")
            .defineInRange("cooldownTicks", 60, 10, 1200);
        // A row such as "standard|S|6|80" gives label S, weight 6 and 80 points; the default
        // weights sum to 100, so S comes up 6% of the time.
        RANKS = b.comment("Rows: profile|rank label|weight|prize points. Add new profiles and assign them below.",
                "Each weight is relative to other rows in that profile. The standard profile must exist.")
            .defineListAllowEmpty("rankProfiles", List.of(
                    "standard|C|45|10", "standard|B|30|20", "standard|A|18|40",
                    "standard|S|6|80", "standard|SS / Perfect|1|150"), ArcadeEconomyConfig::validRank);
        MACHINES = b.comment("Optional overrides: namespace:machine|credit cost|profile. Empty uses default cost and standard ranks.",
                    "Example: japanesearcades:initial_d|15|standard",
                    "BeatStream uses its own machine ID: japanesearcades:beatstream|10|standard",
                    "ONGEKI uses its own machine ID: japanesearcades:ongeki|10|standard",
                    "SOUND VOLTEX NEMSYS uses its own machine ID: japanesearcades:sound_voltex_nemsys|10|standard",
                    "beatmania IIDX LIGHTNING MODEL uses its own machine ID: japanesearcades:beatmania_iidx_lightning|10|standard",
                    "MUSIC DIVER uses its own machine ID: japanesearcades:music_diver|10|standard",
                    "pop'n music uses its own machine ID: japanesearcades:popn_music|10|standard",
                    "Bombergirl uses its own machine ID: japanesearcades:bombergirl|10|standard",
                    "GITADORA GuitarFreaks uses its own machine ID: japanesearcades:gitadora_guitarfreaks|10|standard",
                    "GITADORA DrumMania uses its own machine ID: japanesearcades:gitadora_drummania|10|standard")
            .defineListAllowEmpty("machineOverrides", List.of(), ArcadeEconomyConfig::validMachine);
        b.pop().comment("Prize Point costs; ordinary material recipes are intentionally absent.").push("prizes");
        PRICES.put("hatsune_miku_figure", b.defineInRange("hatsune_miku_figure", 2500, 1, 1_000_000));
        PRICES.put("kasane_teto_figure", b.defineInRange("kasane_teto_figure", 2500, 1, 1_000_000));
        PRICES.put("hatsune_miku_cutout", b.defineInRange("hatsune_miku_cutout", 1500, 1, 1_000_000));
        PRICES.put("kasane_teto_cutout", b.defineInRange("kasane_teto_cutout", 1500, 1, 1_000_000));
        PRICES.put("kagamine_rin_cutout", b.defineInRange("kagamine_rin_cutout", 1500, 1, 1_000_000));
        PRICES.put("kagamine_len_cutout", b.defineInRange("kagamine_len_cutout", 1500, 1, 1_000_000));
        PRICES.put("sleeping_fox_plush", b.defineInRange("sleeping_fox_plush", 2000, 1, 1_000_000));
        PRICES.put("wacca_poster", b.defineInRange("wacca_poster", 750, 1, 1_000_000));
        for (JapaneseArcades.ArcadePosterSet poster : JapaneseArcades.ARCADE_POSTERS)
            PRICES.put(poster.path(), b.defineInRange(poster.path(), 750, 1, 1_000_000));
        PRICES.put("mech_suit", b.comment("High-tier pilotable Ivory Mech Suit. Redeemed with Prize Points at the kiosk.").defineInRange("mech_suit", 25000, 1, 1_000_000));
        for (String mob : MobFigureBlock.MOBS) {
            String id = MobFigureBlock.path(mob, MobFigureBlock.Form.BOXED);
            PRICES.put(id, b.defineInRange(id, 1000, 1, 1_000_000));
        }
        for (JapaneseArcades.GlowStickSet stick : JapaneseArcades.GLOW_STICKS)
            PRICES.put(stick.path(), b.defineInRange(stick.path(), 100, 1, 1_000_000));
        b.pop();
        // Every static field above is assigned inside this block, so the spec is complete before
        // any accessor can run.
        SPEC = b.build();
    }

    private ArcadeEconomyConfig() {}
    /**
     * Bounds are inclusive; non-numeric text or a number beyond int range fails the parse and
     * returns false, e.g. "10001" with max 10000 returns false.
     */
    private static boolean integer(String value, int min, int max) {
        try { int n = Integer.parseInt(value); return n >= min && n <= max; }
        catch (NumberFormatException ignored) { return false; }
    }
    private static boolean validRank(Object object) {
        if (!(object instanceof String row)) return false;
        // The -1 limit keeps trailing empty fields, so "standard|C|45|" splits into four fields
        // with an empty last one and fails the points check instead of collapsing to three.
        String[] f = row.split("\\|", -1);
        return f.length == 4 && f[0].matches("[a-z0-9_-]{1,32}") && !f[1].isBlank() && f[1].length() <= 24
            && integer(f[2], 1, 10000) && integer(f[3], 1, 1_000_000);
    }
    private static boolean validMachine(Object object) {
        if (!(object instanceof String row)) return false;
        String[] f = row.split("\\|", -1);
        // Requires exactly three fields: a parseable resource location, a cost of 1 to 1,000,000,
        // and a profile name in the same form the rank rows use.
        return f.length == 3 && ResourceLocation.tryParse(f[0]) != null && integer(f[1], 1, 1_000_000) && f[2].matches("[a-z0-9_-]{1,32}");
    }
    public static List<Exchange> exchangeRates() {
        return List.of(new Exchange(Items.IRON_INGOT, IRON.get()), new Exchange(Items.GOLD_INGOT, GOLD.get()),
                new Exchange(Items.EMERALD, EMERALD.get()), new Exchange(Items.DIAMOND, DIAMOND.get()));
    }
    /**
     * Returns -1 for another namespace or an unknown path, so callers must treat a negative result
     * as not a prize.
     */
    public static int prizePrice(ResourceLocation id) {
        ModConfigSpec.IntValue price = id.getNamespace().equals("japanesearcades") ? PRICES.get(id.getPath()) : null;
        return price == null ? -1 : price.get();
    }
    public static int cooldownTicks() { return COOLDOWN.get(); }
    /**
     * The first valid override whose id equals machine.toString() ("namespace:path") wins, and
     * later duplicates are ignored. A profile with no valid rank rows falls back to standard; if
     * standard has none either, the returned ranks are empty and roll throws.
     */
    public static PlayProfile profile(ResourceLocation machine) {
        String profileName = "standard"; int cost = PLAY_COST.get();
        for (String row : MACHINES.get()) {
            if (!validMachine(row)) continue;
            // Splitting without -1 is fine here because validMachine has already required three
            // fields with a non-empty profile name.
            String[] f = row.split("\\|");
            if (f[0].equals(machine.toString())) { cost = Integer.parseInt(f[1]); profileName = f[2]; break; }
        }
        List<Rank> ranks = ranks(profileName);
        if (ranks.isEmpty()) { profileName = "standard"; ranks = ranks(profileName); }
        return new PlayProfile(cost, profileName, ranks);
    }
    private static List<Rank> ranks(String profile) {
        List<Rank> ranks = new ArrayList<>();
        for (String row : RANKS.get()) {
            // Only matching rows are added, so the 64-row cap applies per profile; once it is
            // reached, the rest of the rows are skipped.
            if (!validRank(row) || ranks.size() >= 64) continue;
            String[] f = row.split("\\|");
            if (f[0].equals(profile)) ranks.add(new Rank(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3])));
        }
        return List.copyOf(ranks);
    }
    /**
     * Draws pick in [0, total) and subtracts each weight in order until the result goes negative.
     * With the defaults (total 100): 0–44 gives C, 45–74 B, 75–92 A, 93–98 S and 99 SS / Perfect.
     * At most 64 rows of weight 10000 sum to 640000, so the total cannot overflow.
     */
    public static Rank roll(PlayProfile profile, RandomSource random) {
        int total = profile.ranks.stream().mapToInt(Rank::weight).sum();
        if (total <= 0) throw new IllegalArgumentException("No available arcade rank profile");
        int pick = random.nextInt(total);
        for (Rank rank : profile.ranks) if ((pick -= rank.weight) < 0) return rank;
        // Reached only if the weights did not add up to total; validRank keeps every weight at 1
        // or more.
        throw new IllegalStateException("Invalid arcade rank weights");
    }
}
