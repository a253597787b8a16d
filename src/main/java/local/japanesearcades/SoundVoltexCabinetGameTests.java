/*
 * Game tests for the Valkyrie cabinet, a three-section cabinet that shares the disc-jukebox
 * behaviour of the Nostalgia cabinets. Each test builds a cabinet and a player through the
 * NostalgiaCabinetGameTests helpers, uses blocks the way a player would, and then checks the block
 * entity at BASE, the block states and the item entities dropped near BASE. The tests cover
 * inserting and ejecting, save and reload with playback progress, drops on removal, creative
 * removal next to another cabinet, and placing a stack that carries saved disc data.
 */
package local.japanesearcades;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class SoundVoltexCabinetGameTests {
    /**
     * Inserts a disc through each of the three sections in turn and ejects it through a different
     * section. This proves that any section reaches the one shared inventory at BASE.
     */
    @GameTest(template = "nostalgia_test")
    public static void valkyrieInsertsAndEjectsFromEverySection(GameTestHelper helper) {
        final var player = NostalgiaCabinetGameTests.cabinet(
            helper,
            GameType.SURVIVAL,
            JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get()
        );
        // A non-disc item used on the middle section must leave the inventory empty, so later
        // insertions start from a known state.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        helper.useBlock(NostalgiaCabinetGameTests.BASE.above(), player);
        helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty(), "Valkyrie accepted a non-disc item");

        // Insertion and ejection use different sections: section 0 inserts and section 1 ejects, 1
        // inserts and 2 ejects, 2 inserts and 0 ejects (via (section + 1) % 3).
        for (int section = 0; section < 3; section++) {
            NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(section));
            // The assertion expects one disc left in the main hand after each insertion, so each
            // use takes exactly one from the stack.
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "Insertion must consume exactly one disc");

            // An empty hand makes the next use an ejection rather than another insertion.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            helper.useBlock(NostalgiaCabinetGameTests.BASE.above((section + 1) % 3), player);
            helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty(), "Valkyrie did not eject its disc");
            helper.assertFalse(NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(), "Valkyrie continued playing after ejection");
            helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, false);
            // Dropped discs are never cleared between rounds, so the expected count grows by one
            // per round: 1, then 2, then 3 within radius 3 of BASE.
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, section + 1);
        }

        helper.succeed();
    }

    /**
     * Checks that playback progress and the disc survive a save and load. It also checks that
     * breaking the reloaded cabinet drops one disc and exactly one Valkyrie item.
     */
    @GameTest(template = "nostalgia_test")
    public static void valkyriePersistsPlaybackAndDropsExactlyOneDiscAndCabinet(GameTestHelper helper) {
        final var player = NostalgiaCabinetGameTests.cabinet(
            helper,
            GameType.SURVIVAL,
            JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get()
        );
        NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(2));
        // A 25-tick delay leaves room for the at-least-20-ticks check below, even if playback
        // starts a few ticks late.
        helper.runAfterDelay(25L, () -> {
            final var original = NostalgiaCabinetGameTests.entity(helper);
            helper.assertTrue(original.getSongPlayer().getTicksSinceSongStarted() >= 20L, "Valkyrie song is not ticking");
            helper.assertTrue(original.comparatorOutput() > 0, "Valkyrie has no disc comparator output");

            // The entity is serialized with its metadata and rebuilt by BlockEntity.loadStatic,
            // which returns an entity of the type named in the tag. The instanceof check then
            // confirms the jukebox type was restored.
            final var tag = original.saveWithFullMetadata(helper.getLevel().registryAccess());
            final var restored = BlockEntity.loadStatic(
                helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                helper.getBlockState(NostalgiaCabinetGameTests.BASE),
                tag,
                helper.getLevel().registryAccess()
            );
            helper.assertTrue(restored instanceof NostalgiaJukeboxBlockEntity, "Valkyrie inventory did not load");
            final var loaded = (NostalgiaJukeboxBlockEntity) restored;
            helper.assertTrue(loaded.getTheItem().is(Items.MUSIC_DISC_13), "Valkyrie saved disc was lost");
            helper.assertTrue(loaded.getSongPlayer().getTicksSinceSongStarted() >= 20L, "Valkyrie playback progress was lost");
            // The reloaded entity replaces the live one, so the removal below acts on the entity
            // that came from the saved tag.
            helper.getLevel().setBlockEntity(loaded);

            // The middle section is destroyed with drops enabled. All three sections turning to
            // air shows that removal spreads to the whole cabinet.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE.above()), true);
            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
            }
            helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
            helper.assertItemEntityCountIs(JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 1);
            // No NOSTALGIA_OP3 item may drop, so the cabinet must drop its own Valkyrie item and
            // not a shared Nostalgia one.
            helper.assertItemEntityCountIs(JapaneseArcades.NOSTALGIA_OP3_ITEM.get(), NostalgiaCabinetGameTests.BASE, 3.0, 0);
            // The reloaded entity is the one that was removed, so its song player must have
            // stopped.
            helper.assertFalse(loaded.getSongPlayer().isPlaying(), "Removed Valkyrie still plays");
            helper.succeed();
        });
    }

    /**
     * Runs the shared creative-removal scenario with a Valkyrie being removed next to a
     * NOSTALGIA_OP3 cabinet.
     */
    @GameTest(template = "nostalgia_test")
    public static void valkyrieCreativeRemovalLeavesAdjacentNostalgiaPlaying(GameTestHelper helper) {
        creativeRemovalLeavesNeighborPlaying(
            helper,
            JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get(),
            JapaneseArcades.NOSTALGIA_OP3_ITEM.get()
        );
    }

    /**
     * Package-private and driven by its arguments, so other cabinet test classes can reuse it with
     * other pairs. neighborCabinet is cast to BlockItem below, so it must be a block item.
     */
    static void creativeRemovalLeavesNeighborPlaying(GameTestHelper helper, Item removedCabinet, Item neighborCabinet) {
        final var player = NostalgiaCabinetGameTests.cabinet(helper, GameType.CREATIVE, removedCabinet);
        NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above());

        // The neighbor is placed one block east of BASE, inside the 3.0 radius used for the drop
        // counts. A disc dropped by the neighbor would therefore be counted too.
        final var neighbor = NostalgiaCabinetGameTests.BASE.east();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(neighborCabinet));
        helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player, neighbor), "Neighboring cabinet placement failed");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
        // The neighbor's disc goes in through its top section, while its block entity is read at
        // the neighbor's base.
        helper.useBlock(neighbor.above(2), player);
        final var neighborEntity = (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(neighbor);
        helper.assertTrue(neighborEntity.getSongPlayer().isPlaying(), "Neighboring cabinet did not start playing");

        final var top = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(2));
        final var topState = helper.getLevel().getBlockState(top);
        // The top block is broken the way a player breaks it: playerWillDestroy first, then
        // destroyBlock with drops disabled and the player as breaker.
        topState.getBlock().playerWillDestroy(helper.getLevel(), top, topState, player);
        helper.getLevel().destroyBlock(top, false, player);

        for (int section = 0; section < 3; section++) {
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
            helper.assertBlockPresent(((BlockItem) neighborCabinet).getBlock(), neighbor.above(section));
        }
        helper.assertTrue(neighborEntity.getTheItem().is(Items.MUSIC_DISC_CAT), "Removal affected the neighboring disc");
        helper.assertTrue(neighborEntity.getSongPlayer().isPlaying(), "Removal stopped the neighboring song");
        // Even in creative mode the inserted disc must drop once. The zero counts show that the
        // neighbor dropped nothing and that neither cabinet dropped its item.
        helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
        helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT, NostalgiaCabinetGameTests.BASE, 3.0, 0);
        helper.assertItemEntityCountIs(removedCabinet, NostalgiaCabinetGameTests.BASE, 3.0, 0);
        helper.assertItemEntityCountIs(neighborCabinet, NostalgiaCabinetGameTests.BASE, 3.0, 0);
        helper.succeed();
    }

    /**
     * Places a Valkyrie from a stack that already carries block entity data with a disc. It then
     * checks that the disc loads, shows in the block state and can be ejected.
     */
    @GameTest(template = "nostalgia_test")
    public static void valkyriePlacementWithSavedDiscCanEjectIt(GameTestHelper helper) {
        final var player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        final var stack = new ItemStack(JapaneseArcades.SOUND_VOLTEX_VALKYRIE_ITEM.get());
        final var tag = new CompoundTag();
        // The disc is saved under the "RecordItem" key and attached to the stack as data for the
        // NOSTALGIA_JUKEBOX block entity type. This is the type the Valkyrie base entity is
        // expected to use.
        tag.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
        BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), tag);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player), "Valkyrie with saved disc was not placed");
        helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).getTheItem().is(Items.MUSIC_DISC_13), "Placed Valkyrie lost its saved disc");
        // HAS_RECORD must already be true after placement, so the loaded disc must also update the
        // block state and not only the inventory.
        helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE, NostalgiaCabinetBlock.HAS_RECORD, true);
        helper.useBlock(NostalgiaCabinetGameTests.BASE.above(), player);
        helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty(), "Valkyrie saved disc could not be ejected");
        helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 3.0, 1);
        helper.succeed();
    }
}
