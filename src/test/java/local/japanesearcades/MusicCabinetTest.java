/*
 * Tests the music cabinets from placement to paid play. Most tests pass one or more game test
 * methods to GameTestRun.run, which builds a fresh level for each method, ticks it and requires
 * success. insertMusicDisc and payToPlayWithArcadePass instead script their steps on a helper of
 * their own. The first six tests cover what a player does with a cabinet, and the rest cover the
 * rules and refusals those actions rest on. The private helpers read the base block's redstone
 * signal, send a right click through the player's game mode and read chat messages as plain
 * strings.
 */
package local.japanesearcades;

import static local.japanesearcades.NostalgiaCabinetGameTests.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The music cabinets - place, play discs, break, Taiko drums, Initial D seat, pay to play. */
class MusicCabinetTest {

    // ---- the six jobs ----

    @Test
    void placeCabinetFromItsItem() {
        // Each run builds a new level, so the listed methods share no blocks or entities; the
        // first failure throws and skips the later runs in this test.
        GameTestRun.run(NewMusicCabinetGameTests::newCabinetsPlaceEveryFacingAndRejectBlockedCellsAndEntities);
        GameTestRun.run(DdrCabinetGameTests::ddrAllTwelveSectionsShareOnePlayerAndEjectInEveryFacing);
        GameTestRun.run(WaccaCabinetGameTests::waccaEverySectionPlaysAndEjectsBeforeSingleDropRemoval);
        GameTestRun.run(WaccaCabinetGameTests::waccaSavedDiscPlacementRestoresPlaybackAndCanEject);
        GameTestRun.run(WaccaCabinetGameTests::waccaCreativeRemovalLeavesAdjacentValkyriePlaying);
        GameTestRun.run(ChunithmCabinetGameTests::chunithmEverySectionPlaysAndEjectsBeforeSingleDropRemoval);
        GameTestRun.run(ChunithmCabinetGameTests::chunithmSavedDiscPlacementRestoresPlaybackAndCanEject);
        GameTestRun.run(ChunithmCabinetGameTests::chunithmCreativeRemovalLeavesAdjacentWaccaPlaying);
        GameTestRun.run(ChunithmCabinetGameTests::chunithmOverhangingWingsCanBeSelectedInEveryFacing);
    }

    @Test
    void insertMusicDisc() {
        GameTestHelper h = GameTestRun.helper();
        // The assertions after insert expect one disc left in hand and a full signal of 15 from
        // the base while a record is in.
        Player player = NostalgiaCabinetGameTests.cabinet(h, GameType.SURVIVAL);
        NostalgiaCabinetGameTests.insert(h, player, BASE.above(2));
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(15, signal(h));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The disc went in through BASE.above(2) but is taken out through BASE.above(), another
        // cell of the same cabinet. An empty hand ejects it: one disc item must lie within 3
        // blocks of BASE, the song stops, HAS_RECORD clears and the signal falls to 0.
        h.useBlock(BASE.above(), player);
        h.assertItemEntityCountIs(Items.MUSIC_DISC_13, BASE, 3.0D, 1);
        assertFalse(NostalgiaCabinetGameTests.entity(h).getSongPlayer().isPlaying());
        assertFalse(h.getBlockState(BASE).getValue(NostalgiaCabinetBlock.HAS_RECORD));
        assertEquals(0, signal(h));
        // The persistence and marquee-break case then runs on its own fresh level, not on this
        // one.
        GameTestRun.run(NostalgiaCabinetGameTests::discPersistsAndBreakingMarqueeDropsItOnce);
    }

    @Test
    void breakCabinet() {
        GameTestRun.run(TaikoCabinetGameTests::taikoAllTenCellsRemoveOnceAndKeepNeighborsInEveryFacing);
    }

    @Test
    void taikoDrums() {
        GameTestRun.run(TaikoCabinetGameTests::taikoHeadRimAndBothHandsPlayOneCorrectSoundInEveryFacing);
        GameTestRun.run(TaikoCabinetGameTests::taikoSavedDiscKeepsPlayingAndLeftClickBeatsResumeAfterCooldown);
    }

    @Test
    void initialDSeat() {
        GameTestRun.run(InitialDCabinetGameTests::initialDSeatFacesMonitorIsExclusiveAndSneakDismountsEveryFacing);
        GameTestRun.run(InitialDCabinetGameTests::initialDRemovalSupportLossAndLogoutCleanUpOccupiedSeats);
    }

    /**
     * Places a cabinet and pays with an arcade pass: one credit short is refused and nothing is
     * taken, cost plus five leaves exactly 5 credits and awards prize points, and an immediate
     * second click hits the cooldown.
     */
    @Test
    void payToPlayWithArcadePass() {
        GameTestHelper h = GameTestRun.helper();
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(h, "Payer", GameType.SURVIVAL);
        BlockPos screen = h.absolutePos(BASE.above());
        GachaponTransactionGameTests.aimAt(player, screen);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.NOSTALGIA_OP3_ITEM.get()));
        assertTrue(NostalgiaCabinetGameTests.place(h, player));
        // The price is read from the economy profile keyed by the cabinet block's registry id, so
        // the checks below hold for whatever credit cost is configured.
        long cost = ArcadeEconomyConfig.profile(BuiltInRegistries.BLOCK.getKey(JapaneseArcades.NOSTALGIA_OP3.get())).credits();
        ItemStack pass = ArcadePassItem.createPass();
        // If the cost were 10, the pass would start with 9 credits and 0 in its second balance,
        // and the refused click must leave exactly 9.
        ArcadePassItem.setData(pass, ArcadePassItem.data(pass).withBalances(cost - 1L, 0L));
        player.setItemInHand(InteractionHand.MAIN_HAND, pass);

        rightClick(player, screen);
        assertEquals(cost - 1L, ArcadePassItem.data(pass).credits());
        assertEquals("arcade.play.insufficient", lastMessage(player));

        // With a cost of 10 this is 15 credits; one paid play must take exactly the cost and leave
        // 5, whatever the cost is.
        ArcadePassItem.setData(pass, ArcadePassItem.data(pass).withBalances(cost + 5L, 0L));
        rightClick(player, screen);
        assertEquals(5L, ArcadePassItem.data(pass).credits());
        assertTrue(ArcadePassItem.data(pass).prizePoints() > 0L);
        assertTrue(messages(player).contains("arcade.play.result"));
        // A second click right away must take nothing, so the 5 credits stay and the last message
        // is the cooldown key.
        rightClick(player, screen);
        assertEquals(5L, ArcadePassItem.data(pass).credits());
        assertEquals("arcade.play.cooldown", lastMessage(player));
    }

    // ---- the rules, branches and error paths the jobs rest on ----

    @Test
    void everyCabinetShapeDropsOneItemFromItsAnchorLootTable() {
        // Breaking any part of each cabinet shape listed must yield one cabinet item and the
        // inserted disc once, and a creative break must return the disc without the cabinet.
        GameTestRun.run(NewMusicCabinetGameTests::newCabinetsAnySectionAndSupportRemoveOneItemAndOneDisc);
        GameTestRun.run(MaimaiCabinetGameTests::maimaiBreakingAnyCellDropsOneCabinetAndDiscInEveryFacing);
        GameTestRun.run(DdrCabinetGameTests::ddrBreakingAnyCellDropsOneCabinetAndDiscInEveryFacing);
        GameTestRun.run(BeatmaniaIidxCabinetGameTests::iidxBreakingAnySectionDropsOneCabinetAndDisc);
        GameTestRun.run(InitialDCabinetGameTests::initialDSevenCellsRemoveOnceAndStayInsideOneColumn);
        GameTestRun.run(NostalgiaCabinetGameTests::creativeBreakReturnsDiscWithoutCabinetDrop);
    }

    @Test
    void placementAndSupportRules() {
        // Placement must refuse the whole footprint at the world border or the build ceiling, and
        // losing a support block must remove the cabinet once in every facing.
        GameTestRun.run(BeatmaniaIidxCabinetGameTests::iidxWorldBorderAndBuildCeilingRejectTheWholeFootprint);
        GameTestRun.run(DdrCabinetGameTests::ddrLosingAnySupportRemovesThePairOnceInEveryFacing);
    }

    @Test
    void discRules() {
        GameTestRun.run(NostalgiaCabinetGameTests::songTicksAndNonDiscsAreRejected);
        GameTestRun.run(NostalgiaCabinetGameTests::placementWithSavedDiscCanEjectIt);
        GameTestRun.run(TaikoCabinetGameTests::taikoRearSectionsShareOneJukeboxAndDrumsNeverEjectIt);
    }

    @Test
    void taikoDrumRefusals() {
        GameTestRun.run(TaikoCabinetGameTests::taikoInvalidRegionsToolsRangeAndWallsDoNotPlay);
    }

    @Test
    void initialDSeatRefusalsAndRearDismount() {
        GameTestRun.run(InitialDCabinetGameTests::initialDSeatRejectsRemoteSpectatorHeldItemAndBlockedHeadroom);
        GameTestRun.run(InitialDCabinetGameTests::initialDFullRowDismountUsesTheRearAisle);
    }

    @Test
    void paidPlayRules() {
        GameTestRun.run(ArcadePlayGameTests::arcadeEveryCabinetConsumesCreditsAwardsRankAndPreservesIdleModelAndDisc);
        GameTestRun.run(ArcadePlayGameTests::arcadeRepeatedPacketAndChangedPassCannotBypassCooldown);
        GameTestRun.run(ArcadePlayGameTests::arcadeInsufficientCreditAndFullWalletNeverConsumeValue);
        GameTestRun.run(ArcadePlayGameTests::arcadeSpectatorRangeWallAndPrizeDecorationRejectPaidPlay);
        GameTestRun.run(ArcadePlayGameTests::arcadePassComponentPersistsBalancesAndFutureDesignAndRejectsInvalidMoney);
        GameTestRun.run(ArcadePlayGameTests::arcadeWeightedRanksRespectConfiguredWeightsAndRewards);
    }

    /**
     * Reads the signal the base block state reports toward NORTH at BASE's absolute position;
     * insertMusicDisc expects 15 with a disc in and 0 after ejection.
     */
    private static int signal(GameTestHelper h) {
        return h.getBlockState(BASE).getSignal(h.getLevel(), h.absolutePos(BASE), Direction.NORTH);
    }

    /** A right click on the block as the game sends it: through the player's game mode, which posts RightClickBlock. */
    private static void rightClick(ServerPlayer player, BlockPos pos) {
        // The hit point is the block centre with face NORTH; the result is discarded, so callers
        // judge the outcome only by the pass balances and chat messages.
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    /**
     * The payment assertions compare these strings with bare keys such as arcade.play.cooldown.
     */
    private static List<String> messages(Player player) {
        return player.messages.stream().map(Component::getString).toList();
    }

    /**
     * getLast throws if the player has received no message, which fails the calling test.
     */
    private static String lastMessage(Player player) {
        return messages(player).getLast();
    }
}
