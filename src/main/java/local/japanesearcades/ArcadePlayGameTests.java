/*
 * Runs GameTests for paid play at arcade cabinets with an arcade pass. The helpers lay a stone
 * floor, place a cabinet at BASE by clicking the block below it, and stand a survival player two
 * blocks west looking east at the cabinet's screen. They also build passes with chosen balances.
 * The tests cover several things: a debit and a ranked reward on every catalog cabinet, a
 * per-player cooldown, rejection without charge for poor, full or stacked wallets, spectators,
 * distance, walls and non-cabinet blocks, codec round-trip and validation, and the weighting of
 * rank draws.
 */
package local.japanesearcades;

import com.mojang.serialization.DynamicOps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadePlayGameTests {
    /**
     * Lays an 8×8 stone floor at relative y = 0 so the clicked block below BASE has something to
     * rest on.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    private static void place(GameTestHelper h, ServerPlayer player, ItemStack stack) {
        floor(h);
        // The yaw is fixed before placing so every cabinet is placed from the same player
        // rotation.
        player.setYRot(0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos clicked = h.absolutePos(NostalgiaCabinetGameTests.BASE.below());
        // The hit is on the top face of the block below BASE, so the placed cabinet's base lands
        // at BASE.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(clicked).add(0.0, 0.5, 0.0), Direction.UP, clicked, false);
        h.assertTrue(((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit)).consumesAction(),
                "Cabinet failed to place for arcade play");
    }

    private static void aim(GameTestHelper h, ServerPlayer player) {
        // The screen point depends on the cabinet type: the JUBEAT block uses a lower, nearer
        // point than the other cabinets.
        Vec3 screen = h.getBlockState(NostalgiaCabinetGameTests.BASE).is(JapaneseArcades.JUBEAT.get())
                ? new Vec3(0.5, 1.34375, 0.46875) : new Vec3(0.5, 1.70000, 0.60000);
        Vec3 target = Vec3.atLowerCornerOf(h.absolutePos(NostalgiaCabinetGameTests.BASE)).add(screen);
        // The eye is two blocks west (−x) of the screen point, and a yaw of −90 turns the player
        // to face +x, straight at it.
        Vec3 eye = target.add(-2.0, 0.0, 0.0);
        // The eye height is subtracted because setPos takes the feet position, and the eye has to
        // sit level with the target.
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
        player.setYRot(-90.0F);
        player.setYHeadRot(-90.0F);
        player.setXRot(0.0F);
        // Setting the old position and rotation to the new ones leaves no stale previous-tick
        // values behind from before the teleport.
        player.setOldPosAndRot();
    }

    private static ItemStack funded(long credits, long points) {
        ItemStack stack = ArcadePassItem.createPass();
        // Balances are replaced through withBalances on the freshly created data, so the id and
        // design come from createPass.
        ArcadePassItem.setData(stack, ArcadePassItem.data(stack).withBalances(credits, points));
        return stack;
    }

    private static ServerPlayer setup(GameTestHelper h, String name) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(h, name, GameType.SURVIVAL);
        place(h, player, new ItemStack(JapaneseArcades.NOSTALGIA_OP3_ITEM.get()));
        aim(h, player);
        return player;
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeEveryCabinetConsumesCreditsAwardsRankAndPreservesIdleModelAndDisc(GameTestHelper h) {
        for (ArcadeOrderCatalog.Entry entry : ArcadeOrderCatalog.entries(ArcadeOrderCatalog.MACHINES)) {
            ItemStack item = entry.output();
            if (!(item.getItem() instanceof BlockItem blockItem) || !(blockItem.getBlock() instanceof NostalgiaCabinetBlock)) continue;
            ServerPlayer player = GachaponTransactionGameTests.createPlayer(h, "ArcadePlay", GameType.SURVIVAL);
            place(h, player, item);
            // The disc is inserted by using the upper block with it in hand, and the jukebox block
            // entity is read back at BASE.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_13));
            h.useBlock(NostalgiaCabinetGameTests.BASE.above(), player);
            NostalgiaJukeboxBlockEntity jukebox =
                    (NostalgiaJukeboxBlockEntity) h.getBlockEntity(NostalgiaCabinetGameTests.BASE);
            h.assertTrue(jukebox.getSongPlayer().isPlaying(), "Fixture music was not started");
            BlockState anchorBefore = h.getBlockState(NostalgiaCabinetGameTests.BASE);
            BlockState indicatorBefore = h.getBlockState(NostalgiaCabinetGameTests.BASE.above());
            ArcadeEconomyConfig.PlayProfile profile = ArcadeEconomyConfig.profile(entry.id());
            // Funding the pass with the play cost plus 100 credits means one play must leave
            // exactly 100. For example, a cost of 20 gives 120 → 100. Prize points start at 37.
            ItemStack pass = funded(profile.credits() + 100L, 37L);
            ArcadePassData before = ArcadePassItem.data(pass);
            player.setItemInHand(InteractionHand.MAIN_HAND, pass);
            // The player is re-aimed because place reset the yaw to 0.
            aim(h, player);

            h.assertTrue(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE.above()),
                    InteractionHand.MAIN_HAND), "Paid play rejected: " + entry.id());
            ArcadePassData after = ArcadePassItem.data(pass);
            // The rank is random, so any configured rank is accepted as long as the points rose by
            // exactly that rank's reward.
            h.assertTrue(after.credits() == 100L && profile.ranks().stream()
                    .anyMatch(rank -> after.prizePoints() == 37L + rank.points()), "Wrong debit/reward for " + entry.id());
            // A play must keep the pass id and increase the revision by exactly one.
            h.assertTrue(after.id().equals(before.id()) && after.revision() == before.revision() + 1L,
                    "Play replaced identity or failed to revise pass");
            h.assertTrue(anchorBefore.equals(h.getBlockState(NostalgiaCabinetGameTests.BASE))
                            && indicatorBefore.equals(h.getBlockState(NostalgiaCabinetGameTests.BASE.above())),
                    "Play changed idle blockstate");
            h.assertTrue(jukebox.getTheItem().is(Items.MUSIC_DISC_13) && jukebox.getSongPlayer().isPlaying(),
                    "Pass interrupted music disc");
            // The cabinet is broken without drops and the player is removed, so the next entry can
            // be placed on the same spot with a new player of the same name.
            h.getLevel().destroyBlock(h.absolutePos(NostalgiaCabinetGameTests.BASE), false);
            h.getLevel().getServer().getPlayerList().remove(player);
        }
        h.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 1300)
    public static void arcadeRepeatedPacketAndChangedPassCannotBypassCooldown(GameTestHelper h) {
        ServerPlayer player = setup(h, "ArcadeRepeat");
        ItemStack a = funded(500L, 0L), b = funded(500L, 0L);
        player.setItemInHand(InteractionHand.MAIN_HAND, a);
        h.assertTrue(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Initial play failed");
        ArcadePassData paid = ArcadePassItem.data(a);
        // A second request right away, even at the upper block, must be refused without changing
        // the wallet captured in paid.
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE.above()),
                InteractionHand.MAIN_HAND), "Repeat charged another play");
        h.assertTrue(paid.equals(ArcadePassItem.data(a)), "Repeated packet changed wallet");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A different funded pass in the off hand must still be refused, which shows that the
        // cooldown belongs to the player rather than to the pass.
        player.setItemInHand(InteractionHand.OFF_HAND, b);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE), InteractionHand.OFF_HAND),
                "Switching pass bypassed player cooldown");
        h.assertTrue(ArcadePassItem.data(b).credits() == 500L && ArcadePassItem.data(b).prizePoints() == 0L,
                "Blocked offhand pass was charged");
        // After cooldownTicks() + 1 ticks the off-hand pass must play and receive points, while
        // pass a keeps its earlier state.
        h.runAfterDelay(ArcadeEconomyConfig.cooldownTicks() + 1, () -> {
            aim(h, player);
            h.assertTrue(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                    InteractionHand.OFF_HAND), "Offhand pass failed after cooldown");
            h.assertTrue(paid.equals(ArcadePassItem.data(a)) && ArcadePassItem.data(b).prizePoints() > 0L,
                    "Reward reached the wrong pass");
            h.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeInsufficientCreditAndFullWalletNeverConsumeValue(GameTestHelper h) {
        ServerPlayer player = setup(h, "ArcadePoor");
        ItemStack pass = funded(0L, 30L);
        player.setItemInHand(InteractionHand.MAIN_HAND, pass);
        ArcadePassData before = ArcadePassItem.data(pass);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Unfunded pass played");
        h.assertTrue(before.equals(ArcadePassItem.data(pass)), "Failed play changed wallet");

        ArcadePassItem.setData(pass, before.withBalances(100L, ArcadePassData.MAX_BALANCE));
        before = ArcadePassItem.data(pass);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Overflowing points accepted");
        h.assertTrue(before.equals(ArcadePassItem.data(pass)), "Full-wallet rejection consumed credits");
        pass.setCount(2);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Stacked malformed pass accepted");
        h.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeSpectatorRangeWallAndPrizeDecorationRejectPaidPlay(GameTestHelper h) {
        ServerPlayer player = setup(h, "ArcadeReach");
        ItemStack pass = funded(100L, 10L);
        player.setItemInHand(InteractionHand.MAIN_HAND, pass);
        ArcadePassData before = ArcadePassItem.data(pass);
        player.setGameMode(GameType.SPECTATOR);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Spectator played");

        player.setGameMode(GameType.SURVIVAL);
        aim(h, player);
        player.setPos(player.getX() - 10.0, player.getY(), player.getZ());
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Remote play accepted");

        aim(h, player);
        // BASE.west().above() lies between the eye and the screen point, because both screen
        // heights fall inside that block's y range.
        h.setBlock(NostalgiaCabinetGameTests.BASE.west().above(), Blocks.STONE);
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Play passed through a wall");
        h.setBlock(NostalgiaCabinetGameTests.BASE.west().above(), Blocks.AIR);

        h.getLevel().destroyBlock(h.absolutePos(NostalgiaCabinetGameTests.BASE), false);
        h.setBlock(NostalgiaCabinetGameTests.BASE, JapaneseArcades.HATSUNE_MIKU_FIGURE.get());
        h.assertFalse(ArcadePlayInteraction.play(player, h.absolutePos(NostalgiaCabinetGameTests.BASE),
                InteractionHand.MAIN_HAND), "Collectible figure gave points");
        h.assertTrue(before.equals(ArcadePassItem.data(pass)), "Rejected play changed pass");
        h.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadePassComponentPersistsBalancesAndFutureDesignAndRejectsInvalidMoney(GameTestHelper h) {
        ItemStack pass = funded(123_456_789L, 876_543_210L);
        ArcadePassData old = ArcadePassItem.data(pass);
        ArcadePassItem.setData(pass, new ArcadePassData(1, old.id(),
                ResourceLocation.parse("future:rare_dungeon"), old.credits(), old.prizePoints(), old.revision()));
        CompoundTag saved = (CompoundTag) pass.save(h.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(h.getLevel().registryAccess(), saved);
        h.assertTrue(ArcadePassItem.data(restored).equals(ArcadePassItem.data(pass)),
                "Persisted pass lost balances, ID or skin");

        CompoundTag invalid = new CompoundTag();
        invalid.putLong("credits", -1L);
        h.assertTrue(ArcadePassData.CODEC.parse(NbtOps.INSTANCE, invalid).error().isPresent(), "Negative credits decoded");
        // 1,000,000,001 credits must fail to decode as over the balance limit.
        invalid.putLong("credits", 1_000_000_001L);
        h.assertTrue(ArcadePassData.CODEC.parse(NbtOps.INSTANCE, invalid).error().isPresent(), "Overflow balance decoded");

        CompoundTag found = new CompoundTag();
        found.putLong("credits", 75L);
        found.putString("design", "future:rare_dungeon");
        // Only credits and design are given, so prize points must default to 0 and the version to
        // 1.
        ArcadePassData loot = ArcadePassData.CODEC.parse(NbtOps.INSTANCE, found).getOrThrow();
        h.assertTrue(loot.credits() == 75L && loot.prizePoints() == 0L && loot.version() == 1,
                "Minimal future loot data did not load");
        h.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void arcadeWeightedRanksRespectConfiguredWeightsAndRewards(GameTestHelper h) {
        // Weights of 1 and 3 give "high" an expected share of 3/4, so 4000 draws should give about
        // 3000. The accepted window is 2700–3300, and the fixed seed makes the run repeatable.
        ArcadeEconomyConfig.PlayProfile profile = new ArcadeEconomyConfig.PlayProfile(7, "test", List.of(
                new ArcadeEconomyConfig.Rank("low", 1, 3),
                new ArcadeEconomyConfig.Rank("high", 3, 19)));
        RandomSource random = RandomSource.create(1234567L);
        int high = 0;
        for (int i = 0; i < 4000; i++) {
            ArcadeEconomyConfig.Rank rank = ArcadeEconomyConfig.roll(profile, random);
            h.assertTrue(rank.points() == 3 || rank.points() == 19, "Rank used a hardcoded reward");
            if (rank.label().equals("high")) high++;
        }
        h.assertTrue(high > 2700 && high < 3300, "Weighted draw does not favor configured 3:1 result");
        h.succeed();
    }
}
