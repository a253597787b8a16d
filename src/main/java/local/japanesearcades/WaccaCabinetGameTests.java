/*
 * Game tests for the WACCA cabinet on the "nostalgia_test" template; each delegates to a static
 * routine that takes the cabinet item as a parameter. Setup and lookups, such as placing the
 * cabinet, inserting a disc and fetching the jukebox block entity at BASE, come from
 * NostalgiaCabinetGameTests. The routines check disc ejection from every section, drops on
 * removal, restoring a saved disc and its playback after a reload, and that creative removal
 * leaves a neighbouring Valkyrie cabinet playing.
 */
package local.japanesearcades;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class WaccaCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void waccaEverySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper) {
        everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper, JapaneseArcades.WACCA_ITEM.get());
    }

    /**
     * The three stacked sections are BASE, BASE+1 and BASE+2. Round i inserts at section i and
     * uses section (i+1)%3, so round 2 inserts at the top and ejects from BASE; each ejection adds
     * one dropped disc, hence i+1 discs within 3 blocks.
     */
    static void everySectionPlaysAndEjectsBeforeSingleDropRemoval(GameTestHelper helper, Item cabinetItem) {
        Player player = NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL, cabinetItem);
        for (int i = 0; i < 3; i++) {
            NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(i));
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "The cabinet must consume exactly one disc");
            // An empty hand makes the next use eject rather than insert.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Using any other section of the cabinet ejects the disc.
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above((i + 1) % 3), player);
            helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty(), "The cabinet did not eject its disc");
            helper.assertFalse(NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(),
                    "The cabinet kept playing after ejection");
            // HAS_RECORD is read from BASE whichever section was used.
            helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, false);
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, i + 1);
        }

        NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(2));
        // Captured before removal so its song player can still be checked once the block is gone.
        NostalgiaJukeboxBlockEntity removed = NostalgiaCabinetGameTests.entity(helper);
        // Breaking the middle section with drops must clear all three sections, add one more disc
        // (four in total) and give exactly one cabinet item.
        helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE.above()), true);
        for (int i = 0; i < 3; i++) {
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(i));
        }
        helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 4);
        helper.assertItemEntityCountIs(cabinetItem, NostalgiaCabinetGameTests.BASE, 3.0, 1);
        helper.assertFalse(removed.getSongPlayer().isPlaying(), "The removed cabinet still plays");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void waccaSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        savedDiscPlacementRestoresPlaybackAndCanEject(helper, JapaneseArcades.WACCA_ITEM.get());
    }

    static void savedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper, Item cabinetItem) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        ItemStack stack = new ItemStack(cabinetItem);
        CompoundTag data = new CompoundTag();
        data.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
        data.putLong("ticks_since_song_started", 40L);
        // Stored as data for the NOSTALGIA_JUKEBOX type, so placing the item passes the saved disc
        // and song position to the new block entity.
        BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player),
                "The cabinet with a saved disc was not placed");
        helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).getTheItem().is(Items.MUSIC_DISC_13),
                "The placed cabinet lost its saved disc");
        helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, true);

        helper.runAfterDelay(25L, () -> {
            // Save and reload the block entity to check that playback state survives.
            CompoundTag saved = NostalgiaCabinetGameTests.entity(helper)
                    .saveWithFullMetadata(helper.getLevel().registryAccess());
            BlockEntity restored = BlockEntity.loadStatic(helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                    helper.getBlockState(NostalgiaCabinetGameTests.BASE), saved, helper.getLevel().registryAccess());
            helper.assertTrue(restored instanceof NostalgiaJukeboxBlockEntity, "The cabinet inventory did not load");
            NostalgiaJukeboxBlockEntity loaded = (NostalgiaJukeboxBlockEntity) restored;
            // The saved 40 ticks plus the 25-tick delay make about 65, so at least 60 shows that
            // the position was restored and kept advancing.
            helper.assertTrue(loaded.getSongPlayer().getTicksSinceSongStarted() >= 60L,
                    "Playback was not restored and ticked");
            helper.assertTrue(loaded.getTheItem().is(Items.MUSIC_DISC_13), "Reloading the cabinet lost its saved disc");
            // Putting the loaded instance into the level makes the following use act on it, so the
            // ejection checks below test the reloaded state.
            helper.getLevel().setBlockEntity(loaded);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above(2), player);
            helper.assertTrue(loaded.isEmpty(), "The saved disc could not be ejected");
            helper.assertFalse(loaded.getSongPlayer().isPlaying(), "The reloaded cabinet did not stop after ejection");
            // Only this one ejected disc lies near BASE.
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void waccaCreativeRemovalLeavesAdjacentValkyriePlaying(GameTestHelper helper) {
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(helper, JapaneseArcades.WACCA_ITEM.get(),
                JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get());
    }
}
