/*
 * Registers the arcade kiosk point-of-interest type and the arcade operator profession through
 * deferred registers, and adds the operator's trades when the game builds its trade tables. The
 * kiosk's POI matches only the block's lower-half states, and the profession accepts only that POI
 * as its job site. register must receive the mod event bus; the trade listener goes on the game
 * bus. addTrades fills career levels 1 to 5 with two listings each, built by the buy and sell
 * factories.
 */
package local.japanesearcades;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeVillagers {
    private static final DeferredRegister<PoiType> POIS = DeferredRegister.create(
        Registries.POINT_OF_INTEREST_TYPE,
        "japanesearcades"
    );
    private static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(
        Registries.VILLAGER_PROFESSION,
        "japanesearcades"
    );

    // Only the lower half of the kiosk counts as a workstation, so one kiosk is one job site.
    public static final DeferredHolder<PoiType, PoiType> ARCADE_KIOSK = POIS.register(
        "arcade_kiosk",
        () -> new PoiType(
            JapaneseArcades.ARCADE_KIOSK.get().getStateDefinition().getPossibleStates().stream()
                .filter(state -> state.getValue(ArcadeKioskBlock.HALF) == DoubleBlockHalf.LOWER)
                .collect(Collectors.toSet()),
            1,
            1
        )
    );

    /**
     * Both predicates match only the kiosk POI, so it is the only site an operator can claim or
     * keep. The two empty sets give the profession no requested items and no secondary POIs.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> ARCADE_OPERATOR = PROFESSIONS.register(
        "arcade_operator",
        () -> new VillagerProfession(
            "japanesearcades.arcade_operator",
            poi -> poi.is(ARCADE_KIOSK.getKey()),
            poi -> poi.is(ARCADE_KIOSK.getKey()),
            ImmutableSet.of(),
            ImmutableSet.of(),
            SoundEvents.VILLAGER_WORK_CARTOGRAPHER
        )
    );

    private ArcadeVillagers() {
    }

    public static void register(IEventBus modEventBus) {
        POIS.register(modEventBus);
        PROFESSIONS.register(modEventBus);
        // Trade tables are built on the game event bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(ArcadeVillagers::addTrades);
    }

    private static void addTrades(VillagerTradesEvent event) {
        // The event fires once per profession; every other profession is left unchanged.
        if (event.getType() != ARCADE_OPERATOR.get()) {
            return;
        }
        // The map is keyed by career level, and the code expects a list to exist for each of
        // levels 1 to 5.
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = event.getTrades();
        // For example, level 1 buys 24 paper for one emerald, with 16 uses and 2 XP per trade. It
        // also sells one pass for 2 emeralds, with 12 uses and 1 XP.
        trades.get(1).add(buy(Items.PAPER, 24, 16, 2));
        trades.get(1).add(sell(JapaneseArcades.ARCADE_PASS.get(), 1, 2, 12, 1));
        trades.get(2).add(buy(Items.GLASS_PANE, 16, 16, 10));
        trades.get(2).add(sell(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get(), 4, 1, 12, 5));
        trades.get(3).add(buy(Items.COPPER_INGOT, 12, 12, 20));
        trades.get(3).add(sell(JapaneseArcades.WACCA_POSTER.get(), 1, 8, 4, 10));
        trades.get(4).add(sell(JapaneseArcades.HATSUNE_MIKU_CUTOUT_ITEM.get(), 1, 16, 2, 15));
        trades.get(4).add(sell(JapaneseArcades.KASANE_TETO_CUTOUT_ITEM.get(), 1, 16, 2, 15));
        trades.get(5).add(sell(JapaneseArcades.HATSUNE_MIKU_FIGURE_ITEM.get(), 1, 24, 2, 30));
        trades.get(5).add(sell(JapaneseArcades.KASANE_TETO_FIGURE_ITEM.get(), 1, 24, 2, 30));
    }

    private static VillagerTrades.ItemListing buy(Item item, int count, int stock, int xp) {
        // Each listing builds a new offer on every call, so villagers never share use counts. The
        // player pays count items and gets one emerald, with a price multiplier of 0.05.
        return (villager, random) -> new MerchantOffer(
            new ItemCost(item, count), new ItemStack(Items.EMERALD), stock, xp, 0.05F);
    }

    private static VillagerTrades.ItemListing sell(Item item, int count, int emeralds, int stock, int xp) {
        // This is the reverse of buy: the player pays emeralds and receives count items.
        return (villager, random) -> new MerchantOffer(
            new ItemCost(Items.EMERALD, emeralds), new ItemStack(item, count), stock, xp, 0.05F);
    }
}
