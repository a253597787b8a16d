/*
 * Game tests for the ten-cell Taiko cabinet, run in the nostalgia_test template around
 * NostalgiaCabinetGameTests.BASE. Helpers lay a floor under a 2x2 footprint, place the cabinet as
 * a survival player and check every cell. They also map an index from 0 to 9 onto a side and a
 * section, and aim a player at a drum head by setting position, yaw and pitch. The tests cover
 * removal of the whole cabinet from any cell with a single item and disc drop, refusal when a cell
 * is blocked, collapse when a support goes, the shared jukebox on the rear cells, drum sounds,
 * rejected strikes, and a saved jukebox that keeps playing while the drums are struck. Most tests
 * loop over every horizontal facing and discard dropped items between passes, so item counts start
 * from zero. Sound checks register a temporary NeoForge event-bus listener that records basedrum
 * and hat sounds near the cabinet.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the japanesearcades namespace, and with the prefix turned off the
 * template name nostalgia_test is used as written.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class TaikoCabinetGameTests {
    /**
     * Maps a flat cell index to a cabinet cell: index / 5 picks the side and index % 5 the
     * section, so 0-4 use the first Side value and 5-9 the second; for example 7 gives side
     * ordinal 1 and section ordinal 2. An index past the enum sizes makes values() throw
     * ArrayIndexOutOfBoundsException.
     */
    private static BlockPos section(BlockPos anchor, Direction facing, int index) {
        var side = TaikoCabinetBlock.Side.values()[index / 5];
        var section = TaikoCabinetBlock.Section.values()[index % 5];
        return TaikoCabinetBlock.sectionPosition(anchor, facing, side, section);
    }

    /**
     * Lays stone one block below each cell of a 2x2 footprint: two columns going clockwise from
     * the anchor and two rows along facing. The support test below removes these same four blocks.
     */
    private static void floors(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int side = 0; side < 2; side++) {
            for (int depth = 0; depth < 2; depth++) {
                helper.setBlock(anchor.relative(facing.getClockWise(), side).relative(facing, depth).below(), Blocks.STONE);
            }
        }
    }

    private static boolean place(GameTestHelper helper, Player player, BlockPos anchor, Direction facing) {
        // The player faces the opposite way, and cabinet() then asserts that every cell reports
        // FACING equal to facing.
        player.setYRot(facing.getOpposite().toYRot());
        var support = helper.absolutePos(anchor.below());
        // The click lands on the top face of the block under the anchor. Its hit point is that
        // face's surface, the block centre plus half a block.
        var hit = new BlockHitResult(Vec3.atCenterOf(support).add(0.0, 0.5, 0.0), Direction.UP, support, false);
        // The main hand must hold a BlockItem; any other item makes this cast throw.
        BlockItem item = (BlockItem) player.getMainHandItem().getItem();
        // Returns true only when placement consumed the action, so a refused placement gives false
        // instead of throwing.
        return item.place(new BlockPlaceContext(
                player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit)).consumesAction();
    }

    /**
     * Builds one cabinet at BASE for a survival player, then checks all ten cells for block type,
     * FACING, SIDE and SECTION as section() maps them. Only index 0 may have a jukebox block
     * entity. The placer is returned so callers can insert a disc with it.
     */
    private static Player cabinet(GameTestHelper helper, Direction facing) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        floors(helper, NostalgiaCabinetGameTests.BASE, facing);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.TAIKO_ITEM.get()));
        helper.assertTrue(place(helper, player, NostalgiaCabinetGameTests.BASE, facing), "Taiko placement failed facing " + facing);
        for (int index = 0; index < 10; index++) {
            BlockPos pos = section(NostalgiaCabinetGameTests.BASE, facing, index);
            helper.assertBlockPresent(JapaneseArcades.TAIKO.get(), pos);
            helper.assertBlockProperty(pos, TaikoCabinetBlock.FACING, facing);
            helper.assertBlockProperty(pos, TaikoCabinetBlock.SIDE,
                    TaikoCabinetBlock.Side.values()[index / 5]);
            helper.assertBlockProperty(pos, TaikoCabinetBlock.SECTION,
                    TaikoCabinetBlock.Section.values()[index % 5]);
            // Index 0 is the anchor. The other nine cells are read straight from the level, so a
            // cell without a block entity yields null.
            helper.assertTrue(index == 0
                            ? helper.getBlockEntity(pos) instanceof NostalgiaJukeboxBlockEntity
                            : helper.getLevel().getBlockEntity(helper.absolutePos(pos)) == null,
                    "Only the primary rear base may store a disc");
        }
        return player;
    }

    /**
     * Asserts that all ten cells are air, so no fragment of the cabinet is left after a removal or
     * a failed placement.
     */
    private static void gone(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int index = 0; index < 10; index++) {
            helper.assertBlockPresent(net.minecraft.world.level.block.Blocks.AIR, section(anchor, facing, index));
        }
    }

    private static void drops(GameTestHelper helper) {
        // Discards every item entity within 5 blocks of BASE, so the next pass's item counts start
        // from zero.
        helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0).forEach(ItemEntity::discard);
    }

    /**
     * Breaks a block the way a player does: playerWillDestroy runs first, while the block is still
     * present, then destroyBlock removes it with drops off. Level.destroyBlock alone does not call
     * the player hook.
     */
    private static void creativeRemove(GameTestHelper helper, Player player, BlockPos relative) {
        BlockPos pos = helper.absolutePos(relative);
        var state = helper.getLevel().getBlockState(pos);
        state.getBlock().playerWillDestroy(helper.getLevel(), pos, state, player);
        helper.getLevel().destroyBlock(pos, false, player);
    }

    @GameTest(template = "nostalgia_test")
    public static void taikoAllTenCellsRemoveOnceAndKeepNeighborsInEveryFacing(GameTestHelper helper) {
        // First loop: for each of the ten cells, breaking that cell with drops must remove the
        // whole cabinet. It must drop exactly one Taiko item and the one disc inserted through
        // cell 6, on the second side.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 10; broken++) {
                Player player = cabinet(helper, facing);
                NostalgiaCabinetGameTests.insert(helper, player, section(NostalgiaCabinetGameTests.BASE, facing, 6));
                // Only the chosen cell is broken here; the other nine must be cleared by the
                // cabinet itself.
                helper.getLevel().destroyBlock(
                        helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, broken)), true);
                gone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(JapaneseArcades.TAIKO_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 5, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 5, 1);
                drops(helper);
            }

            // Second loop: a second cabinet goes two blocks clockwise, right beside the first 2x2
            // footprint, and a creative player breaks each cell of the first in turn. The first
            // cabinet must vanish without a Taiko item, the neighbour must stay whole, and the
            // disc must still drop once.
            for (int broken = 0; broken < 10; broken++) {
                Player player = cabinet(helper, facing);
                NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE);
                var neighbor = NostalgiaCabinetGameTests.BASE.relative(facing.getClockWise(), 2);
                floors(helper, neighbor, facing);
                // The survival placement used up the single item in the hand, so the hand is
                // refilled before placing the neighbour.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.TAIKO_ITEM.get()));
                helper.assertTrue(place(helper, player, neighbor, facing), "Neighbor Taiko placement failed");
                Player creative = NostalgiaCabinetGameTests.player(helper, GameType.CREATIVE);
                creativeRemove(helper, creative, section(NostalgiaCabinetGameTests.BASE, facing, broken));
                gone(helper, NostalgiaCabinetGameTests.BASE, facing);
                for (int index = 0; index < 10; index++) {
                    helper.assertBlockPresent(JapaneseArcades.TAIKO.get(),
                            section(neighbor, facing, index));
                }
                helper.assertItemEntityCountIs(JapaneseArcades.TAIKO_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 5, 0);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 5, 1);
                // The neighbour is removed through its anchor, so the next pass starts with free
                // cells.
                creativeRemove(helper, creative, neighbor);
                drops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void taikoBlockedCellsAndMissingSupportsLeaveNoFragments(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Cells 1 to 9 are blocked one at a time with stone; cell 0, the anchor the placement
            // click targets, is not blocked. Placement must fail and leave the stack at two, so a
            // consumed item would show as one. Apart from the stone, every cell must stay air.
            for (int blocked = 1; blocked < 10; blocked++) {
                floors(helper, NostalgiaCabinetGameTests.BASE, facing);
                var obstacle = section(NostalgiaCabinetGameTests.BASE, facing, blocked);
                helper.setBlock(obstacle, Blocks.STONE);
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades.TAIKO_ITEM.get(), 2));
                helper.assertFalse(place(helper, player, NostalgiaCabinetGameTests.BASE, facing),
                        "Taiko placed through an occupied cell");
                helper.assertTrue(player.getMainHandItem().getCount() == 2,
                        "Failed placement consumed Taiko");
                for (int index = 0; index < 10; index++) {
                    helper.assertBlockPresent(index == blocked
                                    ? Blocks.STONE : net.minecraft.world.level.block.Blocks.AIR,
                            section(NostalgiaCabinetGameTests.BASE, facing, index));
                }
                // Clears the obstacle so the next pass blocks only its own cell.
                helper.setBlock(obstacle, net.minecraft.world.level.block.Blocks.AIR);
            }

            // One pass per supporting floor block under the 2x2 footprint.
            for (int support = 0; support < 4; support++) {
                // cabinet() lays all four floor blocks again, so each pass starts fully supported.
                cabinet(helper, facing);
                // support / 2 picks the clockwise column and support % 2 the row, matching
                // floors(); for example support 3 means one block clockwise and one forward.
                var floor = NostalgiaCabinetGameTests.BASE
                        .relative(facing.getClockWise(), support / 2).relative(facing, support % 2).below();
                // Removing any one support without drops must collapse the whole cabinet and still
                // drop one Taiko item.
                helper.getLevel().destroyBlock(helper.absolutePos(floor), false);
                gone(helper, NostalgiaCabinetGameTests.BASE, facing);
                helper.assertItemEntityCountIs(JapaneseArcades.TAIKO_ITEM.get(),
                        NostalgiaCabinetGameTests.BASE, 4, 1);
                drops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void taikoRearSectionsShareOneJukeboxAndDrumsNeverEjectIt(GameTestHelper helper) {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player player = cabinet(helper, facing);
            // Indexes 0, 1, 2, 5, 6 and 7 are the rear cells that reach the shared jukebox.
            // Indexes 3, 4, 8 and 9 are the drum and pedestal cells, and using them with an empty
            // hand must never eject the disc.
            for (int index : new int[] {0, 1, 2, 5, 6, 7}) {
                NostalgiaCabinetGameTests.insert(helper, player,
                        section(NostalgiaCabinetGameTests.BASE, facing, index));
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 3), player);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 4), player);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 8), player);
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, 9), player);
                helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).getTheItem().is(Items.MUSIC_DISC_13),
                        "A drum or pedestal ejected the music disc");

                // Ejecting from the rear cell on the other side (6 for the first side, 1 for the
                // second) shows that both sides reach the single jukebox at the anchor.
                helper.useBlock(section(NostalgiaCabinetGameTests.BASE, facing, index < 5 ? 6 : 1), player);
                helper.assertTrue(NostalgiaCabinetGameTests.entity(helper).isEmpty()
                                && !NostalgiaCabinetGameTests.entity(helper).getSongPlayer().isPlaying(),
                        "Rear interaction did not eject the disc");
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13,
                        NostalgiaCabinetGameTests.BASE, 4, 1);
                ItemEntity disc = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 4.0).getFirst();
                // The ejected disc must spawn clear of any block collision, including the
                // cabinet's own shape.
                helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                        "Ejected disc intersects the drum plinth");
                drops(helper);
            }
            // Breaking the anchor without drops clears the cabinet before the next facing.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
            drops(helper);
        }
        helper.succeed();
    }

    /**
     * Puts the player's eye two blocks out along the drum normal from a point on one side's drum
     * head, then turns them to look at that point. radial is in sixteenths of a block along the
     * across vector: 6.45 is about 0.403 blocks off centre, 7.4 is 0.4625. Returns the aimed
     * point.
     */
    private static Vec3 aim(Player player, BlockPos anchor, Direction facing,
            TaikoCabinetBlock.Side side, double radial) {
        Vec3 target = TaikoDrumInteraction.headCenter(anchor, facing, side)
                .add(TaikoDrumInteraction.drumAcross(facing, side).scale(radial / 16.0));
        Vec3 eye = target.add(TaikoDrumInteraction.drumNormal(facing, side).scale(2.0));
        look(player, eye, target);
        return target;
    }

    private static void look(Player player, Vec3 eye, Vec3 target) {
        // The feet are placed so that the eye lands exactly on eye.
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
        Vec3 delta = target.subtract(eye);
        // Yaw follows Minecraft's convention of 0 degrees toward +Z and 90 toward -X. A delta of
        // (0, 0, -1) gives atan2(0, -1) = 180 degrees, facing -Z.
        player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        player.setYHeadRot(player.getYRot());
        // Pitch is negated because looking up is a negative pitch; a target level with the eye
        // gives 0.
        player.setXRot((float) -Math.toDegrees(Math.atan2(
                delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z))));
    }

    private static boolean drumSound(GameTestHelper helper, PlayLevelSoundEvent.AtPosition sound) {
        // Accepts only basedrum or hat sounds in the test's own level within 4 blocks of the BASE
        // centre (squared distance under 16), so unrelated sounds never change the counts.
        return sound.getLevel() == helper.getLevel()
                && sound.getPosition().distanceToSqr(
                        helper.absolutePos(NostalgiaCabinetGameTests.BASE).getCenter()) < 16.0
                && (sound.getSound() == SoundEvents.NOTE_BLOCK_BASEDRUM
                || sound.getSound() == SoundEvents.NOTE_BLOCK_HAT);
    }

    @GameTest(template = "nostalgia_test")
    public static void taikoHeadRimAndBothHandsPlayOneCorrectSoundInEveryFacing(GameTestHelper helper) {
        var heard = new java.util.ArrayList<PlayLevelSoundEvent.AtPosition>();
        var listener = (java.util.function.Consumer<PlayLevelSoundEvent.AtPosition>) sound -> {
            if (drumSound(helper, sound)) heard.add(sound);
        };
        // The listener is removed in finally, so a failed assertion does not leave it recording
        // during later tests.
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                cabinet(helper, facing);
                for (TaikoCabinetBlock.Side side : TaikoCabinetBlock.Side.values()) {
                    for (boolean rim : new boolean[]{false, true}) {
                        // A new player is created for each strike, so no earlier strike by the
                        // same player comes before it.
                        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper,
                                "TaikoSound", GameType.SURVIVAL);
                        player.setItemInHand(InteractionHand.MAIN_HAND,
                                rim ? new ItemStack(Items.STICK) : ItemStack.EMPTY);
                        var relative = TaikoCabinetBlock.sectionPosition(
                                NostalgiaCabinetGameTests.BASE, facing, side,
                                TaikoCabinetBlock.Section.DRUMS);
                        var pos = helper.absolutePos(relative);
                        Vec3 hit = aim(player, helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                                facing, side, rim ? 6.45 : 0.0);
                        // Counting from the size before the use isolates the sound of this one
                        // strike.
                        int before = heard.size();
                        helper.useBlock(relative, player);
                        helper.assertTrue(heard.size() == before + 1,
                                "Drum ray did not produce exactly one sound: "
                                        + facing + " " + side + " rim=" + rim);
                        var sound = heard.getLast();
                        // Expected: a rim strike gives the hat at pitch 1.2, a head strike gives
                        // the basedrum at 0.8, and both use the BLOCKS source.
                        helper.assertTrue(sound.getSound() == (rim
                                        ? SoundEvents.NOTE_BLOCK_HAT : SoundEvents.NOTE_BLOCK_BASEDRUM)
                                        && sound.getSource() == SoundSource.BLOCKS
                                        && Math.abs(sound.getOriginalPitch() - (rim ? 1.2f : 0.8f)) < 0.001,
                                "Head and rim must emit distinct server-broadcast note-block sounds");

                        // In the same tick, an off-hand use and a left-click start on the same
                        // drum must add no sound. The left click must also be cancelled, so mining
                        // never begins.
                        var instrumentState = helper.getLevel().getBlockState(pos);
                        JapaneseArcades.TAIKO.get().useItemOn(
                                ItemStack.EMPTY, instrumentState, helper.getLevel(), pos, player,
                                InteractionHand.OFF_HAND,
                                new BlockHitResult(hit, facing, pos, false));
                        var left = new PlayerInteractEvent.LeftClickBlock(player, pos, facing,
                                PlayerInteractEvent.LeftClickBlock.Action.START);
                        NeoForge.EVENT_BUS.post(left);
                        helper.assertTrue(left.isCanceled() && heard.size() == before + 1,
                                "Same-tick other hand or left click duplicated a beat or began mining");

                        // With sneak held, the same left click must not be cancelled, so normal
                        // block breaking stays open.
                        player.setShiftKeyDown(true);
                        var sneak = new PlayerInteractEvent.LeftClickBlock(player, pos, facing,
                                PlayerInteractEvent.LeftClickBlock.Action.START);
                        NeoForge.EVENT_BUS.post(sneak);
                        helper.assertFalse(sneak.isCanceled(),
                                "Sneak-left-click must allow intentional machine removal");
                    }
                }
                helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
                drops(helper);
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void taikoInvalidRegionsToolsRangeAndWallsDoNotPlay(GameTestHelper helper) {
        // Every check uses the primary-side drum at cell 4 and calls TaikoDrumInteraction.tryHit
        // directly; each invalid strike must return false.
        Direction facing = Direction.NORTH;
        cabinet(helper, facing);
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, "TaikoRay", GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, 4));
        BlockPos anchor = helper.absolutePos(NostalgiaCabinetGameTests.BASE);

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // 7.4 sixteenths, or 0.4625 blocks from the centre, lies past the outer rim according to
        // the assertion message.
        aim(player, anchor, facing, TaikoCabinetBlock.Side.PRIMARY, 7.4);
        helper.assertFalse(TaikoDrumInteraction.tryHit(player, pos), "A point beyond the outer rim played a sound");

        aim(player, anchor, facing, TaikoCabinetBlock.Side.PRIMARY, 0.0);
        // A pickaxe must neither cancel the left click nor count as a drum strike.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        var mining = new PlayerInteractEvent.LeftClickBlock(player, pos, facing,
                PlayerInteractEvent.LeftClickBlock.Action.START);
        NeoForge.EVENT_BUS.post(mining);
        helper.assertFalse(mining.isCanceled(), "A real mining tool was prevented from removing the cabinet");
        helper.assertFalse(TaikoDrumInteraction.tryHit(player, pos), "A pickaxe played a drum");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Aims first to get the target, then moves the eye 8 blocks further along -Z and looks
        // back at the same point.
        Vec3 target = aim(player, anchor, facing, TaikoCabinetBlock.Side.PRIMARY, 0.0);
        var eye = player.getEyePosition();
        look(player, eye.add(0.0, 0.0, -8.0), target);
        helper.assertFalse(TaikoDrumInteraction.tryHit(player, pos), "An out-of-reach drum played");

        // Re-aiming restores the two-block distance. The wall sits 45 percent of the way from eye
        // to target, so it is between them.
        aim(player, anchor, facing, TaikoCabinetBlock.Side.PRIMARY, 0.0);
        BlockPos wall = BlockPos.containing(player.getEyePosition().lerp(target, 0.45));
        helper.getLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertFalse(TaikoDrumInteraction.tryHit(player, pos), "A forged click played through an intervening wall");
        helper.getLevel().setBlock(wall, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // With the same aim and the wall gone, the strike must succeed, which ties the earlier
        // false result to the wall.
        helper.assertTrue(TaikoDrumInteraction.tryHit(player, pos), "Clearing the wall did not restore a valid drum strike");
        helper.succeed();
    }

    /**
     * The 80-tick timeout leaves room for the 4-tick delay below.
     */
    @GameTest(template = "nostalgia_test", timeoutTicks = 80)
    public static void taikoSavedDiscKeepsPlayingAndLeftClickBeatsResumeAfterCooldown(GameTestHelper helper) {
        Direction facing = Direction.WEST;
        Player placer = cabinet(helper, facing);
        NostalgiaCabinetGameTests.insert(helper, placer, section(NostalgiaCabinetGameTests.BASE, facing, 7));
        NostalgiaJukeboxBlockEntity original = NostalgiaCabinetGameTests.entity(helper);
        // Round-trips the jukebox through NBT and installs the loaded entity in place of the
        // original, so the later checks run against the restored copy.
        CompoundTag saved = original.saveWithFullMetadata(helper.getLevel().registryAccess());
        NostalgiaJukeboxBlockEntity restored = (NostalgiaJukeboxBlockEntity) BlockEntity.loadStatic(
                helper.absolutePos(NostalgiaCabinetGameTests.BASE),
                helper.getBlockState(NostalgiaCabinetGameTests.BASE),
                saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored != null && restored.getTheItem().is(Items.MUSIC_DISC_13),
                "Taiko lost its saved jukebox inventory");
        helper.getLevel().setBlockEntity(restored);

        ServerPlayer drummer = GachaponTransactionGameTests.createPlayer(helper, "TaikoLeft", GameType.SURVIVAL);
        // With a stick in hand, the drummer strikes cell 9, aiming at the centre of the secondary
        // side's head.
        drummer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        BlockPos drum = helper.absolutePos(section(NostalgiaCabinetGameTests.BASE, facing, 9));
        aim(drummer, helper.absolutePos(NostalgiaCabinetGameTests.BASE), facing,
                TaikoCabinetBlock.Side.SECONDARY, 0.0);
        var heard = new java.util.ArrayList<PlayLevelSoundEvent.AtPosition>();
        var listener = (java.util.function.Consumer<PlayLevelSoundEvent.AtPosition>) sound -> {
            if (drumSound(helper, sound)) heard.add(sound);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        var click = new PlayerInteractEvent.LeftClickBlock(drummer, drum, facing,
                PlayerInteractEvent.LeftClickBlock.Action.START);
        // The first left-click start must be cancelled and play exactly one beat.
        NeoForge.EVENT_BUS.post(click);
        helper.assertTrue(click.isCanceled() && heard.size() == 1,
                "Initial left strike did not cancel mining and play a beat");
        // Four ticks later a second click must again be cancelled and play, so the beat cooldown
        // ends within four ticks. The restored jukebox must still hold the disc and be playing,
        // with at least four ticks since its song started.
        helper.runAfterDelay(4, () -> {
            try {
                var second = new PlayerInteractEvent.LeftClickBlock(drummer, drum, facing,
                        PlayerInteractEvent.LeftClickBlock.Action.START);
                NeoForge.EVENT_BUS.post(second);
                helper.assertTrue(second.isCanceled() && heard.size() == 2,
                        "Beat cooldown never reopened for a second stroke");
                helper.assertTrue(restored.getTheItem().is(Items.MUSIC_DISC_13) && restored.getSongPlayer().isPlaying(),
                        "Striking the drums interrupted the saved song");
                helper.assertTrue(restored.getSongPlayer().getTicksSinceSongStarted() >= 4L,
                        "Saved jukebox did not continue ticking");
                helper.assertBlockPresent(JapaneseArcades.TAIKO.get(),
                        section(NostalgiaCabinetGameTests.BASE, facing, 9));
                helper.succeed();
            } finally {
                // The listener is removed inside the delayed task because the second strike still
                // needs it.
                NeoForge.EVENT_BUS.unregister(listener);
            }
        });
    }
}
