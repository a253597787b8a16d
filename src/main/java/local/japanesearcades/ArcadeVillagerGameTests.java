/*
 * Game tests that check the arcade kiosk as a villager workstation and the arcade operator's
 * trades. The first test builds a walled stone pen and places the kiosk in each horizontal facing,
 * checking the POI index after each placement. It then spawns two adults and waits for exactly one
 * to become an operator. It checks that operator's job-site memory and the kiosk's ticket,
 * depletes a trade, waits for a restock, then breaks the upper half. The second test drives real
 * MerchantMenu trades for an AI-less operator at every career level, then round-trips each
 * villager through NBT.
 */
package local.japanesearcades;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadeVillagerGameTests {
    /**
     * Position relative to the test structure: the lower half sits at the centre of the 7x7 pen
     * built by the first test, and the upper half goes one block above.
     */
    private static final BlockPos KIOSK = new BlockPos(3, 1, 3);

    private static void kiosk(GameTestHelper helper, Direction facing) {
        // The upper state is derived from this one, so both halves always share the same facing.
        // Each call overwrites the previous kiosk at the same spot.
        BlockState lower = JapaneseArcades.ARCADE_KIOSK.get()
            .defaultBlockState()
            .setValue(ArcadeKioskBlock.FACING, facing);
        // The change goes to clients but skips neighbour updates, so the
        // lower half is not dropped for lacking its upper half before that half is placed.
        helper.getLevel().setBlock(helper.absolutePos(KIOSK), lower, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // The upper half is placed with neighbour updates, so the
        // finished kiosk settles as a normal two-block structure.
        helper.getLevel().setBlock(
            helper.absolutePos(KIOSK.above()),
            lower.setValue(ArcadeKioskBlock.HALF, DoubleBlockHalf.UPPER),
            3
        );
    }

    /**
     * The radius-1 count around the lower half also covers the upper half's position, so a stray
     * POI on either half makes it differ from 1. Occupancy ANY counts the site whether or not it
     * is claimed.
     */
    private static void assertPoi(GameTestHelper helper) {
        PoiManager manager = helper.getLevel().getPoiManager();
        BlockPos lower = helper.absolutePos(KIOSK);
        helper.assertTrue(
            manager.getType(lower).filter(type -> type.is(ArcadeVillagers.ARCADE_KIOSK.getKey())
                && type.is(PoiTypeTags.ACQUIRABLE_JOB_SITE)).isPresent(),
            "Lower kiosk was not indexed as an acquirable job site"
        );
        helper.assertTrue(manager.getType(lower.above()).isEmpty(), "Upper kiosk created a second job site");
        helper.assertTrue(
            manager.getCountInRange(type -> type.is(ArcadeVillagers.ARCADE_KIOSK.getKey()), lower, 1, PoiManager.Occupancy.ANY) == 1L,
            "One kiosk must create exactly one workstation"
        );
    }

    /**
     * The long timeout leaves room for the natural job search and the later restock, which both
     * depend on villager AI timing.
     */
    @GameTest(template = "nostalgia_test", batch = "arcade_operator", timeoutTicks = 1800)
    public static void kioskNaturallyEmploysOneOperatorAndRestocksItsTrades(GameTestHelper helper) {
        // Morning time, so the restock that the later wait expects during work hours can happen
        // within the timeout.
        helper.setDayTime(2500);
        // Stone floor at y 0 over the whole 7x7 area, and a two-high glass ring on its border that
        // keeps the villagers near the kiosk in the centre.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                if (x == 0 || x == 6 || z == 0 || z == 6) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.GLASS);
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.GLASS);
                }
            }
        }

        var sequence = helper.startSequence();
        // The kiosk is replaced at the same spot for each of the four facings. Three idle ticks
        // let the POI index catch up before the check, so a facing whose states index wrongly
        // fails here.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            sequence.thenExecute(() -> kiosk(helper, facing))
                .thenIdle(3)
                .thenExecute(() -> assertPoi(helper));
        }

        // These holders carry values between sequence steps, because the lambdas run later and can
        // only capture effectively final variables.
        AtomicReference<List<Villager>> villagers = new AtomicReference<>();
        AtomicReference<Villager> worker = new AtomicReference<>();
        AtomicReference<MerchantOffer> depleted = new AtomicReference<>();
        sequence.thenExecute(() -> {
                // One villager on each side of the kiosk, so both compete for the single job site.
                villagers.set(List.of(
                    helper.spawn(net.minecraft.world.entity.EntityType.VILLAGER, 2, 1, 3),
                    helper.spawn(net.minecraft.world.entity.EntityType.VILLAGER, 4, 1, 3)
                ));
                for (Villager villager : villagers.get()) {
                    // Age 0 makes each villager an adult, since only adults take a profession
                    // here.
                    villager.setAge(0);
                }
            })
            .thenWaitUntil(() -> {
                // The wait retries until exactly one villager holds the profession, then records
                // it as the worker.
                List<Villager> employed = villagers.get().stream()
                    .filter(villager -> villager.getVillagerData().getProfession() == ArcadeVillagers.ARCADE_OPERATOR.get())
                    .toList();
                helper.assertTrue(employed.size() == 1,
                    "A nearby unemployed adult did not naturally become an arcade operator");
                worker.set(employed.getFirst());
            })
            .thenIdle(100)
            .thenExecute(() -> {
                // After 100 more ticks there must still be only one operator, which shows the
                // second villager did not take the same kiosk later.
                helper.assertTrue(villagers.get().stream()
                        .filter(villager -> villager.getVillagerData().getProfession() == ArcadeVillagers.ARCADE_OPERATOR.get())
                        .count() == 1L,
                    "Two villagers claimed one kiosk");
                // The remembered job site must be the lower half in this test's dimension, not the
                // upper block.
                helper.assertTrue(
                    worker.get().getBrain().getMemory(MemoryModuleType.JOB_SITE)
                        .filter(GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(KIOSK))::equals)
                        .isPresent(),
                    "Operator did not remember the lower kiosk as its actual job site"
                );
                // The POI type allows one ticket, so a claimed kiosk must have none left.
                helper.assertTrue(helper.getLevel().getPoiManager().getFreeTickets(helper.absolutePos(KIOSK)) == 0,
                    "Claimed kiosk still has a free worker ticket");
                // ArcadeVillagers adds two listings for level 1, so a fresh novice should show two
                // offers.
                helper.assertTrue(worker.get().getOffers().size() == 2,
                    "Naturally employed operator has no novice trades");
                MerchantOffer offer = worker.get().getOffers().getFirst();
                offer.setToOutOfStock();
                // The next wait passes only once the depleted offer is back in stock and the
                // worker remembers working at its POI. After that, breaking the upper half without
                // drops must clear the lower half's POI within three ticks.
                depleted.set(offer);
            })
            .thenWaitUntil(() -> helper.assertTrue(
                !depleted.get().isOutOfStock()
                    && worker.get().getBrain().hasMemoryValue(MemoryModuleType.LAST_WORKED_AT_POI),
                "Operator did not use its kiosk to restock during work hours"))
            .thenExecute(() -> helper.getLevel().destroyBlock(helper.absolutePos(KIOSK.above()), false))
            .thenIdle(3)
            .thenExecute(() -> helper.assertTrue(
                helper.getLevel().getPoiManager().getType(helper.absolutePos(KIOSK)).isEmpty(),
                "Breaking the upper half left an employable kiosk POI behind"))
            .thenSucceed();
    }

    @GameTest(template = "nostalgia_test")
    public static void operatorTradesUseRealMerchantPaymentStockAndSaveData(GameTestHelper helper) {
        // A survival player, so the trades run under normal payment rules.
        var player = GachaponTransactionGameTests.createPlayer(helper, "ArcadeTrader", GameType.SURVIVAL);
        for (int level = 1; level <= 5; level++) {
            Villager villager = new Villager(net.minecraft.world.entity.EntityType.VILLAGER, helper.getLevel());
            // With AI off, the villager cannot restock, change profession or wander while its menu
            // is in use.
            villager.setNoAi(true);
            villager.setVillagerData(villager.getVillagerData()
                .setProfession(ArcadeVillagers.ARCADE_OPERATOR.get())
                .setLevel(level));
            villager.setTradingPlayer(player);
            // ArcadeVillagers registers two listings per level, and a villager created directly at
            // a level is expected to expose two offers.
            helper.assertTrue(villager.getOffers().size() == 2,
                "Each career level must expose two usable offers: " + level);

            // Each level uses its own container id, 81 to 85.
            MerchantMenu menu = new MerchantMenu(80 + level, player.getInventory(), villager);
            for (int index = 0; index < villager.getOffers().size(); index++) {
                MerchantOffer offer = villager.getOffers().get(index);
                // The selection hint ties the result slot to the offer at this index.
                menu.setSelectionHint(index);
                menu.getSlot(0).set(ItemStack.EMPTY);
                menu.getSlot(1).set(ItemStack.EMPTY);
                // Slot 2 is the result slot, and with both payment slots empty it must stay empty.
                helper.assertTrue(!menu.getSlot(2).hasItem(), "Merchant offered goods without payment");
                ItemStack price = offer.getCostA().copy();
                // For a price of 2 emeralds this puts in 1. A one-item price has no smaller
                // partial payment, so that case is skipped.
                if (price.getCount() > 1) {
                    menu.getSlot(0).set(price.copyWithCount(price.getCount() - 1));
                    helper.assertTrue(!menu.getSlot(2).hasItem(), "Merchant accepted an incomplete payment");
                }
                menu.getSlot(0).set(price);
                helper.assertTrue(ItemStack.matches(menu.getSlot(2).getItem(), offer.getResult()),
                    "Payment did not produce the advertised result");
                // XP is recorded before taking the result so the gain from this single trade can
                // be checked.
                int xp = villager.getVillagerXp();
                ItemStack bought = menu.getSlot(2).remove(offer.getResult().getCount());
                // onTake does what a player's click would do: it consumes the payment, counts a
                // use on the offer and grants XP.
                menu.getSlot(2).onTake(player, bought);
                helper.assertTrue(menu.getSlot(0).getItem().isEmpty()
                        && offer.getUses() == 1
                        && villager.getVillagerXp() > xp,
                    "Completed merchant trade did not consume payment, stock, and award profession XP");
                if (bought.is(JapaneseArcades.ARCADE_PASS.get())) {
                    // A pass with no data component is read as an empty pass, so that case also
                    // passes the zero-credit check.
                    ArcadePassData pass = bought.getOrDefault(JapaneseArcades.PASS_DATA.get(), ArcadePassData.empty());
                    helper.assertTrue(pass.credits() == 0L && pass.prizePoints() == 0L,
                        "Operator minted funded passes");
                }
                if (bought.is(JapaneseArcades.CUSTOM_DISPLAY_BOX_ITEM.get())) {
                    helper.assertTrue(CustomDisplayBoxData.from(bought).containedItem().isEmpty(),
                        "Operator's empty packaging contained a free item");
                }

                // After forcing the offer out of stock, a full payment must no longer produce a
                // result.
                offer.setToOutOfStock();
                menu.getSlot(0).set(offer.getCostA().copy());
                helper.assertTrue(!menu.getSlot(2).hasItem(), "Depleted offer sold beyond its stock limit");
                // The payment slot is cleared so the next offer starts with empty inputs.
                menu.getSlot(0).set(ItemStack.EMPTY);
            }
            villager.setTradingPlayer(null);

            net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
            villager.saveWithoutId(saved);
            Villager restored = new Villager(net.minecraft.world.entity.EntityType.VILLAGER, helper.getLevel());
            // The reload goes through saveWithoutId and load, the same path the world save uses
            // for entity data.
            restored.load(saved);
            helper.assertTrue(restored.getVillagerData().getProfession() == ArcadeVillagers.ARCADE_OPERATOR.get()
                    && restored.getVillagerData().getLevel() == level
                    && restored.getVillagerXp() == villager.getVillagerXp(),
                "Saved operator lost its profession, rank, or XP");
            // Every offer was forced out of stock in the loop above, so the reload must keep them
            // all out of stock.
            helper.assertTrue(restored.getOffers().size() == 2
                    && restored.getOffers().stream().allMatch(MerchantOffer::isOutOfStock),
                "Reloading operator replenished its used stock or changed its offers");
            // Offers are compared by index, so their order must also survive the reload.
            for (int index = 0; index < restored.getOffers().size(); index++) {
                helper.assertTrue(
                    ItemStack.matches(restored.getOffers().get(index).getResult(),
                        villager.getOffers().get(index).getResult()),
                    "Saved operator rerolled a trade result"
                );
            }
        }
        helper.succeed();
    }
}
