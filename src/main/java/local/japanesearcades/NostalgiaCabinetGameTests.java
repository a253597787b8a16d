/*
 * Server game tests for the cabinet, each run in the nostalgia_test template. Each test places the
 * cabinet at BASE on freshly set stone, using a mock player standing two blocks north of it and
 * looking south, so every placed cabinet faces NORTH. The tests insert and eject discs through
 * each section and check that non-disc items are refused. They also check ticking, comparator
 * output, save and reload, survival and creative breaking, blocked placement, and placing an item
 * that carries a saved disc.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class NostalgiaCabinetGameTests {
    /**
     * The position is relative to the test structure, so the three sections sit at Y 1, 2 and 3.
     */
    static final BlockPos BASE = new BlockPos(3, 1, 3);

    static Player player(GameTestHelper helper, GameType gameType) {
        Player player = helper.makeMockPlayer(gameType);
        player.getAbilities().instabuild = gameType.isCreative();
        BlockPos absolute = helper.absolutePos(BASE);
        // With yaw 0 the player looks south (+Z). Its horizontal direction is therefore SOUTH, and
        // placement stores the opposite, NORTH.
        player.setPos(absolute.getX() + 0.5D, absolute.getY(), absolute.getZ() - 2.0D);
        player.setYRot(0.0F);
        return player;
    }

    static boolean place(GameTestHelper helper, Player player) {
        return place(helper, player, BASE);
    }

    /**
     * The hit is on the top face of the stone support. Stone cannot be replaced, so
     * BlockPlaceContext moves up one block and the clicked position becomes `base`. The result is
     * false when getStateForPlacement returns null.
     */
    static boolean place(GameTestHelper helper, Player player, BlockPos base) {
        BlockPos support = helper.absolutePos(base.below());
        helper.setBlock(base.below(), Blocks.STONE);
        BlockHitResult hit = new BlockHitResult(
            Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D), Direction.UP, support, false);
        BlockPlaceContext context = new BlockPlaceContext(
            player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
        // The held item must be a BlockItem, or this cast fails.
        return ((BlockItem) player.getMainHandItem().getItem()).place(context).consumesAction();
    }

    static Player cabinet(GameTestHelper helper, GameType gameType) {
        return cabinet(helper, gameType, JapaneseArcades.NOSTALGIA_OP3_ITEM.get());
    }

    static Player cabinet(GameTestHelper helper, GameType gameType, Item cabinetItem) {
        Player player = player(helper, gameType);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(cabinetItem));
        helper.assertTrue(place(helper, player), "Cabinet placement failed");

        // Checks each height i against Part.values()[i], which depends on the ordinal matching the
        // height. Each section must also face NORTH.
        for (int i = 0; i < 3; ++i) {
            helper.assertBlockPresent(((BlockItem) cabinetItem).getBlock(), BASE.above(i));
            helper.assertBlockProperty(BASE.above(i), NostalgiaCabinetBlock.PART,
                NostalgiaCabinetBlock.Part.values()[i]);
            helper.assertBlockProperty(BASE.above(i), NostalgiaCabinetBlock.FACING, Direction.NORTH);
        }

        // Only the base may have a block entity.
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(BASE.above())) == null,
            "The console must not contain a second disc inventory");
        return player;
    }

    static NostalgiaJukeboxBlockEntity entity(GameTestHelper helper) {
        return (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(BASE);
    }

    /**
     * Two discs are handed over so the count afterward shows consumption: 2 becomes 1 in survival
     * and stays 2 in creative. Whichever section is clicked, the disc must end up in the base.
     */
    static void insert(GameTestHelper helper, Player player, BlockPos section) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_13, 2));
        helper.useBlock(section, player);
        helper.assertTrue(entity(helper).getTheItem().is(Items.MUSIC_DISC_13),
            "Inserted disc was not stored in the base");
        helper.assertTrue(entity(helper).getTheItem().getCount() == 1, "Only one disc may be stored");
        helper.assertTrue(entity(helper).getSongPlayer().isPlaying(), "Song did not start");
        helper.assertBlockProperty(BASE, NostalgiaCabinetBlock.HAS_RECORD, true);
    }

    @GameTest(template = "nostalgia_test")
    public static void insertAndEjectFromEverySection(GameTestHelper helper) {
        Player player = cabinet(helper, GameType.SURVIVAL);

        // Inserts through section i and ejects through section (i+1)%3, so every section is used
        // for both actions: base then console, console then marquee, marquee then base.
        for (int i = 0; i < 3; ++i) {
            insert(helper, player, BASE.above(i));
            helper.assertTrue(player.getMainHandItem().getCount() == 1,
                "Survival insertion did not consume exactly one disc");
            // With an empty hand the click reaches useWithoutItem, which ejects.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            helper.useBlock(BASE.above((i + 1) % 3), player);
            helper.assertTrue(entity(helper).isEmpty(), "Disc was not ejected");
            helper.assertFalse(entity(helper).getSongPlayer().isPlaying(), "Playback continued after ejection");
            helper.assertBlockProperty(BASE, NostalgiaCabinetBlock.HAS_RECORD, false);
            // Ejected discs stay in the world, so the count within 3 blocks grows by one each
            // round: 1, 2, 3.
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, BASE, 3.0D, i + 1);
        }

        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void songTicksAndNonDiscsAreRejected(GameTestHelper helper) {
        Player player = cabinet(helper, GameType.SURVIVAL);

        // A stick is not a jukebox song, so the click on the empty console must leave the base
        // empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        helper.useBlock(BASE.above(), player);
        helper.assertTrue(entity(helper).isEmpty(), "A non-disc item was accepted");

        insert(helper, player, BASE.above(2));
        helper.assertTrue(entity(helper).comparatorOutput() > 0, "Disc comparator output is missing");

        // Waiting 25 ticks and asking for at least 20 leaves slack for when ticking begins.
        helper.runAfterDelay(25L, () -> {
            helper.assertTrue(entity(helper).getSongPlayer().getTicksSinceSongStarted() >= 20L,
                "Server playback did not tick");
            helper.assertTrue(entity(helper).getSongPlayer().isPlaying(), "The song stopped prematurely");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void discPersistsAndBreakingMarqueeDropsItOnce(GameTestHelper helper) {
        Player player = cabinet(helper, GameType.SURVIVAL);
        insert(helper, player, BASE.above());

        helper.runAfterDelay(20L, () -> {
            NostalgiaJukeboxBlockEntity original = entity(helper);
            // The entity is saved with its full metadata and rebuilt with loadStatic, so both the
            // stored disc and the playback progress must survive that save and reload.
            CompoundTag tag = original.saveWithFullMetadata(helper.getLevel().registryAccess());
            BlockEntity replacement = BlockEntity.loadStatic(
                helper.absolutePos(BASE), helper.getBlockState(BASE), tag,
                helper.getLevel().registryAccess());
            helper.assertTrue(replacement instanceof NostalgiaJukeboxBlockEntity,
                "Saved block entity type did not load");
            NostalgiaJukeboxBlockEntity loaded = (NostalgiaJukeboxBlockEntity) replacement;

            helper.assertTrue(loaded.getTheItem().is(Items.MUSIC_DISC_13), "Saved disc was lost");
            helper.assertTrue(loaded.getSongPlayer().getTicksSinceSongStarted() >= 15L,
                "Playback progress was lost");

            // The live entity is swapped for the reloaded one, so the break that follows acts on
            // it. The final isPlaying check then shows that removal stopped that instance.
            helper.getLevel().setBlockEntity(loaded);
            // Breaking the marquee with drops must collapse all three sections, giving exactly one
            // disc and one cabinet item in total.
            helper.getLevel().destroyBlock(helper.absolutePos(BASE.above(2)), true);

            for (int i = 0; i < 3; ++i) {
                helper.assertBlockPresent(Blocks.AIR, BASE.above(i));
            }

            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, BASE, 3.0D, 1);
            helper.assertItemEntityCountIs(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(), BASE, 3.0D, 1);
            helper.assertFalse(loaded.getSongPlayer().isPlaying(), "Removed cabinet still plays");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void creativeBreakReturnsDiscWithoutCabinetDrop(GameTestHelper helper) {
        Player player = cabinet(helper, GameType.CREATIVE);
        insert(helper, player, BASE.above(2));
        // The creative stack of 2 discs is unchanged after insertion.
        helper.assertTrue(player.getMainHandItem().getCount() == 2,
            "Creative insertion consumed the held disc");

        // The console is broken, so sections must be cleared both above and below it.
        BlockPos broken = helper.absolutePos(BASE.above());
        BlockState brokenState = helper.getLevel().getBlockState(broken);
        // Call playerWillDestroy first, as a player break would, then destroy the block.
        brokenState.getBlock().playerWillDestroy(helper.getLevel(), broken, brokenState, player);
        // With drops off and the other sections already cleared, no cabinet item should appear.
        // The disc still drops because the base's removal ejects it.
        helper.getLevel().destroyBlock(broken, false, player);

        for (int i = 0; i < 3; ++i) {
            helper.assertBlockPresent(Blocks.AIR, BASE.above(i));
        }

        helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, BASE, 3.0D, 1);
        helper.assertItemEntityCountIs(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(), BASE, 3.0D, 0);
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void blockedPlacementDoesNotConsumeCabinet(GameTestHelper helper) {
        Player player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(), 2));
        // Stone in the marquee space makes getStateForPlacement refuse. Both items must stay in
        // the player's hand, and neither the base nor the console may appear.
        helper.setBlock(BASE.above(2), Blocks.STONE);

        helper.assertFalse(place(helper, player), "Cabinet was placed through an obstruction");
        helper.assertTrue(player.getMainHandItem().getCount() == 2,
            "Failed placement consumed the cabinet");
        helper.assertBlockPresent(Blocks.AIR, BASE);
        helper.assertBlockPresent(Blocks.AIR, BASE.above());
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void placementWithSavedDiscCanEjectIt(GameTestHelper helper) {
        Player player = player(helper, GameType.CREATIVE);
        ItemStack stack = new ItemStack(JapaneseArcades.NOSTALGIA_OP3_ITEM.get());
        CompoundTag blockEntityTag = new CompoundTag();
        // The disc is stored under the RecordItem key and attached to the item as jukebox block
        // entity data. Placing the item should then load the disc into the base, and setPlacedBy
        // should set HAS_RECORD.
        blockEntityTag.put("RecordItem",
            new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
        BlockItem.setBlockEntityData(stack,
            JapaneseArcades.NOSTALGIA_JUKEBOX.get(), blockEntityTag);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        helper.assertTrue(place(helper, player), "Cabinet with saved disc was not placed");
        helper.assertTrue(entity(helper).getTheItem().is(Items.MUSIC_DISC_13),
            "Placed cabinet lost its saved disc");
        helper.assertBlockProperty(BASE, NostalgiaCabinetBlock.HAS_RECORD, true);

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clicking the console with an empty hand must eject the preloaded disc. This only works
        // because HAS_RECORD was set when the cabinet was placed.
        helper.useBlock(BASE.above(), player);
        helper.assertTrue(entity(helper).isEmpty(), "Saved disc could not be ejected");
        helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, BASE, 3.0D, 1);
        helper.succeed();
    }
}
