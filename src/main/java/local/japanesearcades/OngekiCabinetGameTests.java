/*
 * GameTests for the OngekiCabinetBlock, run in the nostalgia_test structure. Three of them reuse
 * shared scenarios from the other cabinet test classes with the ONGEKI item. The other two check
 * placement, rotation and removal across all horizontal facings, and that the arch and recessed
 * monitor are hit by selection rays. rotated uses the same mapping as OngekiCabinetBlock.box, so
 * the rays are written once in north-facing pixels and turned to match each facing.
 */
package local.japanesearcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class OngekiCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void ongekiEverySectionPlaysEjectsAndDropsOneCabinet(GameTestHelper helper) {
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(helper,
                JapaneseArcades.ONGEKI_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void ongekiSavedDiscPlacementRestoresPlaybackAndCanEject(
            GameTestHelper helper) {
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(helper,
                JapaneseArcades.ONGEKI_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void ongekiCreativeRemovalLeavesAdjacentChunithmPlaying(
            GameTestHelper helper) {
        SoundVoltexCabinetGameTests.creativeRemovalLeavesNeighborPlaying(helper,
                JapaneseArcades.ONGEKI_ITEM.get(), JapaneseArcades.CHUNITHM_ITEM.get());
    }

    @GameTest(template = "nostalgia_test")
    public static void ongekiRotatesAllPartsAndRejectsBlockedPlacement(GameTestHelper helper) {
        Player player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Pointing the player toward the opposite direction makes the placed cabinet face back
            // toward the player, that is, along facing.
            player.setYRot(facing.getOpposite().toYRot());
            // Two items let the test see that a failed placement consumes none and a successful
            // one consumes exactly one.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(JapaneseArcades.ONGEKI_ITEM.get(), 2));
            // Stone in the third section's cell must block the whole placement, leaving the base
            // and middle cells empty.
            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.STONE);
            helper.assertFalse(NostalgiaCabinetGameTests.place(helper, player),
                    "ONGEKI placed through an occupied arch cell");
            helper.assertTrue(player.getMainHandItem().getCount() == 2,
                    "Blocked placement consumed ONGEKI");
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE);
            helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above());

            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.AIR);
            helper.assertTrue(NostalgiaCabinetGameTests.place(helper, player),
                    "ONGEKI placement failed facing " + facing);
            helper.assertTrue(player.getMainHandItem().getCount() == 1,
                    "Placement must consume one cabinet");
            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(JapaneseArcades.ONGEKI.get(),
                        NostalgiaCabinetGameTests.BASE.above(section));
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section),
                        NostalgiaCabinetBlock.FACING, facing);
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section),
                        NostalgiaCabinetBlock.PART, NostalgiaCabinetBlock.Part.values()[section]);
                // Only the base owns a block entity, so the upper sections must have none.
                if (section > 0) {
                    helper.assertTrue(helper.getLevel().getBlockEntity(
                            helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section))) == null,
                            "ONGEKI created another inventory above its base");
                }
            }
            // Destroying the block under the base, without drops, must remove all three sections
            // and yield exactly one cabinet item.
            helper.getLevel().destroyBlock(
                    helper.absolutePos(NostalgiaCabinetGameTests.BASE.below()), false);
            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(Blocks.AIR,
                        NostalgiaCabinetGameTests.BASE.above(section));
            }
            helper.assertItemEntityCountIs(JapaneseArcades.ONGEKI_ITEM.get(),
                    NostalgiaCabinetGameTests.BASE, 4.0, 1);
            // Clearing dropped items makes the next facing's item count start from zero.
            helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0)
                    .forEach(item -> item.discard());
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void ongekiArchAndRecessedMonitorRemainSelectableInEveryFacing(
            GameTestHelper helper) {
        // One cabinet is placed, and each facing is then tested on a copy of its state with FACING
        // changed, so the world itself is never rotated.
        NostalgiaCabinetGameTests.cabinet(helper, GameType.SURVIVAL,
                JapaneseArcades.ONGEKI_ITEM.get());
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Only the middle and top sections are checked, because the arch pillars in the
            // block's table start above the base.
            for (int section = 1; section < 3; section++) {
                BlockPos position = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
                BlockState state = helper.getBlockState(NostalgiaCabinetGameTests.BASE.above(section))
                        .setValue(NostalgiaCabinetBlock.FACING, facing);
                VoxelShape shape = state.getShape(helper.getLevel(), position);
                Vec3 corner = Vec3.atLowerCornerOf(position);
                // A ray at x 0.1 and y 6 pixels, travelling from 16 pixels in front of the cell
                // toward its back, must strike the side pillar on the face pointing along facing.
                BlockHitResult archHit = shape.clip(
                        corner.add(rotated(facing, 0.1, 6.0, -16.0)),
                        corner.add(rotated(facing, 0.1, 6.0, 8.0)), position);
                helper.assertTrue(archHit != null && archHit.getDirection() == facing,
                        "The forward arch was not selectable facing " + facing);
                Vec3 depthAxis = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
                // Overhang is how far in front of the cell's front plane the hit lies, measured
                // along facing; in the block's table the middle section's pillar front sits at
                // -2.2 pixels (0.1375 blocks) and the top's at -3.649 (about 0.228), which clears
                // thresholds 0.1 and 0.2.
                double overhang = archHit.getLocation()
                        .subtract(corner.add(rotated(facing, 0.1, 6.0, 0.0)))
                        .dot(depthAxis);
                helper.assertTrue(overhang > (section == 1 ? 0.1 : 0.2),
                        "The selection outline did not follow the forward-leaning arch facing "
                                + facing);
                // A ray down the middle from the front plane to mid-depth must miss, because at
                // this height nothing spans x 8 in front of the monitor, which starts at z 9.145.
                BlockHitResult sideGapHit = shape.clip(
                        corner.add(rotated(facing, 8.0, 6.0, 0.0)),
                        corner.add(rotated(facing, 8.0, 6.0, 8.0)), position);
                helper.assertTrue(sideGapHit == null,
                        "ONGEKI's open arch became an invisible solid wall");
                // Extending the same ray to the back must reach the recessed monitor and hit its
                // front face.
                BlockHitResult monitorHit = shape.clip(
                        corner.add(rotated(facing, 8.0, 6.0, 0.0)),
                        corner.add(rotated(facing, 8.0, 6.0, 16.0)), position);
                helper.assertTrue(monitorHit != null && monitorHit.getDirection() == facing,
                        "The recessed monitor was not selectable through the arch facing "
                                + facing);
            }
        }
        helper.succeed();
    }

    /**
     * Converts north-facing pixel coordinates into block fractions for the given facing, using the
     * same mapping as OngekiCabinetBlock.box; (0.1, 6, -16) facing south becomes (15.9, 6, 32)
     * divided by 16.
     */
    private static Vec3 rotated(Direction facing, double x, double y, double z) {
        return switch (facing) {
            case SOUTH -> new Vec3(16.0 - x, y, 16.0 - z).scale(1.0 / 16.0);
            case WEST -> new Vec3(z, y, 16.0 - x).scale(1.0 / 16.0);
            case EAST -> new Vec3(16.0 - z, y, x).scale(1.0 / 16.0);
            default -> new Vec3(x, y, z).scale(1.0 / 16.0);
        };
    }
}
