/*
 * Game tests, all in the same template, that check the three-section MUSIC DIVER cabinet in each
 * horizontal facing. Three tests reuse scenarios from other cabinet test classes. The rest place a
 * cabinet through the helpers in NostalgiaCabinetGameTests and exercise blocked placement,
 * removal, selection rays and disc ejection. Each breaks the cabinet again before the next facing,
 * so every loop starts from empty space at BASE. Points are written in pixels for a north-facing
 * cabinet and turned into block offsets by rotated, which uses the same rotation as the block's
 * shape builder, so they follow the model whichever way it faces.
 */
package local.japanesearcades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MusicDiverCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void musicDiverEverySectionPlaysEjectsAndDropsOneCabinet(GameTestHelper helper) {
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper, JapaneseArcades.MUSIC_DIVER_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper, JapaneseArcades.MUSIC_DIVER_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverCreativeRemovalLeavesAdjacentMusicDiverPlaying(GameTestHelper helper) {
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(
                helper,
                JapaneseArcades.MUSIC_DIVER_ITEM.get(),
                JapaneseArcades.MUSIC_DIVER_ITEM.get()
        );
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverEveryFacingRejectsObstructionsWithoutPartialPlacement(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Turning the player to look the opposite way makes the placed cabinet face facing,
            // which the FACING assertions below depend on.
            player.setYRot(facing.getOpposite().toYRot());
            // Only the upper sections are filled with stone, and each is cleared again at the end
            // so the next case sees a single obstruction.
            for (int blockedSection = 1; blockedSection < 3; blockedSection++) {
                // Two cabinets in hand let the count checks tell an accepted placement (1 left)
                // from a rejected one (2 left).
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MUSIC_DIVER_ITEM.get(), 2));
                helper.setBlock(NostalgiaCabinetGameTests.BASE.above(blockedSection), Blocks.STONE);
                helper.assertFalse(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER placed through an upper block");
                helper.assertTrue(player.getMainHandItem().getCount() == 2, "Obstructed placement consumed a cabinet");
                // Every section is checked, so a rejected placement that still wrote some sections
                // would be caught.
                for (int section = 0; section < 3; section++) {
                    helper.assertBlockPresent(
                            section == blockedSection ? Blocks.STONE : Blocks.AIR,
                            NostalgiaCabinetGameTests.BASE.above(section)
                    );
                }
                helper.setBlock(NostalgiaCabinetGameTests.BASE.above(blockedSection), Blocks.AIR);
            }

            // The point (8, 33, 13) in pixels lies one pixel into the top section; the armor
            // stand, about half a block wide and standing there, reaches the marquee boxes at the
            // back, so the entity check on the top section rejects placement.
            Vec3 upperComponentCorner = Vec3.atLowerCornerOf(NostalgiaCabinetGameTests.BASE)
                    .add(rotated(facing, 8.0D, 33.0D, 13.0D));
            ArmorStand blocker = helper.spawn(EntityType.ARMOR_STAND, upperComponentCorner);
            // blocksBuilding is set so the level's unobstructed check counts this entity; no
            // gravity keeps it at marquee height instead of falling to the floor.
            blocker.blocksBuilding = true;
            blocker.setNoGravity(true);
            helper.assertFalse(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER placed its marquee through an entity");
            helper.assertTrue(player.getMainHandItem().getCount() == 2, "Entity obstruction consumed a cabinet");
            blocker.discard();

            // With the blocker discarded, the same two-item stack must now place successfully.
            helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER placement failed facing " + facing);
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "Placement did not consume exactly one cabinet");
            for (int section = 0; section < 3; section++) {
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section), NostalgiaCabinetBlock.FACING, facing);
                // Section n must carry the nth Part value, matching the ordinal offset the block
                // uses when checking placement.
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section), NostalgiaCabinetBlock.PART, NostalgiaCabinetBlock.Part.values()[section]);
                // Upper sections must have no block entity, so the cabinet keeps a single saved
                // disc inventory.
                if (section > 0) {
                    helper.assertTrue(
                            helper.getLevel().getBlockEntity(helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section))) == null,
                            "MUSIC DIVER created a second saved disc inventory"
                    );
                }
            }
            // Breaking the base with drops must clear the whole cabinet yet yield exactly one
            // cabinet item within 4 blocks.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), true);
            helper.assertItemEntityCountIs(JapaneseArcades.MUSIC_DIVER_ITEM.get(), NostalgiaCabinetGameTests.BASE, 4.0D, 1);
            clearDrops(helper);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverBreakingAnySectionOrSupportDropsInventoryOnce(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Section -1 is the block below the base, the cabinet's support; it is broken without
            // drops, so any cabinet or disc item must come from the cabinet's own removal.
            for (int brokenSection = -1; brokenSection < 3; brokenSection++) {
                player.setYRot(facing.getOpposite().toYRot());
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MUSIC_DIVER_ITEM.get()));
                helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER fixture placement failed");
                // The disc goes in through the top section, so removing any other section must
                // still release it.
                NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(2));
                // The block entity is fetched before removal so its song player can still be
                // checked after the blocks are gone.
                NostalgiaJukeboxBlockEntity jukebox = NostalgiaCabinetGameTests.entity(helper);
                helper.getLevel().destroyBlock(
                        helper.absolutePos(NostalgiaCabinetGameTests.BASE.offset(0, brokenSection, 0)),
                        brokenSection >= 0
                );
                // Whichever cell is broken, all three sections must be air and the cabinet and the
                // disc must each drop exactly once.
                for (int section = 0; section < 3; section++) {
                    helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
                }
                helper.assertItemEntityCountIs(JapaneseArcades.MUSIC_DIVER_ITEM.get(), NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                helper.assertItemEntityCountIs(Items.MUSIC_DISC_13, NostalgiaCabinetGameTests.BASE, 4.0D, 1);
                helper.assertFalse(jukebox.getSongPlayer().isPlaying(), "Removed MUSIC DIVER kept playing");
                clearDrops(helper);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverTiltedRimMarqueeAndHolsterCanBeSelectedInEveryFacing(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            player.setYRot(facing.getOpposite().toYRot());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MUSIC_DIVER_ITEM.get()));
            helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER fixture placement failed");
            // Pixel points on thin or overhanging parts, in north-facing coordinates; each ray
            // below starts a block in front of the cabinet and must first strike a face pointing
            // along facing.
            for (double[] point : new double[][]{
                    {0.0D, 21.5D, 4.0D},      // tilted rim
                    {16.0D, 21.5D, 4.0D},     // tilted rim
                    {-1.0D, 38.0D, 15.0D},    // left marquee border
                    {17.0D, 38.0D, 15.0D},    // right marquee border
                    {16.2D, 10.0D, -1.0D}     // stick holster side
            }) {
                // The cast binds before the division, so 21.5 becomes 21 and 21 / 16 picks section
                // 1; 38 gives 2 and 10 gives 0.
                int section = (int) point[1] / 16;
                BlockPos pos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
                VoxelShape shape = helper.getLevel().getBlockState(pos).getShape(helper.getLevel(), pos);
                Vec3 base = Vec3.atLowerCornerOf(pos);
                // The ray runs along the local depth axis from z -16 to 16 at the point's height
                // within its section; for (0, 21.5, 4) it meets the section-1 box that starts at z
                // -0.02.
                BlockHitResult hit = shape.clip(
                        base.add(rotated(facing, point[0], point[1] - section * 16.0D, -16.0D)),
                        base.add(rotated(facing, point[0], point[1] - section * 16.0D, 16.0D)),
                        pos
                );
                helper.assertTrue(hit != null && hit.getDirection() == facing,
                        "MUSIC DIVER rim, marquee or stick holster cannot be selected facing " + facing);
            }

            // At local (8, 8) of the top section (40 pixels up), the nearest box begins at z 14.1,
            // so a ray ending at z 8 must miss.
            BlockPos top = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(2));
            VoxelShape topShape = helper.getLevel().getBlockState(top).getShape(helper.getLevel(), top);
            Vec3 topBase = Vec3.atLowerCornerOf(top);
            helper.assertTrue(topShape.clip(
                    topBase.add(rotated(facing, 8.0D, 8.0D, -12.0D)),
                    topBase.add(rotated(facing, 8.0D, 8.0D, 8.0D)),
                    top
            ) == null, "Invisible collision fills the open space in front of the vertical marquee");
            // In the middle section at height 13 (29 pixels up), the sloping boxes start at z
            // 10.03, so a ray stopping at z 6 must pass only through air.
            BlockPos console = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above());
            VoxelShape consoleShape = helper.getLevel().getBlockState(console).getShape(helper.getLevel(), console);
            Vec3 consoleVec = Vec3.atLowerCornerOf(console);
            helper.assertTrue(consoleShape.clip(
                    consoleVec.add(rotated(facing, 8.0D, 13.0D, -12.0D)),
                    consoleVec.add(rotated(facing, 8.0D, 13.0D, 6.0D)),
                    console
            ) == null, "Invisible collision fills the air above the sloping play surface");
            // Removed without drops to leave BASE empty for the next facing.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void musicDiverDiscEjectionClearsSlopingCabinetAndHolster(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            player.setYRot(facing.getOpposite().toYRot());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MUSIC_DIVER_ITEM.get()));
            helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player), "MUSIC DIVER fixture placement failed");
            // The disc is inserted through each section in turn and ejected through the next,
            // wrapping from the top back to the base, so each pair of distinct sections is used
            // once.
            for (int fromSection = 0; fromSection < 3; fromSection++) {
                NostalgiaCabinetGameTests.insert(helper, player, NostalgiaCabinetGameTests.BASE.above(fromSection));
                // With the hand emptied, using another section must leave exactly one disc item
                // nearby, checked below.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                helper.useBlock(NostalgiaCabinetGameTests.BASE.above((fromSection + 1) % 3), player);
                List<ItemEntity> drops = helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 4.0D);
                helper.assertTrue(drops.size() == 1 && drops.getFirst().getItem().is(Items.MUSIC_DISC_13),
                        "MUSIC DIVER did not eject exactly one disc");
                ItemEntity disc = drops.getFirst();
                for (int section = 0; section < 3; section++) {
                    BlockPos pos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
                    // Collision boxes are local to their block, so each is moved to the section's
                    // world position before it is tested against the disc.
                    for (AABB box : helper.getLevel().getBlockState(pos)
                            .getCollisionShape(helper.getLevel(), pos)
                            .toAabbs()) {
                        helper.assertFalse(box.move(pos).intersects(disc.getBoundingBox()),
                                "A MUSIC DIVER component obstructs the freshly ejected disc facing " + facing);
                    }
                }
                // A second check against the whole level also covers blocks around the cabinet,
                // not just its own sections.
                helper.assertTrue(helper.getLevel().noCollision(disc, disc.getBoundingBox()), "World collision obstructs the ejected disc");
                // Discarding the disc keeps the next iteration's count of exactly one meaningful.
                disc.discard();
            }
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE), false);
        }
        helper.succeed();
    }

    /**
     * Uses a 5-block radius, wider than the 4 used by the count assertions, so no counted drop
     * survives into the next iteration.
     */
    private static void clearDrops(GameTestHelper helper) {
        helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0D).forEach(ItemEntity::discard);
    }

    /**
     * Rotates a north-facing pixel point about the block centre exactly as the block's box
     * rotation does, then scales to block units; east maps (16.2, 10, -1) to (17, 10, 16.2)
     * pixels, about (1.06, 0.63, 1.01) blocks.
     */
    private static Vec3 rotated(Direction facing, double x, double y, double z) {
        return switch (facing) {
            case SOUTH -> new Vec3(16.0D - x, y, 16.0D - z).scale(1.0D / 16.0D);
            case WEST -> new Vec3(z, y, 16.0D - x).scale(1.0D / 16.0D);
            case EAST -> new Vec3(16.0D - z, y, x).scale(1.0D / 16.0D);
            default -> new Vec3(x, y, z).scale(1.0D / 16.0D);
        };
    }
}
