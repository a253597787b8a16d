/*
 * Game tests for the mob figure collectibles, run over every set in JapaneseArcades.MOB_FIGURES.
 * They cover placement, facing, collision bounds, saving and restoring the block state, rotation,
 * mirroring and break drops, then opening and repacking placed boxes and sneak-opening held boxes.
 * The last two tests check that opening rolls back when an overflow drop is canceled or swapped
 * through the NeoForge event bus. The shared helpers place items on a stone floor, call the
 * block's use methods directly at BASE, fill the inventory with cobblestone, and count or remove
 * item entities within 6 blocks of BASE. Each iteration resets the player inventory and clears
 * drops, so every case starts from a known state.
 */
package local.japanesearcades;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the japanesearcades namespace, and with prefixing disabled the
 * template name "nostalgia_test" is used as written rather than joined to the class name.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MobFigureGameTests {
    /**
     * Relative position of the block under test. It sits at y 1 so that place can put its stone
     * floor at y 0, and every drop check searches a radius of 6 around it.
     */
    private static final BlockPos BASE = new BlockPos(3, 1, 3);

    /**
     * Places item at pos the way a player would: it clicks the top face of a fresh stone block
     * below pos while facing away from face, so the placed FACING is expected to equal face. The
     * stack of 2 lets the final check tell survival (one used, 1 left) from creative (none used, 2
     * left).
     */
    private static void place(GameTestHelper h, ServerPlayer p, Item item, BlockPos pos, Direction face) {
        h.setBlock(pos.below(), Blocks.STONE);
        GachaponTransactionGameTests.aimAt(p, h.absolutePos(pos));
        p.setYRot(face.getOpposite().toYRot());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        var floor = h.absolutePos(pos.below());
        // Vec3.atCenterOf(floor) plus 0.5 in y is the centre of the floor block's top surface,
        // which matches the UP face passed as the clicked side.
        var hit = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        h.assertTrue(((BlockItem) item)
                .place(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, p.getMainHandItem(), hit))
                .consumesAction()
                , "Mob collectible placement failed: " + item + " " + face);
        h.assertTrue(p.getMainHandItem().getCount() == (p.isCreative() ? 2 : 1),
                "Mob collectible placement consumed the wrong quantity");
    }

    /**
     * Calls useItemOn on the block at BASE with whatever the given hand holds, skipping normal
     * interaction dispatch; the block there must be a MobFigureBlock or the cast fails. The result
     * is ignored, and callers check the world and inventory afterwards.
     */
    private static void use(GameTestHelper h, ServerPlayer p, InteractionHand hand) {
        var pos = h.absolutePos(BASE);
        var state = h.getLevel().getBlockState(pos);
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        ((MobFigureBlock) state.getBlock()).useItemOn(p.getItemInHand(hand), state, h.getLevel(), pos, p, hand, hit);
    }

    /**
     * Calls useWithoutItem no matter what the hands hold, so any check that the main hand is empty
     * has to happen inside the block itself.
     */
    private static void useEmptyMainHand(GameTestHelper h, ServerPlayer p) {
        var pos = h.absolutePos(BASE);
        var state = h.getLevel().getBlockState(pos);
        ((MobFigureBlock) state.getBlock()).useWithoutItem(state, h.getLevel(), pos, p,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    /**
     * Clears the inventory, then fills the Inventory.INVENTORY_SIZE main slots with 64 cobblestone
     * each. Armor and the offhand stay empty, so a delivered figure has no free main slot.
     */
    private static void full(ServerPlayer p) {
        p.getInventory().clearContent();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
    }

    private static int inventory(ServerPlayer player, Item item) {
        return ArcadeOrderCatalog.count(player, item);
    }

    /**
     * Removes loose item entities near BASE so that the next iteration's drop counts start from
     * zero.
     */
    private static void clearDrops(GameTestHelper h) {
        h.getEntities(EntityType.ITEM, BASE, 6).forEach(Entity::discard);
    }

    private static void noDrops(GameTestHelper h) {
        h.assertTrue(h.getEntities(EntityType.ITEM, BASE, 6).isEmpty(),
                "Packaging left an unexpected or partial ground delivery");
    }

    @GameTest(template = "nostalgia_test")
    public static void mobCollectiblesPlaceRotateAndDropTheirCurrentFormInEveryFacing(GameTestHelper helper) {
        var player = GachaponTransactionGameTests.createPlayer(helper, "MobPlacement", GameType.SURVIVAL);
        // Every set is tried in its three forms (loose figure, empty box, boxed figure) and four
        // horizontal facings, which gives twelve placements per set.
        for (var set : JapaneseArcades.MOB_FIGURES) {
            for (Item item : List.of(set.figureItem().get(), set.emptyBoxItem().get(), set.boxedFigureItem().get())) {
                boolean loose = item == set.figureItem().get();
                for (Direction face : Direction.Plane.HORIZONTAL) {
                    place(helper, player, item, BASE, face);
                    helper.assertBlockPresent(((BlockItem) item).getBlock(), BASE);
                    helper.assertBlockProperty(BASE, MobFigureBlock.FACING, face);
                    var pos = helper.absolutePos(BASE);
                    var state = helper.getLevel().getBlockState(pos);
                    var shape = state.getCollisionShape(helper.getLevel(), pos).bounds();
                    // Expected bounds: the loose figure is inset 4/16 on both axes and is 11.5/16
                    // tall. A box facing NORTH is inset 3/16 on X (0.1875 to 0.8125) and 4/16 on
                    // Z, a box facing EAST the other way round, and both are 14/16 tall. The box
                    // is wider across its facing than along it.
                    double inset = (loose || face.getAxis() == Direction.Axis.X ? 4 : 3) / 16.0;
                    double back = (loose || face.getAxis() == Direction.Axis.Z ? 4 : 3) / 16.0;
                    helper.assertTrue(shape.minX == inset && shape.maxX == 1 - inset
                                    && shape.minZ == back && shape.maxZ == 1 - back
                                    && shape.minY == 0 && shape.maxY == (loose ? 11.5 : 14) / 16.0,
                            "Collectible collision did not match its placed form or facing: " + item + " " + face);
                    // The state is written to NBT and the block cleared to air first, so the
                    // restore below is a real write of the decoded state and not a no-op.
                    var saved = NbtUtils.writeBlockState(state);
                    helper.setBlock(BASE, Blocks.AIR);
                    var restored = NbtUtils.readBlockState(helper.getLevel().holderLookup(Registries.BLOCK), saved);
                    // Neighbours are updated and clients told, matching a
                    // normal placement.
                    helper.getLevel().setBlock(pos, restored, Block.UPDATE_ALL);
                    // The round trip must give back an equal state, and picking the block must
                    // give the item that placed it.
                    helper.assertTrue(restored.equals(state)
                                    && restored.getBlock().getCloneItemStack(helper.getLevel(), pos, restored).is(item),
                            "Saved collectible lost its mob, form, facing or pick-block item: " + item + " " + face);
                    // Rotate and mirror are applied to the original state each time, not one after
                    // the other, so each assertion compares against face alone.
                    helper.getLevel().setBlock(pos, state.rotate(Rotation.CLOCKWISE_90), Block.UPDATE_ALL);
                    helper.assertBlockProperty(BASE, MobFigureBlock.FACING, face.getClockWise());
                    helper.getLevel().setBlock(pos, state.mirror(Mirror.LEFT_RIGHT), Block.UPDATE_ALL);
                    // LEFT_RIGHT mirroring reverses NORTH and SOUTH but leaves EAST and WEST
                    // unchanged.
                    helper.assertBlockProperty(BASE, MobFigureBlock.FACING,
                            face.getAxis() == Direction.Axis.Z ? face.getOpposite() : face);
                    helper.getLevel().destroyBlock(pos, true, player);
                    helper.assertBlockPresent(Blocks.AIR, BASE);
                    // Exactly one item entity in total, and it must be the placed form. For
                    // example, a broken boxed figure must not also drop its figure and empty box.
                    helper.assertItemEntityCountIs(item, BASE, 6, 1);
                    helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6).size() == 1,
                            "Breaking a collectible dropped packaging contents in addition to its current form");
                    clearDrops(helper);
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void placedMobBoxesOpenRepackAndRejectMismatchesWithoutChangingNeighbors(GameTestHelper helper) {
        for (var mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            var player = GachaponTransactionGameTests.createPlayer(helper, "MobBoxes" + mode.getName(), mode);
            for (int s = 0; s < JapaneseArcades.MOB_FIGURES.size(); s++) {
                var set = JapaneseArcades.MOB_FIGURES.get(s);
                // The next set, wrapping to the first after the last, is placed east of BASE. A
                // different mob there shows whether a use or a break at BASE touches the
                // neighbouring block.
                var neighbor = JapaneseArcades.MOB_FIGURES.get((s + 1) % JapaneseArcades.MOB_FIGURES.size());
                for (Direction face : Direction.Plane.HORIZONTAL) {
                    place(helper, player, neighbor.boxedFigureItem().get(), BASE.east(), face);
                    place(helper, player, set.boxedFigureItem().get(), BASE, face);
                    // Clearing leaves the main hand empty for useWithoutItem and makes the
                    // inventory counts below measure only what the box hands out.
                    player.getInventory().clearContent();
                    useEmptyMainHand(helper, player);
                    helper.assertBlockPresent(set.emptyBox().get(), BASE);
                    helper.assertBlockProperty(BASE, MobFigureBlock.FACING, face);
                    helper.assertBlockPresent(neighbor.boxedFigure().get(), BASE.east());
                    helper.assertTrue(inventory(player, set.figureItem().get()) == 1
                            && inventory(player, set.emptyBoxItem().get()) == 0,
                            "Opening a placed box did not deliver exactly its figure while leaving packaging placed");
                    player.getInventory().clearContent();
                    // A stack of 2 of another mob's figure must come back untouched; the block
                    // must stay an empty box.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(neighbor.figureItem().get(), 2));
                    use(helper, player, InteractionHand.MAIN_HAND);
                    helper.assertBlockPresent(set.emptyBox().get(), BASE);
                    helper.assertTrue(player.getMainHandItem().getCount() == 2,
                            "A different mob's figure was consumed by the box");
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    useEmptyMainHand(helper, player);
                    helper.assertBlockPresent(set.emptyBox().get(), BASE);
                    helper.assertTrue(inventory(player, set.figureItem().get()) == 0,
                            "An empty box generated a second figure");
                    // Repacking from the offhand must turn 2 into 1 even in creative, and the box
                    // must keep its facing.
                    player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(set.figureItem().get(), 2));
                    use(helper, player, InteractionHand.OFF_HAND);
                    helper.assertBlockPresent(set.boxedFigure().get(), BASE);
                    helper.assertBlockProperty(BASE, MobFigureBlock.FACING, face);
                    helper.assertTrue(player.getOffhandItem().getCount() == 1,
                            "Repacking must consume one figure, including creative and offhand use");
                    // With a stick in the main hand, neither useItemOn nor useWithoutItem may open
                    // the filled box. The one figure counted below is the one still left in the
                    // offhand.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
                    use(helper, player, InteractionHand.MAIN_HAND);
                    useEmptyMainHand(helper, player);
                    helper.assertBlockPresent(set.boxedFigure().get(), BASE);
                    helper.assertTrue(inventory(player, set.figureItem().get()) == 1,
                            "A nonempty main hand opened a filled box");
                    helper.assertBlockPresent(neighbor.boxedFigure().get(), BASE.east());
                    helper.assertBlockProperty(BASE.east(), MobFigureBlock.FACING, face);
                    // Every earlier delivery had inventory space, so nothing may have been dropped
                    // on the ground.
                    noDrops(helper);
                    var pos = helper.absolutePos(BASE);
                    var state = helper.getLevel().getBlockState(pos);
                    // playerWillDestroy is called before destroyBlock, as in a normal player
                    // break. Drops are asked for only in survival, which must yield exactly one
                    // boxed figure item.
                    state.getBlock().playerWillDestroy(helper.getLevel(), pos, state, player);
                    helper.getLevel().destroyBlock(pos, !player.isCreative(), player);
                    helper.assertBlockPresent(neighbor.boxedFigure().get(), BASE.east());
                    if (player.isCreative()) {
                        noDrops(helper);
                    } else {
                        helper.assertItemEntityCountIs(set.boxedFigureItem().get(), BASE, 6, 1);
                    }
                    clearDrops(helper);
                    // The neighbour is removed without drops so that the next facing starts from
                    // an empty area.
                    helper.getLevel().destroyBlock(helper.absolutePos(BASE.east()), false, player);
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void heldMobBoxesRequireSneakingAndReturnBothPartsInEitherHandAndGameMode(GameTestHelper helper) {
        for (var mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            var player = GachaponTransactionGameTests.createPlayer(helper, "MobHeld" + mode.getName(), mode);
            for (var set : JapaneseArcades.MOB_FIGURES) {
                for (var hand : InteractionHand.values()) {
                    player.getInventory().clearContent();
                    // A stack of 2 shows whether a use consumes anything: a plain use must leave
                    // 2, and a sneak use must leave 1.
                    player.setItemInHand(hand, new ItemStack(set.boxedFigureItem().get(), 2));
                    player.setShiftKeyDown(false);
                    set.boxedFigureItem().get().use(helper.getLevel(), player, hand);
                    helper.assertTrue(player.getItemInHand(hand).getCount() == 2
                                    && inventory(player, set.figureItem().get()) == 0
                                    && inventory(player, set.emptyBoxItem().get()) == 0,
                            "A boxed item opened without sneaking");
                    player.setShiftKeyDown(true);
                    set.boxedFigureItem().get().use(helper.getLevel(), player, hand);
                    // Inventory counts take in both hands, so after a sneak use there must be one
                    // boxed figure left in the hand plus one figure and one empty box, in either
                    // game mode.
                    helper.assertTrue(inventory(player, set.boxedFigureItem().get()) == 1
                                    && inventory(player, set.figureItem().get()) == 1
                                    && inventory(player, set.emptyBoxItem().get()) == 1,
                            "Sneak-use failed to exchange exactly one filled box for both parts: "
                                    + set.mob() + " " + mode + " " + hand);
                    noDrops(helper);
                }
            }
            // Sneaking stays on for the later sets and hands and is only turned off before the
            // next game mode.
            player.setShiftKeyDown(false);
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void placedMobBoxOverflowRollsBackCanceledOrSubstitutedFigureDrops(GameTestHelper helper) {
        var set = JapaneseArcades.MOB_FIGURES.getFirst();
        var player = GachaponTransactionGameTests.createPlayer(helper, "MobPlacedFull", GameType.SURVIVAL);
        // One boxed figure, placed facing WEST, is reused across all three rounds. It only changes
        // in the last round, when the drop goes through.
        place(helper, player, set.boxedFigureItem().get(), BASE, Direction.WEST);
        for (int failure = 0; failure < 3; failure++) {
            // Refilling each round keeps every main slot full, so opening must drop the figure as
            // an entity. That drop is the entity the listener below can veto.
            full(player);
            // The loop index is copied into an effectively final local so that the lambda can
            // capture it.
            int action = failure;
            // 0 cancels the figure drop, 1 swaps it for dirt, 2 lets it through
            Consumer<EntityJoinLevelEvent> veto = event -> {
                // Only item entities holding this set's figure that join this level within 4
                // blocks of the player (squared distance under 16) are affected.
                if (event.getLevel() == helper.getLevel()
                        && event.getEntity() instanceof ItemEntity entity
                        && entity.getItem().is(set.figureItem().get())
                        && entity.distanceToSqr(player) < 16) {
                    if (action == 0) event.setCanceled(true);
                    if (action == 1) entity.setItem(new ItemStack(Items.DIRT));
                }
            };
            // The listener is registered only around the single use and unregistered in finally,
            // so a failing use cannot leave it to change later tests.
            NeoForge.EVENT_BUS.addListener(veto);
            try {
                use(helper, player, InteractionHand.OFF_HAND);
            } finally {
                NeoForge.EVENT_BUS.unregister(veto);
            }
            helper.assertBlockProperty(BASE, MobFigureBlock.FACING, Direction.WEST);
            // 36 full stacks (2304 cobblestone) must remain and the empty offhand must stay empty,
            // so overflow must not slip into other slots.
            helper.assertTrue(inventory(player, Items.COBBLESTONE) == 36 * 64 && player.getOffhandItem().isEmpty(),
                    "Overflow delivery changed an unrelated inventory slot");
            // A canceled or swapped drop must leave the box filled and no item entity behind, not
            // even the swapped dirt. A drop that goes through must empty the box and leave exactly
            // one figure on the ground.
            if (failure < 2) {
                helper.assertBlockPresent(set.boxedFigure().get(), BASE);
                noDrops(helper);
            } else {
                helper.assertBlockPresent(set.emptyBox().get(), BASE);
                helper.assertItemEntityCountIs(set.figureItem().get(), BASE, 6, 1);
                helper.assertTrue(helper.getEntities(EntityType.ITEM, BASE, 6).size() == 1,
                        "Opening overflow duplicated a figure");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "nostalgia_test")
    public static void heldMobBoxOverflowRollsBackBothOutputsWhenTheSecondDropIsVetoed(GameTestHelper helper) {
        // Uses the last set, and the veto targets the empty box, the second output, so the figure
        // output comes first and has to be rolled back too.
        var set = JapaneseArcades.MOB_FIGURES.getLast();
        for (var mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            var player = GachaponTransactionGameTests.createPlayer(helper, "MobHeldFull" + mode.getName(), mode);
            player.setShiftKeyDown(true);
            // With a count of 1 the hand slot frees up when the box is used up and can take an
            // output; with a count of 2 it cannot, so both drop paths are tried.
            for (int count : new int[]{1, 2}) {
                for (int failure = 0; failure < 3; failure++) {
                    full(player);
                    // The boxed stack replaces the cobblestone in the selected main hand slot,
                    // leaving 35 stacks (2240), which the check below expects.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(set.boxedFigureItem().get(), count));
                    int action = failure;
                    // 0 cancels the empty box drop, 1 swaps it for dirt, 2 lets it through
                    Consumer<EntityJoinLevelEvent> veto = event -> {
                        if (event.getLevel() == helper.getLevel()
                                && event.getEntity() instanceof ItemEntity entity
                                && entity.getItem().is(set.emptyBoxItem().get())
                                && entity.distanceToSqr(player) < 16) {
                            if (action == 0) event.setCanceled(true);
                            if (action == 1) entity.setItem(new ItemStack(Items.DIRT));
                        }
                    };
                    NeoForge.EVENT_BUS.addListener(veto);
                    try {
                        set.boxedFigureItem().get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
                    } finally {
                        NeoForge.EVENT_BUS.unregister(veto);
                    }
                    helper.assertTrue(inventory(player, Items.COBBLESTONE) == 35 * 64,
                            "Held opening changed unrelated full inventory slots");
                    // After a canceled or swapped second drop, the boxed count must be unchanged,
                    // no output may stay in the inventory, and no entity may remain.
                    if (failure < 2) {
                        helper.assertTrue(inventory(player, set.boxedFigureItem().get()) == count
                                        && inventory(player, set.figureItem().get()) == 0
                                        && inventory(player, set.emptyBoxItem().get()) == 0,
                                "Failed second output consumed a filled box or committed the first inventory output");
                        noDrops(helper);
                    } else {
                        helper.assertTrue(inventory(player, set.boxedFigureItem().get()) == count - 1,
                                "Successful overflow did not consume exactly one boxed figure");
                        // Each output may land in the inventory or on the ground, depending on the
                        // freed hand slot, but inventory plus dropped must total exactly one.
                        for (Item output : List.of(set.figureItem().get(), set.emptyBoxItem().get())) {
                            int dropped = helper.getEntities(EntityType.ITEM, BASE, 6).stream()
                                    .filter(entity -> entity.getItem().is(output))
                                    .mapToInt(entity -> entity.getItem().getCount())
                                    .sum();
                            helper.assertTrue(inventory(player, output) + dropped == 1,
                                    "Successful overflow lost or duplicated a packaging output");
                        }
                    }
                    clearDrops(helper);
                }
            }
            // Sneaking is turned off again before the next game mode creates its own player.
            player.setShiftKeyDown(false);
        }
        helper.succeed();
    }

}
