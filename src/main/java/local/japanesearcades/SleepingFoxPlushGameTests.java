/*
 * Game tests for the four-cell sleeping fox plush that run the real item placement path and native
 * player or level breaking inside the shared template. The helpers build stone floors under the
 * part cells and place with a two-item stack so consumption can be measured. complete checks every
 * connected section, gone expects all four cells to be air, and drops counts the dropped plush
 * items and then clears them. Each test loops over facings, part indices or mirrors, and drops
 * discards items so that later counts start at zero. Every cell position comes from
 * SleepingFoxPlushBlock.partPosition.
 */
package local.japanesearcades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class SleepingFoxPlushGameTests {
    /**
     * Relative anchor used by most tests; drops also measures its 8-block search radius from here.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Delegating to the block's own layout keeps the test and the block agreeing on where each of
     * the four parts sits.
     */
    private static BlockPos part(BlockPos anchor, Direction facing, int part) {
        return SleepingFoxPlushBlock.partPosition(anchor, facing, part);
    }

    /**
     * Puts stone under all four part cells (indices 0 to 3), giving full support for a placement
     * at this relative anchor.
     */
    private static void floors(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int part = 0; part < 4; part++) {
            helper.setBlock(part(anchor, facing, part).below(), Blocks.STONE);
        }
    }

    /**
     * Takes an absolute anchor and returns whether the item reported a consuming result. The hand
     * is refilled to two plushes on every call, so a count of 1 afterwards means one was consumed
     * and 2 means none. The yaw is set from facing's opposite, and complete later requires the
     * placed FACING to equal facing.
     */
    private static boolean placeAbsolute(
            GameTestHelper helper,
            ServerPlayer player,
            BlockPos anchor,
            Direction facing
    ) {
        GachaponTransactionGameTests.aimAt(player, anchor);
        player.setYRot(facing.getOpposite().toYRot());
        player.setItemInHand(
                InteractionHand.MAIN_HAND,
                new ItemStack(JapaneseArcades.SLEEPING_FOX_PLUSH_ITEM.get(), 2)
        );
        BlockPos support = anchor.below();
        // The click lands on the centre of the support's top face (its centre raised half a block)
        // on its UP side, as a player clicking the floor would.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(support).add(0.0, 0.5, 0.0),
                Direction.UP,
                support,
                false
        );
        return JapaneseArcades.SLEEPING_FOX_PLUSH_ITEM.get().place(new BlockPlaceContext(
                player,
                InteractionHand.MAIN_HAND,
                player.getMainHandItem(),
                hit
        )).consumesAction();
    }

    /**
     * Relative-anchor wrapper that lays floors and places, then expects exactly one plush consumed
     * in survival and none in creative before verifying all four sections.
     */
    private static void place(
            GameTestHelper helper,
            ServerPlayer player,
            BlockPos anchor,
            Direction facing
    ) {
        floors(helper, anchor, facing);
        helper.assertTrue(
                placeAbsolute(helper, player, helper.absolutePos(anchor), facing),
                "Fox placement failed: " + facing
        );
        helper.assertTrue(
                player.getMainHandItem().getCount() == (player.isCreative() ? 2 : 1),
                "Fox placement consumed the wrong quantity"
        );
        complete(helper, anchor, facing);
    }

    /**
     * Each part cell must hold the plush with its own PART index and the expected FACING, and its
     * anchor must resolve back to this anchor. It must survive in place and have no block entity.
     * The shape must be non-empty and must be the identical object on a second query. It must stay
     * within the cell's X and Z range of 0 to 1, up to a 1e-8 tolerance, and it must block
     * pistons; height is not bounded.
     */
    private static void complete(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int part = 0; part < 4; part++) {
            BlockPos relative = part(anchor, facing, part);
            BlockPos absolute = helper.absolutePos(relative);
            BlockState state = helper.getBlockState(relative);
            helper.assertTrue(
                    state.is(JapaneseArcades.SLEEPING_FOX_PLUSH.get())
                            && state.getValue(SleepingFoxPlushBlock.PART) == part
                            && state.getValue(SleepingFoxPlushBlock.FACING) == facing
                            && SleepingFoxPlushBlock.getAnchor(state, absolute)
                            .equals(helper.absolutePos(anchor)),
                    "Incorrect connected fox section"
            );
            helper.assertTrue(
                    state.canSurvive(helper.getLevel(), absolute)
                            && helper.getLevel().getBlockEntity(absolute) == null,
                    "Placed fox is unsupported or created a block entity"
            );
            VoxelShape shape = state.getShape(helper.getLevel(), absolute);
            helper.assertTrue(
                    !shape.isEmpty() && shape == state.getShape(helper.getLevel(), absolute)
                            && shape.bounds().minX >= -1.0E-8
                            && shape.bounds().minZ >= -1.0E-8
                            && shape.bounds().maxX <= 1.00000001
                            && shape.bounds().maxZ <= 1.00000001
                            && state.getPistonPushReaction() == PushReaction.BLOCK,
                    "Fox selection escaped its cell, allocated anew, or allowed piston movement"
            );
        }
    }

    private static void gone(GameTestHelper helper, BlockPos anchor, Direction facing) {
        for (int part = 0; part < 4; part++) {
            helper.assertBlockPresent(Blocks.AIR, part(anchor, facing, part));
        }
    }

    /**
     * Every item within 8 blocks of BASE must be the plush, and the stack sizes must sum to count.
     * With count 0 this passes only when no items exist, because an empty stream satisfies
     * allMatch and sums to 0. Discarding the items lets the next round start from zero.
     */
    private static void drops(GameTestHelper helper, int count) {
        List<ItemEntity> items = helper.getEntities(
                EntityType.ITEM,
                BASE,
                8.0
        );
        helper.assertTrue(
                items.stream().allMatch(entity -> entity.getItem().is(
                        JapaneseArcades.SLEEPING_FOX_PLUSH_ITEM.get()
                ))
                        && items.stream().mapToInt(entity -> entity.getItem().getCount()).sum()
                        == count,
                "Fox removal lost or duplicated its reward"
        );
        items.forEach(Entity::discard);
    }

    /**
     * Takes an absolute anchor. The attempt must report no consumption and leave the refilled
     * stack at two, and no cell may hold a plush section, so a partial placement is caught even
     * when the call reports failure.
     */
    private static void rejected(
            GameTestHelper helper,
            ServerPlayer player,
            BlockPos anchor,
            Direction facing
    ) {
        helper.assertTrue(
                !placeAbsolute(helper, player, anchor, facing)
                        && player.getMainHandItem().getCount() == 2,
                "Obstructed fox placed partially or consumed the reward"
        );
        for (int part = 0; part < 4; part++) {
            helper.assertTrue(
                    !helper.getLevel().getBlockState(part(anchor, facing, part))
                            .is(JapaneseArcades.SLEEPING_FOX_PLUSH.get()),
                    "Rejected placement left a fox section behind"
            );
        }
    }

    /**
     * Runs 16 rounds, one for each horizontal facing and each part to break. Each round
     * round-trips every section's state through BlockState.CODEC to NBT and back. It writes the
     * result with flags that leave out neighbour and shape updates and checks that the restored
     * states still form a complete fox. A survival break of the chosen part must clear all four
     * cells and drop exactly the one plush that was consumed.
     */
    @GameTest(template = "nostalgia_test")
    public static void foxPlacesSavesAndBreaksEachSectionInEveryFacing(GameTestHelper helper) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper,
                "FoxPlacement",
                GameType.SURVIVAL
        );
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int broken = 0; broken < 4; broken++) {
                place(helper, player, BASE, facing);
                for (int part = 0; part < 4; part++) {
                    BlockPos relative = part(BASE, facing, part);
                    Tag saved = BlockState.CODEC.encodeStart(
                            NbtOps.INSTANCE,
                            helper.getBlockState(relative)
                    ).getOrThrow();
                    BlockState restored = BlockState.CODEC.parse(
                            NbtOps.INSTANCE,
                            saved
                    ).getOrThrow();
                    helper.getLevel().setBlock(
                            helper.absolutePos(relative),
                            restored,
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
                    );
                }
                complete(helper, BASE, facing);

                helper.assertTrue(
                        player.gameMode.destroyBlock(helper.absolutePos(part(BASE, facing, broken))),
                        "Native survival break failed"
                );
                gone(helper, BASE, facing);
                drops(helper, 1);
            }
        }
        helper.succeed();
    }

    /**
     * For each facing and each part cell in turn, stone in the cell and then a stone slab in place
     * of its floor must each make placement fail. The floor is restored so the next check has full
     * support. Stone above the anchor cell must also reject placement. Stone above parts 1 and 2
     * is allowed, and a level destroy with drops must then clear the fox and give one plush.
     */
    @GameTest(template = "nostalgia_test")
    public static void foxRejectsBlockedCellsMissingSupportAndIntersectingCeilings(
            GameTestHelper helper
    ) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper,
                "FoxSpace",
                GameType.SURVIVAL
        );
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            floors(helper, BASE, facing);
            for (int part = 0; part < 4; part++) {
                BlockPos relative = part(BASE, facing, part);
                helper.setBlock(relative, Blocks.STONE);
                rejected(helper, player, helper.absolutePos(BASE), facing);
                // The obstructing stone must remain, so a failed placement never overwrote it.
                helper.assertBlockPresent(Blocks.STONE, relative);
                helper.setBlock(relative, Blocks.AIR);

                helper.setBlock(relative.below(), Blocks.STONE_SLAB);
                rejected(helper, player, helper.absolutePos(BASE), facing);
                helper.setBlock(relative.below(), Blocks.STONE);
            }
            helper.setBlock(BASE.above(), Blocks.STONE);
            rejected(helper, player, helper.absolutePos(BASE), facing);
            helper.setBlock(BASE.above(), Blocks.AIR);

            BlockPos collision = part(BASE, facing, 1).above();
            BlockPos head = part(BASE, facing, 2).above();
            helper.setBlock(collision, Blocks.STONE);
            helper.setBlock(head, Blocks.STONE);
            place(helper, player, BASE, facing);
            helper.getLevel().destroyBlock(helper.absolutePos(BASE), true);
            gone(helper, BASE, facing);
            drops(helper, 1);
            helper.setBlock(collision, Blocks.AIR);
            helper.setBlock(head, Blocks.AIR);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void foxRejectsEntitiesWorldBorderAndTopBuildLimitWithoutTakingThePrize(
            GameTestHelper helper
    ) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper,
                "FoxLimits",
                GameType.SURVIVAL
        );
        Direction facing = Direction.NORTH;
        floors(helper, BASE, facing);
        BlockPos anchor = helper.absolutePos(BASE);

        // A no-AI pig standing on each part cell in turn must block placement, and finally removes
        // it even when the assertion fails so it cannot obstruct later checks.
        for (int part = 0; part < 4; part++) {
            Pig pig = EntityType.PIG.create(helper.getLevel());
            BlockPos relative = part(anchor, facing, part);
            pig.setPos(relative.getX() + 0.5, relative.getY(), relative.getZ() + 0.5);
            pig.setNoAi(true);
            helper.assertTrue(helper.getLevel().addFreshEntity(pig), "Could not create placement obstruction");
            try {
                rejected(helper, player, anchor, facing);
            } finally {
                pig.discard();
            }
        }

        // A size of 1.0 centred on the anchor cell's centre leaves only that one-block column
        // inside the border; the original centre and size are restored in finally.
        WorldBorder border = helper.getLevel().getWorldBorder();
        double centerX = border.getCenterX();
        double centerZ = border.getCenterZ();
        double size = border.getSize();
        try {
            border.setCenter(anchor.getX() + 0.5, anchor.getZ() + 0.5);
            border.setSize(1.0);
            rejected(helper, player, anchor, facing);
        } finally {
            border.setCenter(centerX, centerZ);
            border.setSize(size);
        }

        // The anchor sits at getMaxBuildHeight() - 1, the topmost buildable Y. Support and target
        // states are saved in pairs, support at index part*2 and target at part*2+1, then set to
        // stone and air (flag 3 equals UPDATE_ALL). This leaves the cells supported and empty.
        BlockPos topAnchor = new BlockPos(
                anchor.getX(),
                helper.getLevel().getMaxBuildHeight() - 1,
                anchor.getZ()
        );
        List<BlockState> previousTargetAndSupport = new ArrayList<>();
        for (int part = 0; part < 4; part++) {
            BlockPos relative = part(topAnchor, facing, part);
            previousTargetAndSupport.add(helper.getLevel().getBlockState(relative.below()));
            previousTargetAndSupport.add(helper.getLevel().getBlockState(relative));
            helper.getLevel().setBlock(
                    relative.below(),
                    Blocks.STONE.defaultBlockState(),
                    3
            );
            helper.getLevel().setBlock(relative, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        try {
            rejected(helper, player, topAnchor, facing);
        } finally {
            // Restores each target before its support, reading the pairs back by the same index
            // scheme.
            for (int part = 0; part < 4; part++) {
                BlockPos relative = part(topAnchor, facing, part);
                helper.getLevel().setBlock(
                        relative,
                        previousTargetAndSupport.get(part * 2 + 1),
                        3
                );
                helper.getLevel().setBlock(
                        relative.below(),
                        previousTargetAndSupport.get(part * 2),
                        3
                );
            }
        }
        drops(helper, 0);
        helper.succeed();
    }

    /**
     * A creative player works with a second fox two cells clockwise of BASE, for each facing and
     * each removed part. A creative break of one BASE part must clear that whole fox, leave the
     * neighbour complete and drop nothing. Removing the floor under one BASE part must collapse
     * only that fox and drop one plush even in creative, and the neighbour's creative removal
     * drops nothing.
     */
    @GameTest(template = "nostalgia_test")
    public static void foxCreativeBreakAndSupportLossKeepAdjacentPlushesIntact(
            GameTestHelper helper
    ) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper,
                "FoxRemoval",
                GameType.CREATIVE
        );
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = BASE.relative(facing.getClockWise(), 2);
            for (int removed = 0; removed < 4; removed++) {
                place(helper, player, BASE, facing);
                place(helper, player, adjacent, facing);

                helper.assertTrue(
                        player.gameMode.destroyBlock(helper.absolutePos(part(BASE, facing, removed))),
                        "Native creative break failed"
                );
                gone(helper, BASE, facing);
                complete(helper, adjacent, facing);
                drops(helper, 0);
                player.gameMode.destroyBlock(helper.absolutePos(adjacent));
                gone(helper, adjacent, facing);

                place(helper, player, BASE, facing);
                place(helper, player, adjacent, facing);
                helper.setBlock(part(BASE, facing, removed).below(), Blocks.AIR);
                gone(helper, BASE, facing);
                complete(helper, adjacent, facing);
                drops(helper, 1);
                player.gameMode.destroyBlock(helper.absolutePos(adjacent));
                gone(helper, adjacent, facing);
                drops(helper, 0);
            }
        }
        helper.succeed();
    }

    /**
     * For each facing and both mirrors, the test records a placed fox's four states, removes it
     * with a creative break, and rebuilds it as a saved structure would be. Each part's offset
     * from the anchor is reflected, with LEFT_RIGHT negating Z and FRONT_BACK negating X, and the
     * mirrored state is written without neighbour updates.
     */
    @GameTest(template = "nostalgia_test")
    public static void foxMirroredSavedStructuresRemainConnectedAndDropOnce(
            GameTestHelper helper
    ) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(
                helper,
                "FoxMirror",
                GameType.CREATIVE
        );
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (Mirror mirror : new Mirror[] { Mirror.LEFT_RIGHT, Mirror.FRONT_BACK }) {
                place(helper, player, BASE, facing);
                List<BlockState> original = new ArrayList<>();
                for (int part = 0; part < 4; part++) {
                    original.add(helper.getBlockState(part(BASE, facing, part)));
                }
                player.gameMode.destroyBlock(helper.absolutePos(BASE));

                // The new anchor is the cell whose mirrored state has PART 0; the facing is taken
                // from the last mirrored state written.
                BlockPos mirroredAnchor = null;
                Direction mirroredFacing = facing;
                for (int part = 0; part < 4; part++) {
                    BlockPos relative = part(BlockPos.ZERO, facing, part);
                    BlockPos targetRelative = BASE.offset(
                            mirror == Mirror.FRONT_BACK ? -relative.getX() : relative.getX(),
                            0,
                            mirror == Mirror.LEFT_RIGHT ? -relative.getZ() : relative.getZ()
                    );
                    BlockState mirrored = original.get(part).mirror(mirror);
                    helper.setBlock(targetRelative.below(), Blocks.STONE);
                    helper.getLevel().setBlock(
                            helper.absolutePos(targetRelative),
                            mirrored,
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
                    );
                    if (mirrored.getValue(SleepingFoxPlushBlock.PART) == 0) {
                        mirroredAnchor = targetRelative;
                    }
                    mirroredFacing = mirrored.getValue(SleepingFoxPlushBlock.FACING);
                }
                helper.assertTrue(mirroredAnchor != null, "Mirrored fox has no anchor");
                // Runs the neighbour-shape updates that the raw writes skipped, only after all
                // four sections exist.
                for (int part = 0; part < 4; part++) {
                    BlockPos absolute = helper.absolutePos(part(mirroredAnchor, mirroredFacing, part));
                    helper.getLevel().getBlockState(absolute).updateNeighbourShapes(
                            helper.getLevel(),
                            absolute,
                            3
                    );
                }
                // complete proves the reflected layout matches partPosition for the mirrored
                // anchor and facing. Breaking part 3 with drops must then yield exactly one plush,
                // since the earlier creative break dropped nothing.
                complete(helper, mirroredAnchor, mirroredFacing);
                helper.getLevel().destroyBlock(
                        helper.absolutePos(part(mirroredAnchor, mirroredFacing, 3)),
                        true
                );
                gone(helper, mirroredAnchor, mirroredFacing);
                drops(helper, 1);
            }
        }
        helper.succeed();
    }
}
