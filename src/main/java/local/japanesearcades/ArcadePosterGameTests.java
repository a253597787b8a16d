/*
 * Game tests that drive arcade poster items through their useOn method and then check the
 * resulting ArcadePosterEntity. They cover placement on each horizontal face, artwork identity,
 * fixed dimensions, save and reload, overlap with other prints and with the legacy WACCA poster,
 * creative use, and drops when support is lost. Shared helpers create a player, raise or clear a
 * two-block stone wall, click a wall face and collect posters near WALL. The tests clear posters,
 * dropped items and walls between loop passes, because later assertions count every matching
 * entity within five blocks.
 */
package local.japanesearcades;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.PaintingVariantTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class ArcadePosterGameTests {
    /**
     * Relative block behind every single-wall test; all poster and item searches use a five-block
     * radius around it, so walls used elsewhere must stay near it.
     */
    private static final BlockPos WALL = new BlockPos(3, 3, 3);

    /**
     * Moves the new player to the centre of relative block (6,1,6), below and beside the wall
     * cells these tests build.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, GameType mode) {
        var player = GachaponTransactionGameTests.createPlayer(helper, name, mode);
        player.setPos(Vec3.atCenterOf(helper.absolutePos(new BlockPos(6, 1, 6))));
        return player;
    }

    /**
     * Sets the wall block and the one above it, the two cells a poster needs behind it; with
     * present false both become air.
     */
    private static void wall(GameTestHelper helper, BlockPos wall, boolean present) {
        for (int y = 0; y < 2; y++) helper.setBlock(wall.above(y), present ? Blocks.STONE : Blocks.AIR);
    }

    /**
     * Simulates a click on the given face of the wall block. The hit point is the block centre
     * moved half a block toward facing, which is the middle of that face. The held item's useOn is
     * called directly, so the returned value is the item's own InteractionResult.
     */
    private static InteractionResult place(GameTestHelper helper, ServerPlayer player, Direction facing, BlockPos wall) {
        BlockPos absolute = helper.absolutePos(wall);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute).relative(facing, 0.5), facing, absolute, false);
        return player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static List<ArcadePosterEntity> posters(GameTestHelper helper) {
        // Matches only the ARCADE_POSTER_ENTITY type, so a legacy WACCA poster, which is looked up
        // by its own type, is not in this list.
        return helper.getEntities(JapaneseArcades.ARCADE_POSTER_ENTITY.get(), WALL, 5.0);
    }

    /**
     * Fails unless exactly one arcade poster is near WALL, which also catches duplicates left over
     * from earlier steps.
     */
    private static ArcadePosterEntity onlyPoster(GameTestHelper helper) {
        List<ArcadePosterEntity> posters = posters(helper);
        helper.assertTrue(posters.size() == 1, "Expected one arcade poster, found " + posters.size());
        return posters.getFirst();
    }

    @GameTest(template = "nostalgia_test")
    public static void everyArtworkKeepsItsDimensionsPickAndDropAfterReloadOnAllFacings(GameTestHelper helper) {
        var player = player(helper, "PosterCollection", GameType.SURVIVAL);
        // Each print is tried on all four horizontal faces; the wall is rebuilt at the start of
        // every pass and cleared at its end.
        for (var print : JapaneseArcades.ARCADE_POSTERS) for (var facing : Direction.Plane.HORIZONTAL) {
            wall(helper, WALL, true);
            // Two items, so a successful survival placement must leave exactly one in the hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(print.item().get(), 2));
            helper.assertTrue(place(helper, player, facing, WALL).consumesAction(), "Placement failed: " + print.path() + " " + facing);
            var poster = onlyPoster(helper);
            var bounds = poster.getBoundingBox();
            // Width runs along the wall: a face on the X axis puts the wall along Z, so the Z size
            // is measured; otherwise the X size is used.
            double width = facing.getAxis() == Direction.Axis.X ? bounds.getZsize() : bounds.getXsize();
            helper.assertTrue(player.getMainHandItem().getCount() == 1 && poster.getPickResult().is(print.item().get()),
                "Placement consumed the wrong count or pick block changed artwork: " + print.path());
            // The artwork must be this print's own variant and must not be in the PLACEABLE tag,
            // which vanilla paintings choose random variants from.
            helper.assertTrue(poster.getVariant().is(ArcadePosterEntity.variantKey(print.path()))
                    && !poster.getVariant().is(PaintingVariantTags.PLACEABLE),
                "Wrong or randomly placeable artwork: " + print.path());
            // Expects a width of exactly one block, this fixed height within 1e-7, and a bottom
            // edge level with the lower wall cell.
            helper.assertTrue(Math.abs(width - 1.0) < 1e-07 && Math.abs(bounds.getYsize() - 1.3749580396106076) < 1e-07
                    && Math.abs(bounds.minY - helper.absolutePos(WALL).getY()) < 1e-07,
                "Print changed the original WACCA dimensions: " + print.path());

            // Round-trips the poster through NBT: save it, discard the live entity, then rebuild
            // it from the tag with loadEntityRecursive.
            var saved = new CompoundTag();
            helper.assertTrue(poster.save(saved), "Poster refused world saving");
            poster.discard();
            var loaded = EntityType.loadEntityRecursive(saved, helper.getLevel(), entity -> entity);
            // The loaded entity must be an arcade poster and must not be the WACCA poster class.
            helper.assertTrue(loaded instanceof ArcadePosterEntity && !(loaded instanceof WaccaPosterEntity),
                "Saved poster loaded as the wrong registered entity");
            var restored = (ArcadePosterEntity) loaded;
            helper.assertTrue(restored.getDirection() == facing && restored.getBoundingBox().equals(bounds)
                    && restored.getVariant().is(ArcadePosterEntity.variantKey(print.path()))
                    && restored.getPickResult().is(print.item().get()) && restored.survives(),
                "Reload changed artwork, item, support, facing or dimensions: " + print.path());

            // The restored copy is added back to the level, so the attack below goes through the
            // normal break path.
            helper.assertTrue(helper.getLevel().addFreshEntity(restored), "Saved poster refused reinsertion");
            // One point of player damage breaks the poster. A survival break must leave exactly
            // one item of this print and no other item entity.
            restored.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
            helper.assertTrue(posters(helper).isEmpty(), "Survival attack did not remove the poster");
            helper.assertItemEntityCountIs(print.item().get(), WALL, 5.0, 1);
            helper.assertTrue(helper.getEntities(EntityType.ITEM, WALL, 5.0).size() == 1, "Breaking a poster duplicated or changed its prize");
            // Drops and the wall are removed so the next pass starts counting from zero.
            helper.getEntities(EntityType.ITEM, WALL, 5.0).forEach(Entity::discard);
            wall(helper, WALL, false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void everyArtworkRejectsUnsupportedObstructedOverlappingAndCanceledPlacement(GameTestHelper helper) {
        var player = player(helper, "PosterFailures", GameType.SURVIVAL);
        var facing = Direction.NORTH;
        for (var print : JapaneseArcades.ARCADE_POSTERS) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(print.item().get(), 2));
            wall(helper, WALL, true);
            // The top and bottom faces are refused, because the item accepts only horizontal
            // faces.
            helper.assertTrue(place(helper, player, Direction.UP, WALL) == InteractionResult.FAIL
                    && place(helper, player, Direction.DOWN, WALL) == InteractionResult.FAIL,
                "Poster accepted a floor or ceiling");
            // Clearing only the upper cell must also be refused, since the poster needs both cells
            // behind it.
            helper.setBlock(WALL.above(), Blocks.AIR);
            helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL, "Poster accepted one missing wall cell");

            wall(helper, WALL, true);
            // Stone in the poster's own space, directly in front of the clicked face, blocks
            // placement.
            helper.setBlock(WALL.relative(facing), Blocks.STONE);
            helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL, "Poster entered a solid block");
            helper.setBlock(WALL.relative(facing), Blocks.AIR);

            // Cancels the join event only for an arcade poster anchored at the block in front of
            // WALL. addFreshEntity then returns false and the item reports FAIL.
            Consumer<EntityJoinLevelEvent> veto = event -> {
                if (event.getEntity() instanceof ArcadePosterEntity poster
                        && poster.getPos().equals(helper.absolutePos(WALL.relative(facing)))) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(veto);
            try {
                helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL, "Canceled spawn reported success");
            } finally {
                // Unregistered in finally so the veto cannot block later placements, even when the
                // assertion throws.
                NeoForge.EVENT_BUS.unregister(veto);
            }
            // None of the refused attempts may consume an item or leave a poster behind.
            helper.assertTrue(player.getMainHandItem().getCount() == 2 && posters(helper).isEmpty(),
                "Failed placement consumed a prize or created a poster");

            helper.assertTrue(place(helper, player, facing, WALL).consumesAction(), "Valid placement failed after rejected attempts");
            // A second identical poster on the same spot must fail without consuming, leaving a
            // count of 1 and one poster.
            helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL
                    && player.getMainHandItem().getCount() == 1 && posters(helper).size() == 1,
                "Overlapping identical artwork consumed or duplicated a prize");
            // Removed before the next print so that onlyPoster and the overlap checks start from
            // an empty area.
            onlyPoster(helper).discard();
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void differentPrintsAndLegacyWaccaShareWallSpacingAndOverlapRules(GameTestHelper helper) {
        var player = player(helper, "PosterNeighbors", GameType.SURVIVAL);
        var first = JapaneseArcades.ARCADE_POSTERS.getFirst();
        var second = JapaneseArcades.ARCADE_POSTERS.get(1);
        var facing = Direction.NORTH;
        // For a north-facing poster, clockwise is east and counterclockwise is west, so neighbor
        // and original are the wall columns directly east and west of WALL.
        var neighbor = WALL.relative(facing.getClockWise());
        var original = WALL.relative(facing.getCounterClockWise());
        wall(helper, WALL, true);
        wall(helper, neighbor, true);
        wall(helper, original, true);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(first.item().get()));
        helper.assertTrue(place(helper, player, facing, WALL).consumesAction(), "First poster failed");
        var center = onlyPoster(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(second.item().get(), 2));
        // The second print must be refused on the occupied spot and keep both items, then fit one
        // block over.
        helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL && player.getMainHandItem().getCount() == 2,
            "Different print overlapped an occupied poster");
        helper.assertTrue(place(helper, player, facing, neighbor).consumesAction(),
            "Different print could not fit immediately beside its neighbor");

        // The legacy WACCA item follows the same rules: it is refused on top of the centre print
        // and accepted at the west column.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.WACCA_POSTER.get(), 2));
        helper.assertTrue(place(helper, player, facing, WALL) == InteractionResult.FAIL && player.getMainHandItem().getCount() == 2,
            "Legacy WACCA overlapped a new print");
        helper.assertTrue(place(helper, player, facing, original).consumesAction(),
            "Legacy WACCA could not fit beside a new print");
        // Found by its own entity type, because posters(helper) lists only arcade posters.
        var legacy = helper.getEntities(JapaneseArcades.WACCA_POSTER_ENTITY.get(), WALL, 5.0).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(first.item().get(), 2));
        helper.assertTrue(place(helper, player, facing, original) == InteractionResult.FAIL && player.getMainHandItem().getCount() == 2,
            "New print overlapped legacy WACCA");
        // The centre poster's hitbox must not intersect any neighbour's, including the legacy
        // poster's.
        helper.assertTrue(posters(helper).stream().filter(poster -> poster != center)
                .noneMatch(poster -> poster.getBoundingBox().intersects(center.getBoundingBox()))
                && !legacy.getBoundingBox().intersects(center.getBoundingBox()),
            "Adjacent print hitboxes overlap");

        // Breaking the centre poster must drop only its own print and leave the east print and the
        // legacy poster in place.
        center.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
        helper.assertItemEntityCountIs(first.item().get(), WALL, 5.0, 1);
        helper.assertTrue(posters(helper).size() == 1 && !legacy.isRemoved()
                && posters(helper).getFirst().getPickResult().is(second.item().get()),
            "Breaking one artwork changed its neighbor");
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void everyCreativePosterIgnoresForgedArtworkAndDoesNotDuplicate(GameTestHelper helper) {
        var player = player(helper, "PosterCreative", GameType.CREATIVE);
        wall(helper, WALL, true);
        for (var print : JapaneseArcades.ARCADE_POSTERS) {
            // Each stack carries forged ENTITY_DATA that names the vanilla painting, the WACCA
            // variant and invulnerability; the placed poster must ignore all of it.
            var stack = new ItemStack(print.item().get(), 2);
            var forged = new CompoundTag();
            forged.putString("id", "minecraft:painting");
            forged.putString("variant", "japanesearcades:wacca_poster");
            forged.putBoolean("Invulnerable", true);
            stack.set(DataComponents.ENTITY_DATA, CustomData.of(forged));
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            helper.assertTrue(place(helper, player, Direction.NORTH, WALL).consumesAction(), "Creative poster placement failed");
            var poster = onlyPoster(helper);
            // In creative mode the stack keeps both items, and the poster shows this print's
            // artwork and is not invulnerable.
            helper.assertTrue(stack.getCount() == 2 && !poster.isInvulnerable()
                    && poster.getVariant().is(ArcadePosterEntity.variantKey(print.path()))
                    && poster.getPickResult().is(print.item().get()),
                "Item data replaced artwork or creative use consumed a poster");
            // A creative break must remove the poster without dropping any item.
            poster.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0F);
            helper.assertTrue(posters(helper).isEmpty() && helper.getEntities(EntityType.ITEM, WALL, 5.0).isEmpty(),
                "Creative poster removal duplicated a prize");
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test", timeoutTicks = 260)
    public static void everyUnsupportedArtworkDropsItsOwnCollectible(GameTestHelper helper) {
        var player = player(helper, "PosterSupport", GameType.SURVIVAL);
        // Starts the gallery at print 0; each batch schedules the next one, and the last batch
        // ends the test.
        unsupportedBatch(helper, player, 0);
    }

    /**
     * Places up to twelve prints starting at index first, each on its own two-cell wall, then
     * clears each wall's upper cell so its poster loses support. After 110 ticks it checks that
     * every poster broke, that each print dropped one item of its own and that no vanilla painting
     * item appeared. It then clears the drops and recurses on the next batch.
     */
    private static void unsupportedBatch(GameTestHelper helper, ServerPlayer player, int first) {
        var prints = JapaneseArcades.ARCADE_POSTERS;
        int end = Math.min(first + 12, prints.size());
        for (int index = first; index < end; index++) {
            var print = prints.get(index);
            int slot = index - first;
            // Slots fill a 6 by 2 grid. For example, slot 7 gives x = 7 % 6 = 1 and z = 2 + (7 /
            // 6) * 3 = 5, which keeps every wall within the five-block searches around WALL.
            var wall = new BlockPos(slot % 6, 3, 2 + (slot / 6) * 3);
            wall(helper, wall, true);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(print.item().get()));
            helper.assertTrue(place(helper, player, Direction.NORTH, wall).consumesAction(), "Supported gallery placement failed");
            // With the upper cell gone the poster has no support; whether it broke is checked only
            // after the delay.
            helper.setBlock(wall.above(), Blocks.AIR);
        }
        helper.runAfterDelay(110, () -> {
            helper.assertTrue(posters(helper).isEmpty(), "Unsupported gallery poster survived");
            for (var batched : prints.subList(first, end)) helper.assertItemEntityCountIs(batched.item().get(), WALL, 5.0, 1);
            helper.assertItemEntityCountIs(Items.PAINTING, WALL, 5.0, 0);
            helper.getEntities(EntityType.ITEM, WALL, 5.0).forEach(Entity::discard);
            // Later batches reuse the same slots, since wall restores both cells before each
            // placement.
            if (end < prints.size()) unsupportedBatch(helper, player, end);
            else helper.succeed();
        });
    }
}
