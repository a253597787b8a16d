/*
 * Game tests for the NEMSYS cabinet. Two of them run shared scenarios from WaccaCabinetGameTests
 * for playing, ejecting, dropping and restoring a saved disc. The third places the cabinet in each
 * horizontal facing. It checks that a blocked placement fails without using an item, and that all
 * three sections get the right FACING and PART. It also casts rays at the upper sections' shapes
 * to show that the projecting wings and the monitor can be hit while the space in front of the
 * monitor stays open. Between facings, removal is checked to drop one cabinet, and the dropped
 * items are cleared.
 */
package local.japanesearcades;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class SoundVoltexNemsysCabinetGameTests {
    @GameTest(template = "nostalgia_test")
    public static void nemsysEverySectionPlaysEjectsAndDropsOneCabinet(GameTestHelper helper) {
        WaccaCabinetGameTests.everySectionPlaysAndEjectsBeforeSingleDropRemoval(
            helper,
            JapaneseArcades.SOUND_VOLTEX_NEMSYS_ITEM.get()
        );
    }

    @GameTest(template = "nostalgia_test")
    public static void nemsysSavedDiscPlacementRestoresPlaybackAndCanEject(GameTestHelper helper) {
        WaccaCabinetGameTests.savedDiscPlacementRestoresPlaybackAndCanEject(
            helper,
            JapaneseArcades.SOUND_VOLTEX_NEMSYS_ITEM.get()
        );
    }

    /**
     * The loop covers NORTH, EAST, SOUTH and WEST in turn, reusing one player and BASE for each
     * facing.
     */
    @GameTest(template = "nostalgia_test")
    public static void nemsysPlacementRotatesItsWingAndMonitorSelection(GameTestHelper helper) {
        final var player = NostalgiaCabinetGameTests.player(helper, GameType.SURVIVAL);
        for (final var facing : Direction.Plane.HORIZONTAL) {
            // The player faces the opposite way, and the later FACING assertion expects the
            // cabinet to take the given facing.
            player.setYRot(facing.getOpposite().toYRot());
            // Two cabinets go in the hand, so the count can show both that the blocked attempt
            // used none and that the successful one used exactly one.
            player.setItemInHand(
                InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades.SOUND_VOLTEX_NEMSYS_ITEM.get(), 2)
            );

            // Stone on the top cell makes the three-block placement fail. The cell is cleared
            // again before the real placement.
            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.STONE);
            helper.assertFalse(NostalgiaCabinetGameTests.place(helper, player), "NEMSYS replaced an occupied marquee cell");
            helper.assertTrue(player.getMainHandItem().getCount() == 2, "Blocked placement consumed NEMSYS");
            helper.setBlock(NostalgiaCabinetGameTests.BASE.above(2), Blocks.AIR);

            helper.assertTrue(
                NostalgiaCabinetGameTests.place(helper, player),
                "NEMSYS placement failed facing " + facing
            );
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "Placement must consume one NEMSYS cabinet");

            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(JapaneseArcades.SOUND_VOLTEX_NEMSYS.get(), NostalgiaCabinetGameTests.BASE.above(section));
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section), NostalgiaCabinetBlock.FACING, facing);
                helper.assertBlockProperty(NostalgiaCabinetGameTests.BASE.above(section), NostalgiaCabinetBlock.PART, NostalgiaCabinetBlock.Part.values()[section]);

                // Sections 1 and 2 must have no block entity, since the inventory lives only at
                // the base. Only these two hold the monitor and wings, so only they are
                // ray-tested.
                if (section != 0) {
                    final var sectionPos = helper.absolutePos(NostalgiaCabinetGameTests.BASE.above(section));
                    helper.assertTrue(
                        helper.getLevel().getBlockEntity(sectionPos) == null,
                        "NEMSYS created a second saved inventory above the base"
                    );

                    final var shape = helper.getLevel().getBlockState(sectionPos).getShape(helper.getLevel(), sectionPos);
                    final var origin = Vec3.atLowerCornerOf(sectionPos);
                    // Heights are in pixels within the section: 8 in the middle (24 on the whole
                    // cabinet) and 4 at the top (36). Both lie inside the wing boxes and the
                    // monitor box of the block's shape.
                    final double monitorHeight = section == 1 ? 8.0 : 4.0;
                    // Rays run from z -16 to 16 at x -2 and x 18, outside the block's own width.
                    // Only the wing boxes, from -3.0 to 2.41 and 13.59 to 19.0, reach these
                    // points. The first face hit is the front face, so the hit direction must
                    // equal the facing.
                    for (final double outboardX : new double[] {-2.0, 18.0}) {
                        final var ray = shape.clip(
                            origin.add(rotated(facing, outboardX, monitorHeight, -16.0)),
                            origin.add(rotated(facing, outboardX, monitorHeight, 16.0)),
                            sectionPos
                        );
                        helper.assertTrue(
                            ray != null && ray.getDirection() == facing,
                            "A projecting NEMSYS wing cannot be selected facing " + facing
                        );
                    }

                    // From the front at z 0 to 7 at the centre x 8, nothing is hit, because the
                    // monitor box starts at z 7.65. The longer ray below does hit it there.
                    final var gapRay = shape.clip(
                        origin.add(rotated(facing, 8.0, monitorHeight, 0.0)),
                        origin.add(rotated(facing, 8.0, monitorHeight, 7.0)),
                        sectionPos
                    );
                    helper.assertTrue(gapRay == null, "NEMSYS fills the open space in front of its monitor");

                    final var monitorRay = shape.clip(
                        origin.add(rotated(facing, 8.0, monitorHeight, 0.0)),
                        origin.add(rotated(facing, 8.0, monitorHeight, 16.0)),
                        sectionPos
                    );
                    helper.assertTrue(
                        monitorRay != null && monitorRay.getDirection() == facing,
                        "The NEMSYS monitor cannot be selected facing " + facing
                    );
                }
            }

            // Breaking the middle section with drops enabled must clear all three sections and
            // drop one NEMSYS item.
            helper.getLevel().destroyBlock(helper.absolutePos(NostalgiaCabinetGameTests.BASE.above()), true);
            for (int section = 0; section < 3; section++) {
                helper.assertBlockPresent(Blocks.AIR, NostalgiaCabinetGameTests.BASE.above(section));
            }
            helper.assertItemEntityCountIs(JapaneseArcades.SOUND_VOLTEX_NEMSYS_ITEM.get(), NostalgiaCabinetGameTests.BASE, 4.0, 1);
            // The drops are discarded so that the next facing's count of exactly one starts from
            // zero.
            helper.getEntities(EntityType.ITEM, NostalgiaCabinetGameTests.BASE, 5.0).forEach(item -> item.discard());
        }

        helper.succeed();
    }

    // Maps pixel coordinates of a north-facing cabinet to block-relative coordinates for the given facing.
    private static Vec3 rotated(Direction facing, double x, double y, double z) {
        // Pixels are scaled to block units, and the same rotations as the block's box method are
        // used, so the rays line up with the shapes. For example, EAST turns (-2, y, -16) into
        // block coordinates (2.0, y/16, -0.125).
        final var unrotated = new Vec3(x, y, z).scale(1.0 / 16.0);
        return switch (facing) {
            case SOUTH -> new Vec3(1.0 - unrotated.x, unrotated.y, 1.0 - unrotated.z);
            case WEST -> new Vec3(unrotated.z, unrotated.y, 1.0 - unrotated.x);
            case EAST -> new Vec3(1.0 - unrotated.z, unrotated.y, unrotated.x);
            default -> unrotated;
        };
    }
}
