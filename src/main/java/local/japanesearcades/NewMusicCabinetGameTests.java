/*
 * Game tests for three multi-block cabinet items: the wide GitaDora DrumMania layout with ten
 * cells, and two three-cell vertical stacks. Each test places cabinets the way a player would,
 * through a built block-place context, then checks every cell. The checks cover facing, part and
 * section properties, a single anchor holding the only jukebox block entity, and piston rejection.
 * Shared helpers map a section index to a position for either layout, lay stone supports, and
 * clear item drops between iterations. Later tests use these to verify blocked placement,
 * whole-cabinet removal from any cell or support, ejection through any section, persistence of a
 * reloaded inventory, creative breaking, and mirrored structures.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class-name prefix, so every test here loads the shared
 * "nostalgia_test" structure directly.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class NewMusicCabinetGameTests {
    /**
     * Each test loops over these three cabinet items in this order; the persistence test also
     * pairs them index by index with its three anchors.
     */
    private static List<Item> items() {
        return List.of(JapaneseArcades.BOMBERGIRL_ITEM.get(),
            JapaneseArcades.GITADORA_GUITARFREAKS_ITEM.get(),
            JapaneseArcades.GITADORA_DRUMMANIA_ITEM.get());
    }

    /**
     * Only the DrumMania item takes the ten-cell wide layout; every other item is treated as a
     * three-cell vertical stack.
     */
    private static boolean wide(Item item) {
        return item == JapaneseArcades.GITADORA_DRUMMANIA_ITEM.get();
    }

    private static int count(Item item) {
        return wide(item) ? 10 : 3;
    }

    /**
     * Index 0 is always the anchor for both layouts. For the stacked cabinets, index 2 is two
     * blocks above the anchor; the wide cabinet's positions come from the block class itself, so
     * the tests share its layout.
     */
    private static BlockPos section(Item item, BlockPos anchor, Direction facing, int index) {
        return wide(item)
            ? GitadoraDrummaniaCabinetBlock.sectionPosition(anchor, facing, index)
            : anchor.above(index);
    }

    /**
     * Puts stone under sections 0 to 3 of the wide cabinet, or under the anchor alone for a
     * stacked one. The same four cells are the supports the removal test breaks.
     */
    private static void floor(GameTestHelper helper, Item item, BlockPos anchor, Direction facing) {
        for (int index = 0; index < (wide(item) ? 4 : 1); index++) {
            helper.setBlock(section(item, anchor, facing, index).below(), Blocks.STONE);
        }
    }

    /**
     * The player turns to face the opposite of the wanted facing, and the cabinet is expected to
     * read its facing from that. The simulated click hits the top face of the block below the
     * anchor, so placement targets the anchor cell. Returns true only when the item's place call
     * consumes the action; the held item must be a BlockItem or the cast fails.
     */
    private static boolean place(GameTestHelper helper, Player player, BlockPos anchor, Direction facing) {
        player.setYRot(facing.getOpposite().toYRot());
        BlockPos support = helper.absolutePos(anchor.below());
        // The block centre plus half a block up is the centre of the support's top face, matching
        // a real click on it.
        BlockHitResult support_hit = new BlockHitResult(
            Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D),
            Direction.UP, support, false);
        BlockPlaceContext context = new BlockPlaceContext(player,
            InteractionHand.MAIN_HAND, player.getMainHandItem(), support_hit);
        return ((BlockItem) player.getMainHandItem().getItem())
            .place(context).consumesAction();
    }

    /**
     * Places one complete cabinet and asserts its full shape. The stack of two shows whether
     * exactly one item was used: in survival one remains, in creative both do.
     */
    private static void cabinet(GameTestHelper helper, Player player, Item item,
                                BlockPos anchor, Direction facing) {
        floor(helper, item, anchor, facing);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        helper.assertTrue(place(helper, player, anchor, facing),
            "Cabinet failed to place: " + item + " facing " + facing);
        helper.assertTrue(player.getMainHandItem().getCount() == (player.isCreative() ? 2 : 1),
            "Placement consumed the wrong count");
        complete(helper, item, anchor, facing);
    }

    /**
     * Checks every section against the layout the tests expect. For stacked cabinets, PART is the
     * section index itself (0, 1, 2); for the wide one it is the cell's height. Every cell must
     * resolve to the same anchor, and only index 0 may own the jukebox block entity.
     */
    private static void complete(GameTestHelper helper, Item item, BlockPos anchor, Direction facing) {
        NostalgiaCabinetBlock block = (NostalgiaCabinetBlock)
            ((BlockItem) item).getBlock();
        for (int index = 0; index < count(item); index++) {
            BlockPos local = section(item, anchor, facing, index);
            BlockPos world = helper.absolutePos(local);
            BlockState state = helper.getBlockState(local);
            helper.assertBlockPresent(block, local);
            helper.assertBlockProperty(local, NostalgiaCabinetBlock.FACING, facing);
            helper.assertBlockProperty(local, NostalgiaCabinetBlock.PART,
                NostalgiaCabinetBlock.Part.values()[
                    wide(item) ? GitadoraDrummaniaCabinetBlock.height(index) : index]);
            if (wide(item)) {
                helper.assertBlockProperty(local, GitadoraDrummaniaCabinetBlock.SECTION, index);
            }
            helper.assertTrue(block.basePosition(world, state).equals(
                    helper.absolutePos(anchor)),
                "Section resolved another inventory anchor");
            helper.assertTrue(index == 0
                    ? helper.getLevel().getBlockEntity(world)
                        instanceof NostalgiaJukeboxBlockEntity
                    : helper.getLevel().getBlockEntity(world) == null,
                "Only the main base may contain a saved inventory");
            // Each cell must refuse piston movement, because a single pushed cell would leave the
            // multi-block cabinet split.
            helper.assertTrue(state.getPistonPushReaction() == PushReaction.BLOCK,
                "Piston movement would split the cabinet");
        }
    }

    /**
     * Passes only when every section of the given layout is air; a leftover cell fails the test.
     */
    private static void gone(GameTestHelper helper, Item item, BlockPos anchor, Direction facing) {
        for (int index = 0; index < count(item); index++) {
            helper.assertBlockPresent(Blocks.AIR, section(item, anchor, facing, index));
        }
    }

    /**
     * The radius of 7 is larger than the 5 and 6 used by the count assertions, so drops counted
     * there are gone before the next iteration.
     */
    private static void clearDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 7.0D)
            .forEach(ItemEntity::discard);
    }

    /**
     * Breaks through the server player's game mode, as a real creative break would, rather than
     * through the level directly, so creative-specific drop rules apply.
     */
    private static void creativeRemove(GameTestHelper helper, ServerPlayer player, BlockPos local) {
        helper.assertTrue(player.gameMode.destroyBlock(helper.absolutePos(local)),
            "Native creative cabinet break failed");
    }

    /**
     * For each item and horizontal facing, placement must fail without using an item in four
     * cases: any occupied cell, any non-sturdy support, an entity in the upper space, and, for
     * GuitarFreaks, a solid side neighbour. A final valid placement and break must drop exactly
     * one cabinet item.
     */
    @GameTest(template = "nostalgia_test")
    public static void newCabinetsPlaceEveryFacingAndRejectBlockedCellsAndEntities(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Item item : items()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                floor(helper, item, NostalgiaCabinetGameTests.BASE, facing);
                for (int index = 0; index < count(item); index++) {
                    BlockPos blocked = section(item, NostalgiaCabinetGameTests.BASE, facing, index);
                    // Blocks one section at a time, then checks that a refused placement left no
                    // partial cells: only the stone cell is non-air.
                    helper.setBlock(blocked, Blocks.STONE);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
                    helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "Cabinet placed through occupied section " + index);
                    helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Blocked placement consumed an item");
                    for (int other = 0; other < count(item); other++) {
                        helper.assertBlockPresent(other == index ? Blocks.STONE : Blocks.AIR,
                            section(item, NostalgiaCabinetGameTests.BASE, facing, other));
                    }
                    helper.setBlock(blocked, Blocks.AIR);
                }
                for (int index = 0; index < (wide(item) ? 4 : 1); index++) {
                    BlockPos support = section(item, NostalgiaCabinetGameTests.BASE,
                        facing, index).below();
                    // A slab top is not a sturdy face, so each ground support is swapped in turn
                    // to check that every one is tested, not just the one under the anchor.
                    helper.setBlock(support, Blocks.STONE_SLAB);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
                    helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "Cabinet accepted a non-sturdy support");
                    helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Unsupported placement consumed an item");
                    gone(helper, item, NostalgiaCabinetGameTests.BASE, facing);
                    helper.setBlock(support, Blocks.STONE);
                }
                // Pixel (8, 34, 12) is 2.125 blocks up, inside the block two above the anchor. For
                // NORTH this gives offset (0.5, 2.125, 0.75).
                Vec3 local = rotate(facing, 8.0D, 34.0D, 12.0D);
                ArmorStand occupant = helper.spawn(EntityType.ARMOR_STAND,
                    Vec3.atLowerCornerOf(NostalgiaCabinetGameTests.BASE).add(local));
                // Without blocksBuilding the armor stand would not count as an obstruction for
                // placement; no gravity keeps it in the tested cell instead of falling.
                occupant.blocksBuilding = true;
                occupant.setNoGravity(true);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
                helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                    "Upper cabinet placed through an entity");
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                    "Entity obstruction consumed an item");
                occupant.discard();
                // This case runs only for GuitarFreaks: solid stone one block up on the clockwise
                // side must stop placement.
                if (item == JapaneseArcades.GITADORA_GUITARFREAKS_ITEM.get()) {
                    BlockPos side = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise()).above();
                    helper.setBlock(side, Blocks.STONE);
                    helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "GuitarFreaks side overhang intersected a solid neighbor");
                    helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Side obstruction consumed an item");
                    helper.setBlock(side, Blocks.AIR);
                }
                cabinet(helper, player, item, NostalgiaCabinetGameTests.BASE, facing);
                // Breaking only the anchor with drops on must remove every cell and yield one
                // cabinet item, not one per section.
                helper.getLevel().destroyBlock(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE), true);
                gone(helper, item, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(item, NostalgiaCabinetGameTests.BASE, 5.0D, 1);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void newCabinetsAnySectionAndSupportRemoveOneItemAndOneDisc(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Item item : items()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // The wide cabinet has four ground supports and the stacked ones have one, so
                // negative targets run from -4 or -1 up to -1.
                int support_count = wide(item) ? 4 : 1;
                // Negative targets break one of the supporting floor blocks instead of a section.
                for (int target = -support_count; target < count(item); target++) {
                    // Rebuilding each round also lays the floor again, restoring a support broken
                    // in the previous round.
                    cabinet(helper, player, item, NostalgiaCabinetGameTests.BASE, facing);
                    NostalgiaCabinetGameTests.insert(helper, player,
                        section(item, NostalgiaCabinetGameTests.BASE, facing, count(item) - 1));
                    // The block entity is fetched before the break so its song player can still be
                    // checked after the cabinet is gone.
                    NostalgiaJukeboxBlockEntity entity = NostalgiaCabinetGameTests.entity(helper);
                    // A negative target maps to the support under a section: -1 is under section
                    // 0, and -4 is under section 3 of the wide cabinet.
                    BlockPos broken = target < 0
                        ? section(item, NostalgiaCabinetGameTests.BASE,
                            facing, -target - 1).below()
                        : section(item, NostalgiaCabinetGameTests.BASE,
                            facing, target);
                    // Supports are broken without drops, so the only item entities near the base
                    // are the cabinet item and the disc the assertions count.
                    helper.getLevel().destroyBlock(helper.absolutePos(broken), target >= 0);
                    gone(helper, item, NostalgiaCabinetGameTests.BASE, facing);
                    helper.assertItemEntityCountIs(item, NostalgiaCabinetGameTests.BASE, 5.0D, 1);
                    helper.assertItemEntityCountIs(Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 5.0D, 1);
                    helper.assertFalse(entity.getSongPlayer().isPlaying(),
                        "Removed cabinet kept playing");
                    clearDrops(helper);
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void newCabinetsEverySectionInsertsAndEjectsWithoutObstructingDisc(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Item item : items()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                cabinet(helper, player, item, NostalgiaCabinetGameTests.BASE, facing);
                for (int target = 0; target < count(item); target++) {
                    NostalgiaCabinetGameTests.insert(helper, player,
                        section(item, NostalgiaCabinetGameTests.BASE, facing, target));
                    helper.assertTrue(player.getMainHandItem().getCount() == 1,
                        "Insert did not consume exactly one disc");
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    // The modulo wraps the last section back to 0: for a stacked cabinet, target 2
                    // ejects through section 0.
                    helper.useBlock(section(item, NostalgiaCabinetGameTests.BASE, facing,
                        (target + 1) % count(item)), player);
                    helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty()
                            && !NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(),
                        "Ejection did not empty and stop shared inventory");
                    // The HAS_RECORD flag on the anchor must clear together with the inventory,
                    // since it is the block-state copy of whether a disc is held.
                    helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE,
                        NostalgiaCabinetBlock.HAS_RECORD, false);
                    List<ItemEntity> discs = helper.getEntities(EntityType.ITEM,
                        NostalgiaCabinetGameTests.BASE, 5.0D);
                    helper.assertTrue(discs.size() == 1 && discs.getFirst().getItem().is(Items.MUSIC_DISC_13),
                        "Ejection returned the wrong disc count");
                    ItemEntity disc = discs.getFirst();
                    for (int section = 0; section < count(item); section++) {
                        BlockPos local = section(item, NostalgiaCabinetGameTests.BASE, facing, section);
                        BlockPos world = helper.absolutePos(local);
                        // Collision boxes come back relative to their block, so each is moved to
                        // the cell's world position before being tested against the disc entity's
                        // box.
                        for (AABB box : helper.getLevel()
                                .getBlockState(world).getCollisionShape(helper.getLevel(), world).toAabbs()) {
                            helper.assertFalse(box.move(world).intersects(disc.getBoundingBox()),
                                "Freshly ejected disc intersects cabinet hardware");
                        }
                    }
                    clearDrops(helper);
                }
                // Broken without drops and cleared, so the next facing starts on an empty area.
                helper.getLevel().destroyBlock(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void newCabinetsSavedNamedDiscsTickReloadAndEject(GameTestHelper helper) {
        // The anchors sit two blocks apart on x so the three cabinets, all facing north, do not
        // overlap.
        List<BlockPos> anchors = List.of(
            new BlockPos(1, 1, 4), new BlockPos(3, 1, 4), new BlockPos(5, 1, 4));
        List<Item> items = items();
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        Component name = Component.literal("Cabinet persistence test");
        for (int index = 0; index < items.size(); index++) {
            Item item = items.get(index);
            BlockPos anchor = anchors.get(index);
            floor(helper, item, anchor, Direction.NORTH);
            ItemStack stored = new ItemStack(item);
            ItemStack named_disc = new ItemStack(Items.MUSIC_DISC_13);
            named_disc.set(DataComponents.CUSTOM_NAME, name);
            CompoundTag data = new CompoundTag();
            data.put("RecordItem", named_disc.save(helper.getLevel().registryAccess()));
            data.putLong("ticks_since_song_started", 40L);
            // The data is attached for the jukebox block entity type, so placing the stack is
            // expected to restore the disc and playback progress into the anchor's block entity.
            BlockItem.setBlockEntityData(stored, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
            player.setItemInHand(InteractionHand.MAIN_HAND, stored);
            helper.assertTrue(place(helper, player, anchor, Direction.NORTH),
                "Saved cabinet item could not be placed");
            helper.assertBlockProperty(anchor, NostalgiaCabinetBlock.HAS_RECORD, true);
        }
        // After 25 ticks, playback that started at 40 should be at least 60; the bound leaves some
        // slack below the exact 65.
        helper.runAfterDelay(25L, () -> {
            for (int index = 0; index < items.size(); index++) {
                BlockPos anchor = anchors.get(index);
                NostalgiaJukeboxBlockEntity original = (NostalgiaJukeboxBlockEntity)
                    helper.getBlockEntity(anchor);
                // A full save of the live block entity is fed to loadStatic, standing for a chunk
                // reload without unloading the world.
                BlockEntity copy = BlockEntity.loadStatic(helper.absolutePos(anchor),
                    helper.getBlockState(anchor), original.saveWithFullMetadata(
                        helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
                helper.assertTrue(copy instanceof NostalgiaJukeboxBlockEntity,
                    "New cabinet saved inventory could not reload");
                NostalgiaJukeboxBlockEntity loaded = (NostalgiaJukeboxBlockEntity) copy;
                helper.assertTrue(loaded.getTheItem().is(Items.MUSIC_DISC_13)
                        && name.equals(loaded.getTheItem().get(DataComponents.CUSTOM_NAME))
                        && loaded.getSongPlayer().getTicksSinceSongStarted() >= 60L,
                    "Disc data or playback progress was lost");
                // The reloaded copy replaces the live block entity, so the ejection below acts on
                // the copy and checks that it is fully working.
                helper.getLevel().setBlockEntity(loaded);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(section(items.get(index), anchor, Direction.NORTH,
                    count(items.get(index)) - 1), player);
                helper.assertTrue(loaded.isEmpty() && !loaded.getSongPlayer().isPlaying(),
                    "Reloaded cabinet failed to eject through another section");
            }
            List<ItemEntity> discs = helper.getEntities(EntityType.ITEM,
                NostalgiaCabinetGameTests.BASE, 6.0D);
            // Exactly three discs, each still named, show that every reloaded cabinet ejected its
            // disc once and kept its name.
            helper.assertTrue(discs.size() == 3 && discs.stream().allMatch(entity ->
                    entity.getItem().is(Items.MUSIC_DISC_13)
                        && name.equals(entity.getItem().get(DataComponents.CUSTOM_NAME))),
                "Reloaded named discs were lost or duplicated");
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void newCabinetsCreativeRemovalKeepsNeighborAndDiscWithoutCabinetDrops(GameTestHelper helper) {
        Player survival = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        ServerPlayer creative = GachaponTransactionGameTests
            .createPlayer(helper, "NewCabCreative", GameType.CREATIVE);
        // The creative player stands in the middle of the block five above the base, with its feet
        // at that block's floor.
        BlockPos clear = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(5));
        creative.setPos(clear.getX() + 0.5D, clear.getY(), clear.getZ() + 0.5D);
        for (Item item : items()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (int index = 0; index < count(item); index++) {
                    // The second cabinet stands two blocks to the clockwise side of the base with
                    // the same facing, so it is a separate cabinet with its own inventory.
                    BlockPos neighbor = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), 2);
                    cabinet(helper, survival, item, NostalgiaCabinetGameTests.BASE, facing);
                    NostalgiaCabinetGameTests.insert(helper, survival, NostalgiaCabinetGameTests.BASE);
                    cabinet(helper, survival, item, neighbor, facing);
                    survival.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(Items.MUSIC_DISC_CAT));
                    // The neighbour gets a different disc, so a cat disc drop would show that the
                    // creative break reached the neighbour's inventory.
                    helper.useBlock(neighbor, survival);
                    NostalgiaJukeboxBlockEntity neighbor_entity = (NostalgiaJukeboxBlockEntity)
                        helper.getBlockEntity(neighbor);
                    creativeRemove(helper, creative,
                        section(item, NostalgiaCabinetGameTests.BASE, facing, index));
                    gone(helper, item, NostalgiaCabinetGameTests.BASE, facing);
                    complete(helper, item, neighbor, facing);
                    helper.assertTrue(neighbor_entity.getTheItem().is(Items.MUSIC_DISC_CAT)
                            && neighbor_entity.getSongPlayer().isPlaying(),
                        "Creative removal touched neighboring inventory");
                    // No cabinet item may drop from a creative break, but the stored disc must
                    // still come out once.
                    helper.assertItemEntityCountIs(item, NostalgiaCabinetGameTests.BASE, 6.0D, 0);
                    helper.assertItemEntityCountIs(Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 6.0D, 1);
                    helper.assertItemEntityCountIs(Items.MUSIC_DISC_CAT,
                        NostalgiaCabinetGameTests.BASE, 6.0D, 0);
                    // The neighbour is removed the same way, and any drops from it are cleared so
                    // the next iteration's zero-count checks start clean.
                    creativeRemove(helper, creative, neighbor);
                    clearDrops(helper);
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void drumManiaMirroredStructuresStillResolveOneAnchorAndRemoveTogether(GameTestHelper helper) {
        Item item = JapaneseArcades.GITADORA_DRUMMANIA_ITEM.get();
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (Mirror mirror : List.of(Mirror.LEFT_RIGHT, Mirror.FRONT_BACK)) {
                BlockState base = JapaneseArcades.GITADORA_DRUMMANIA.get().defaultBlockState()
                    .setValue(NostalgiaCabinetBlock.FACING, facing);
                BlockState mirrored = base.mirror(mirror);
                Direction mirrored_facing = mirrored.getValue(NostalgiaCabinetBlock.FACING);
                // This starting anchor is used only if no placed cell ends up carrying section 0;
                // the loop below replaces it with the real anchor.
                BlockPos mirrored_anchor = section(item, NostalgiaCabinetGameTests.BASE, mirrored_facing, 1);
                for (int index = 0; index < 10; index++) {
                    // The unmirrored offset is taken from the origin. FRONT_BACK then negates x
                    // and LEFT_RIGHT negates z, matching how those mirrors flip world coordinates.
                    BlockPos old = section(item, BlockPos.ZERO, facing, index);
                    BlockPos local = NostalgiaCabinetGameTests.BASE.offset(
                        mirror == Mirror.FRONT_BACK ? -old.getX() : old.getX(),
                        old.getY(),
                        mirror == Mirror.LEFT_RIGHT ? -old.getZ() : old.getZ());
                    // Mirroring the state changes its facing, while the section index and part set
                    // before it stay with the cell.
                    BlockState state = base
                        .setValue(GitadoraDrummaniaCabinetBlock.SECTION, index)
                        .setValue(NostalgiaCabinetBlock.PART,
                            NostalgiaCabinetBlock.Part.values()[
                                GitadoraDrummaniaCabinetBlock.height(index)])
                        .mirror(mirror);
                    // Only cells at height 0 stand on the floor, so only those get stone beneath
                    // them.
                    if (GitadoraDrummaniaCabinetBlock.height(index) == 0) {
                        helper.setBlock(local.below(), Blocks.STONE);
                    }
                    // Neighbour updates are skipped so that half-built sections are not torn down before
                    // all ten cells are set.
                    helper.getLevel().setBlock(helper.absolutePos(local), state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // Whichever cell still carries section 0 after mirroring becomes the anchor
                    // that complete() and the inventory checks use.
                    if (state.getValue(GitadoraDrummaniaCabinetBlock.SECTION) == 0) {
                        mirrored_anchor = local;
                    }
                }
                // complete() recomputes every position from the mirrored facing. It passes only if
                // the mirrored layout matches the block's own layout for that facing.
                complete(helper, item, mirrored_anchor, mirrored_facing);
                player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Items.MUSIC_DISC_13));
                // Using section 9 with a disc must reach the anchor's inventory, so the far cells
                // still resolve to the mirrored anchor.
                helper.useBlock(section(item, mirrored_anchor, mirrored_facing, 9), player);
                helper.assertTrue(((NostalgiaJukeboxBlockEntity) helper.getBlockEntity(mirrored_anchor))
                        .getSongPlayer().isPlaying(), "Mirrored control did not reach inventory");
                // Breaking section 8 with drops must remove all ten cells and drop one cabinet
                // item plus the inserted disc.
                helper.getLevel().destroyBlock(helper.absolutePos(
                    section(item, mirrored_anchor, mirrored_facing, 8)), true);
                gone(helper, item, mirrored_anchor, mirrored_facing);
                helper.assertItemEntityCountIs(item, NostalgiaCabinetGameTests.BASE, 6.0D, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13,
                    NostalgiaCabinetGameTests.BASE, 6.0D, 1);
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    // Rotates a model-space pixel position (0-16) for the given facing and converts it to blocks.
    private static Vec3 rotate(Direction facing, double x, double y, double z) {
        // Each case is a quarter turn about the block centre. For SOUTH, (8, 34, 12) becomes (8,
        // 34, 4), then (0.5, 2.125, 0.25) blocks after scaling by 1/16.
        return switch (facing) {
            // For EAST, (8, 34, 12) becomes (4, 34, 8) pixels, that is (0.25, 2.125, 0.5) blocks.
            case EAST -> new Vec3(16.0D - z, y, x).scale(0.0625D);
            case SOUTH -> new Vec3(16.0D - x, y, 16.0D - z).scale(0.0625D);
            case WEST -> new Vec3(z, y, 16.0D - x).scale(0.0625D);
            // NORTH, and any vertical facing, keeps the pixel position unrotated and only scales
            // it.
            default -> new Vec3(x, y, z).scale(0.0625D);
        };
    }
}
