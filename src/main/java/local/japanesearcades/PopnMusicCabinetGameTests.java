/*
 * Game tests that place the pop'n music cabinet item in a test structure and check its three
 * stacked sections. They cover placement against block and entity obstructions, saved playback
 * restored from block entity data, disc insertion and ejection, breaking any section or its
 * support, and the outline and collision shapes of the deck, speakers and topper. Most tests loop
 * over Direction.Plane.HORIZONTAL, turning a survival player the opposite way before placing, then
 * remove the cabinet and clear drops so the next facing starts from an empty area. The shared
 * helpers and the BASE position come from NostalgiaCabinetGameTests, and offsets are written in
 * pixels as if the cabinet faced north, then turned to world space by rotated.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import static local.japanesearcades.NostalgiaCabinetGameTests.BASE;
import static local.japanesearcades.NostalgiaCabinetGameTests.entity;
import static local.japanesearcades.NostalgiaCabinetGameTests.insert;
import static local.japanesearcades.NostalgiaCabinetGameTests.place;
import static local.japanesearcades.NostalgiaCabinetGameTests.player;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class PopnMusicCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void popnMusicEverySectionPlaysEjectsAndDropsOneCabinet(GameTestHelper helper) {
        // Delegates wholly to the shared Wacca routine, so this cabinet gets the same per-section
        // play, eject and single-drop checks as the other cabinets.
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(
                helper,
                JapaneseArcades.POPN_MUSIC_ITEM.get()
        );
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicSavedPlaybackTicksAndReloadsInEveryFacing(GameTestHelper helper) {
        // One base per facing, so all four cabinets coexist and are checked together after the
        // delay; the list order matches the loop order, which pairs players.get(i) with
        // bases.get(i).
        List<BlockPos> bases = List.of(
                new BlockPos(1, 1, 1),
                new BlockPos(5, 1, 1),
                new BlockPos(1, 1, 5),
                new BlockPos(5, 1, 5)
        );
        List<Player> players = new ArrayList<>();
        int index = 0;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Player operator = player(helper, GameType.SURVIVAL);
            players.add(operator);
            ItemStack stack = new ItemStack(JapaneseArcades.POPN_MUSIC_ITEM.get());
            CompoundTag data = new CompoundTag();
            // Stores a disc and a 40-tick playback position in the item's block entity data, so
            // placing the item should restore a cabinet that is already playing.
            data.put("RecordItem", new ItemStack(Items.MUSIC_DISC_13).save(helper.getLevel().registryAccess()));
            data.putLong("ticks_since_song_started", 40L);
            BlockItem.setBlockEntityData(stack, JapaneseArcades.NOSTALGIA_JUKEBOX.get(), data);
            // The player looks opposite to the facing, and the tests expect the placed cabinet's
            // FACING to equal that facing, so it faces the player.
            operator.setYRot(facing.getOpposite().toYRot());
            operator.setItemInHand(InteractionHand.MAIN_HAND, stack);
            BlockPos base = bases.get(index++);
            helper.assertTrue(place(helper, operator, base), "Saved pop'n music cabinet could not be placed");
            // HAS_RECORD must already be true right after placement, showing that the saved disc
            // was applied as the block was placed.
            helper.assertBlockProperty(base, NostalgiaCabinetBlock.HAS_RECORD, true);
        }

        // After 25 ticks the saved position should be about 40 + 25 = 65; the check accepts 60 or
        // more, which still proves playback advanced past its saved 40.
        helper.runAfterDelay(25L, () -> {
            for (int i = 0; i < bases.size(); i++) {
                BlockPos base = bases.get(i);
                NostalgiaJukeboxBlockEntity original = (NostalgiaJukeboxBlockEntity) helper.getBlockEntity(base);
                // Round-trips the live block entity through its full saved NBT to get a separate
                // instance, which shows that the disc and tick count survive a reload.
                BlockEntity loaded = BlockEntity.loadStatic(
                        helper.absolutePos(base),
                        helper.getBlockState(base),
                        original.saveWithFullMetadata(helper.getLevel().registryAccess()),
                        helper.getLevel().registryAccess()
                );
                helper.assertTrue(loaded instanceof NostalgiaJukeboxBlockEntity, "pop'n music inventory did not load");
                NostalgiaJukeboxBlockEntity restored = (NostalgiaJukeboxBlockEntity) loaded;
                helper.assertTrue(restored.getTheItem().is(Items.MUSIC_DISC_13)
                                && restored.getSongPlayer().getTicksSinceSongStarted() >= 60L,
                        "pop'n music lost its saved disc or restored playback did not tick");
                // Installs the reloaded instance in the level, so the following marquee use acts
                // on the restored entity rather than the original.
                helper.getLevel().setBlockEntity(restored);
                players.get(i).setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // An empty hand on the marquee section (two above the base) ejects the disc; the
                // restored entity must then be empty, silent and clear HAS_RECORD on the base.
                helper.useBlock(base.above(2), players.get(i));
                helper.assertTrue(restored.isEmpty() && !restored.getSongPlayer().isPlaying(),
                        "Reloaded pop'n music could not eject through its marquee");
                helper.assertBlockProperty(base, NostalgiaCabinetBlock.HAS_RECORD, false);
            }
            // All four ejected discs must be found within 6 blocks of BASE: one per cabinet.
            helper.assertItemEntityCountIs(
                    Items.MUSIC_DISC_13,
                    NostalgiaCabinetGameTests.BASE,
                    6.0,
                    4
            );
            helper.succeed();
        });
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicCreativeRemovalLeavesNeighborPlaying(GameTestHelper helper) {
        // Passes the pop'n music item for both item parameters of the shared Sound Voltex routine.
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
                helper,
                JapaneseArcades.POPN_MUSIC_ITEM.get(),
                JapaneseArcades.POPN_MUSIC_ITEM.get()
        );
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicEveryFacingRejectsObstructionsWithoutPartialPlacement(GameTestHelper helper) {
        Player operator = player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            operator.setYRot(facing.getOpposite().toYRot());
            // blocked takes only 1 and 2, blocking the console and the marquee cells in turn; the
            // base cell itself is the placement target.
            for (int blocked = 1; blocked < 3; blocked++) {
                operator.setItemInHand(
                        InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades.POPN_MUSIC_ITEM.get(), 2)
                );
                // The hand holds two cabinets, so a failed placement must leave the count at 2 and
                // a later success at exactly 1.
                helper.setBlock(BASE.above(blocked), Blocks.STONE);
                helper.assertFalse(place(helper, operator), "pop'n music placed through an upper block");
                helper.assertTrue(operator.getMainHandItem().getCount() == 2,
                        "Obstructed placement consumed a cabinet");
                // Only the stone cell may be non-air, which proves that no lower section was
                // placed before the obstruction was found.
                for (int section = 0; section < 3; section++) {
                    helper.assertBlockPresent(section == blocked ? Blocks.STONE : Blocks.AIR, BASE.above(section));
                }
                helper.setBlock(BASE.above(blocked), Blocks.AIR);
            }
            // Pixel offset (8, 36, 12) sits in the marquee cell: 36 px is 2 blocks plus 4 px up,
            // centred left to right, 12 px back from the north face before rotation.
            Vec3 upper = Vec3.atLowerCornerOf(BASE).add(rotated(facing, 8.0, 36.0, 12.0));
            ArmorStand occupant = helper.spawn(EntityType.ARMOR_STAND, upper);
            // blocksBuilding makes the armor stand count as an obstruction for placement, and no
            // gravity keeps it inside the marquee cell while the check runs.
            occupant.blocksBuilding = true;
            occupant.setNoGravity(true);
            helper.assertFalse(place(helper, operator), "pop'n music placed its marquee through an entity");
            helper.assertTrue(operator.getMainHandItem().getCount() == 2,
                    "Entity obstruction consumed a cabinet");
            occupant.discard();

            // With the obstruction removed, the same player and stack must now succeed.
            helper.assertTrue(place(helper, operator), "pop'n music placement failed facing " + facing);
            helper.assertTrue(operator.getMainHandItem().getCount() == 1,
                    "Placement did not consume exactly one cabinet");
            for (int section = 0; section < 3; section++) {
                helper.assertBlockProperty(BASE.above(section), NostalgiaCabinetBlock.FACING, facing);
                // Expects the Part constants in bottom-to-top order, so values()[section] names
                // section 0, 1 and 2.
                helper.assertBlockProperty(
                        BASE.above(section),
                        NostalgiaCabinetBlock.PART,
                        NostalgiaCabinetBlock.Part.values()[section]);
                if (section > 0) {
                    // Only the base keeps a block entity; upper sections must not create their own
                    // disc inventory.
                    helper.assertTrue(helper.getLevel().getBlockEntity(
                                    helper.absolutePos(BASE.above(section))) == null,
                            "pop'n music created a second saved disc inventory");
                }
            }
            // Breaking the base with drops must remove the whole cabinet and drop exactly one
            // cabinet item.
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), true);
            helper.assertItemEntityCountIs(
                    JapaneseArcades.POPN_MUSIC_ITEM.get(),
                    BASE,
                    4.0,
                    1
            );
            // Removes the drop so the next facing's count starts from zero.
            clearDrops(helper);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicBreakingAnySectionOrSupportDropsInventoryOnce(GameTestHelper helper) {
        Player operator = player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // broken = -1 targets the block under the base, destroyed without its own drop so that
            // only cabinet drops are counted; 0 to 2 break each section with drops.
            for (int broken = -1; broken < 3; broken++) {
                operator.setYRot(facing.getOpposite().toYRot());
                operator.setItemInHand(
                        InteractionHand.MAIN_HAND,
                        new ItemStack(JapaneseArcades.POPN_MUSIC_ITEM.get())
                );
                helper.assertTrue(place(helper, operator), "pop'n music fixture placement failed");
                // Inserts a disc through the marquee, so each break must drop both the cabinet and
                // that disc.
                insert(helper, operator, BASE.above(2));
                // Captured before breaking so the removed block entity can still be checked for
                // stopped playback.
                NostalgiaJukeboxBlockEntity removed = entity(helper);
                helper.getLevel().destroyBlock(
                        helper.absolutePos(BASE.offset(0, broken, 0)),
                        broken >= 0);
                for (int section = 0; section < 3; section++) {
                    helper.assertBlockPresent(Blocks.AIR, BASE.above(section));
                }
                helper.assertItemEntityCountIs(
                        JapaneseArcades.POPN_MUSIC_ITEM.get(),
                        BASE,
                        4.0,
                        1
                );
                helper.assertItemEntityCountIs(
                        Items.MUSIC_DISC_13,
                        BASE,
                        4.0,
                        1
                );
                // The removed entity must stop its song even though it is no longer in the level.
                helper.assertFalse(removed.getSongPlayer().isPlaying(), "Removed pop'n music kept playing");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicDeckSpeakersAndTopperSelectWithoutFillingOpenFront(GameTestHelper helper) {
        Player operator = player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            operator.setYRot(facing.getOpposite().toYRot());
            operator.setItemInHand(
                    InteractionHand.MAIN_HAND,
                    new ItemStack(JapaneseArcades.POPN_MUSIC_ITEM.get())
            );
            helper.assertTrue(place(
                            helper,
                            operator),
                    "pop'n music fixture placement failed");
            // Each pair is a north-frame x and height in pixels; heights 17 and 36 hit the console
            // and marquee, and 46 hits the topper near the top of the marquee cell.
            for (double[] target : new double[][]{
                    {-2.4, 17.0},
                    {18.4, 17.0},
                    {-1.0, 36.0},
                    {17.0, 36.0},
                    {8.0, 46.0}
            }) {
                // The cast binds before the division, so 17.0 gives 17 / 16 = 1 and 46.0 gives 2;
                // the local height is then height − section × 16, for example 46 − 32 = 14.
                int section = (int) target[1] / 16;
                BlockPos pos = helper.absolutePos(BASE.above(section));
                VoxelShape shape = helper.getLevel().getBlockState(pos).getShape(helper.getLevel(), pos);
                Vec3 origin = Vec3.atLowerCornerOf(pos);
                // Casts from 16 px in front to 16 px inside the cell, so the first face hit must
                // face the front; x values below 0 or above 16 check that the shape extends past
                // the cell.
                BlockHitResult hit = shape.clip(
                        origin.add(rotated(facing, target[0], target[1] - section * 16, -16.0)),
                        origin.add(rotated(facing, target[0], target[1] - section * 16, 16.0)),
                        pos
                );
                helper.assertTrue(hit != null && hit.getDirection() == facing,
                        "pop'n music deck, speaker fascia or topper cannot be selected facing " + facing);
            }
            // Rear points are cast from 32 px back toward z = 13 px, so the hit face must point
            // away from the facing.
            for (double[] rear : new double[][]{
                    {-1.3, 17.5},
                    {8.0, 17.5},
                    {17.3, 17.5},
                    {8.0, 36.0}
            }) {
                double height = rear[1];
                int section = (int) height / 16;
                BlockPos pos = helper.absolutePos(BASE.above(section));
                VoxelShape shape = helper.getLevel().getBlockState(pos).getShape(helper.getLevel(), pos);
                Vec3 origin = Vec3.atLowerCornerOf(pos);
                // Only the clicked cell's shape is clipped, so each point must lie within its own
                // section's shape.
                BlockHitResult hit = shape.clip(
                        origin.add(rotated(facing, rear[0], height - section * 16, 32.0)),
                        origin.add(rotated(facing, rear[0], height - section * 16, 13.0)),
                        pos
                );
                helper.assertTrue(hit != null && hit.getDirection() == facing.getOpposite(),
                        "pop'n music rear body or speaker backing cannot be selected facing " + facing);
            }
            // Each pair is a height and a ray end depth: 28 px (console cell, local 12) up to z =
            // 5, and 44 px (marquee cell, local 12) up to z = 8.
            for (double[] space : new double[][]{{28.0, 5.0}, {44.0, 8.0}}) {
                int section = (int) space[0] / 16;
                BlockPos pos = helper.absolutePos(BASE.above(section));
                BlockState state = helper.getLevel().getBlockState(pos);
                Vec3 origin = Vec3.atLowerCornerOf(pos);
                Vec3 start = origin.add(rotated(facing, 8.0, space[0] - section * 16, -12.0));
                Vec3 end = origin.add(rotated(facing, 8.0, space[0] - section * 16, space[1]));
                // Both the outline and the collision shape must miss these rays, keeping the
                // recessed screen and topper open in front.
                helper.assertTrue(state.getShape(helper.getLevel(), pos).clip(start, end, pos) == null
                                && state.getCollisionShape(helper.getLevel(), pos).clip(start, end, pos) == null,
                        "Invisible selection or collision fills space in front of the recessed screen/topper");
            }
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void popnMusicDiscEjectionClearsCabinetInEveryFacing(GameTestHelper helper) {
        Player operator = player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            operator.setYRot(facing.getOpposite().toYRot());
            operator.setItemInHand(
                    InteractionHand.MAIN_HAND,
                    new ItemStack(JapaneseArcades.POPN_MUSIC_ITEM.get())
            );
            helper.assertTrue(place(helper, operator), "pop'n music fixture placement failed");
            // Inserts through each section in turn and ejects through the next, wrapping from 2
            // back to 0, so every pairing of sections is used.
            for (int from = 0; from < 3; from++) {
                insert(helper, operator, BASE.above(from));
                operator.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // An empty hand on a loaded cabinet ejects the disc.
                helper.useBlock(BASE.above((from + 1) % 3), operator);
                List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, BASE, 4.0);
                helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                        "pop'n music did not eject exactly one disc");
                ItemEntity disc = drops.getFirst();
                for (int section = 0; section < 3; section++) {
                    BlockPos pos = helper.absolutePos(BASE.above(section));
                    for (AABB box : helper.getLevel().getBlockState(pos)
                            .getCollisionShape(helper.getLevel(), pos).toAabbs()) {
                        // Each collision box is moved from local to world coordinates before
                        // testing against the disc's bounding box.
                        helper.assertFalse(box.move(pos).intersects(disc.getBoundingBox()),
                                "The cabinet obstructs a freshly ejected disc facing " + facing);
                    }
                }
                // Also checks the rest of the world, so nothing near the ejection point traps the
                // disc.
                helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()),
                        "World collision obstructs the ejected disc");
                // Discarding the disc keeps the next iteration's single-drop count correct.
                disc.discard();
            }
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), false);
        }
        helper.succeed();
    }

    private static void clearDrops(GameTestHelper helper) {
        // Uses a 5-block radius, one more than the 4-block count checks, so every counted drop is
        // removed.
        helper.getEntities(EntityType.ITEM, BASE, 5.0).forEach(net.minecraft.world.entity.Entity::discard);
    }

    // Turns a north-facing pixel offset into block units for the given facing.
    private static Vec3 rotated(Direction facing, double x, double y, double z) {
        // For example, the north-frame point x = 8, z = 12 becomes (4, y, 8) / 16 facing east and
        // (8, y, 4) / 16 facing south.
        return switch (facing) {
            case EAST -> new Vec3(16.0 - z, y, x).scale(1.0 / 16.0);
            case SOUTH -> new Vec3(16.0 - x, y, 16.0 - z).scale(1.0 / 16.0);
            case WEST -> new Vec3(z, y, 16.0 - x).scale(1.0 / 16.0);
            default -> new Vec3(x, y, z).scale(1.0 / 16.0);
        };
    }
}
