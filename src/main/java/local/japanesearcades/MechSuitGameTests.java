/*
 * GameTests run the mech suit end to end inside the arcade_test structure: placing it from an
 * item, mounting, flight and steering driven by input payloads, collision, saving and recovery,
 * repair, and the two swords. Shared helpers lay a stone floor, create survival players through
 * the gachapon test helpers, and place or spawn a suit owned by a player with a 120 hull. The suit
 * is advanced by hand: one payload goes through the network input handler, then tick is called
 * once, so most assertions read state after a known number of ticks. Tests discard their suits and
 * target animals before succeeding.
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the class-name prefix turned off, each test's template name is used as written, so
 * "arcade_test" names the structure directly.
 */
@GameTestHolder("japanesearcades")
@PrefixGameTestTemplate(false)
public final class MechSuitGameTests {
    /**
     * Relative anchor for deployment and spawning. The floor spans relative 3 to 28 on both axes,
     * so BASE has at least nine blocks of stone on every side for the movement tests.
     */
    private static final BlockPos BASE = new BlockPos(12, 1, 12);

    /**
     * Covers relative x and z 3 to 28 at y 0 with stone, a 26 by 26 pad, so the suit and any drop
     * have solid ground.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 3; x < 29; x++) {
            for (int z = 3; z < 29; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Rotation is reset to yaw 0 and pitch 0 after aiming. In Minecraft, yaw 0 faces +Z, so the
     * forward input in later tests is expected to move the suit along +Z.
     */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerPlayer player = GachaponTransactionGameTests.createPlayer(helper, name, GameType.SURVIVAL);
        GachaponTransactionGameTests.aimAt(player, helper.absolutePos(BASE));
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        return player;
    }

    /**
     * Simulates a right click on the top face of the block under BASE, with the hit point at that
     * face's centre. It returns whether the item reported a consumed action, which is how every
     * test tells a successful placement from a refused one.
     */
    private static boolean deploy(GameTestHelper helper, ServerPlayer player) {
        BlockPos support = helper.absolutePos(BASE.below());
        return JapaneseArcades.MECH_SUIT_ITEM.get().useOn(new UseOnContext(
                player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(support).add(0.0, 0.5, 0.0), Direction.UP, support, false)
        )).consumesAction();
    }

    /**
     * Lays the floor first, then spawns the suit at the bottom centre of BASE facing yaw 0, owned
     * by the given player with a 120 hull. Damage and repair checks later count down or up from
     * that 120.
     */
    private static MechSuitEntity mech(GameTestHelper helper, ServerPlayer owner) {
        floor(helper);
        MechSuitEntity suit = new MechSuitEntity(JapaneseArcades.MECH_SUIT.get(), helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(BASE));
        suit.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        suit.configure(owner.getUUID(), 120.0F);
        helper.assertTrue(helper.getLevel().addFreshEntity(suit), "Could not add mech fixture");
        return suit;
    }

    /**
     * Builds a payload whose last two fields, the aim yaw and pitch used by the steering test, are
     * both 0. Suits driven with this helper therefore keep steering toward yaw 0, so forward stays
     * +Z.
     */
    private static MechSuitNetwork.InputPayload input(
            float forward,
            float strafe,
            boolean up,
            boolean down,
            boolean left,
            boolean right
    ) {
        return new MechSuitNetwork.InputPayload(forward, strafe, up, down, left, right, 0.0F, 0.0F);
    }

    /**
     * The level normally increments tickCount before ticking an entity, and a direct tick() call
     * does not. This loop bumps the counter itself so the suit's tick-based timing advances as in
     * a real server tick.
     */
    private static void ticks(MechSuitEntity mech, int count) {
        for (int tick = 0; tick < count; tick++) {
            mech.tickCount++;
            mech.tick();
        }
    }

    /**
     * Resends the same payload before every tick, so the input stays fresh for all count ticks.
     * Calling ticks() alone afterwards shows what the suit does once input stops arriving.
     */
    private static void drive(MechSuitEntity mech, ServerPlayer player, int count, MechSuitNetwork.InputPayload input) {
        for (int tick = 0; tick < count; tick++) {
            MechSuitNetwork.handleInput(player, input);
            ticks(mech, 1);
        }
    }

    /**
     * Sums the counts of mech-suit stacks in the main inventory list only; armour and offhand
     * slots are not counted. The recovery test expects exactly 1 here to show that no copy was
     * made.
     */
    private static long packedCount(ServerPlayer player) {
        return player.getInventory().items.stream()
                .filter(stack -> stack.is(JapaneseArcades.MECH_SUIT_ITEM.get()))
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    /**
     * The high-tier reward carries a 71 hull and a custom name, so each rejection can show that
     * the stack was not consumed, and the successful placement can show that both values reach the
     * entity.
     */
    @GameTest(template = "arcade_test")
    public static void deployRequiresClearanceConsumesOnceAndPreservesRewardData(GameTestHelper helper) {
        floor(helper);
        ServerPlayer owner = player(helper, "MechDeploy");
        ItemStack reward = MechSuitItem.packed(71.0F);
        reward.set(DataComponents.CUSTOM_NAME, Component.literal("Festival champion"));
        owner.setItemInHand(InteractionHand.MAIN_HAND, reward);

        // A block four above BASE sits in the column of five blocks, relative y 1 to 5, that the
        // failure message says the suit needs.
        helper.setBlock(BASE.above(4), Blocks.STONE);
        helper.assertFalse(deploy(helper, owner), "Five-block suit deployed through a ceiling");
        helper.assertTrue(owner.getMainHandItem().getCount() == 1, "Blocked deployment consumed high-tier reward");

        helper.setBlock(BASE.above(4), Blocks.AIR);
        // Water at BASE checks the fluid rule on its own. The ceiling is cleared first so only one
        // reason can block the placement.
        helper.setBlock(BASE, Blocks.WATER);
        helper.assertFalse(deploy(helper, owner), "Suit deployed inside fluid");
        helper.setBlock(BASE, Blocks.AIR);

        helper.assertTrue(deploy(helper, owner) && owner.getMainHandItem().isEmpty(), "Clear deployment failed or retained the spent item");
        // Counts suits within four blocks of BASE, so a duplicate spawn from the single use would
        // show up as a size of 2.
        List<MechSuitEntity> suits = helper.getLevel().getEntitiesOfClass(
                MechSuitEntity.class,
                new AABB(helper.absolutePos(BASE)).inflate(4.0)
        );
        helper.assertTrue(suits.size() == 1, "Deployment produced an incorrect entity count");
        MechSuitEntity mech = suits.getFirst();
        helper.assertTrue(
                mech.getHullHealth() == 71.0F && owner.getUUID().equals(mech.getOwnerUUID()) && "Festival champion".equals(mech.getCustomName().getString()),
                "Deployment lost hull, name or owner"
        );

        // A plain suit item aimed at the same spot must be refused because the first suit still
        // stands there. Its count staying at 1 shows the refusal happens before the item is
        // consumed.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(JapaneseArcades.MECH_SUIT_ITEM.get()));
        helper.assertFalse(deploy(helper, owner), "A second suit deployed inside the first");
        helper.assertTrue(owner.getMainHandItem().getCount() == 1, "Overlap rejection consumed an item");
        mech.discard();
        helper.succeed();
    }

    /**
     * Walks the full piloting life cycle: ownership check, mounting, climbing, level flight, input
     * that stops arriving, foreign and malformed input, then an airborne dismount.
     */
    @GameTest(template = "arcade_test")
    public static void ownerMountsFliesHoversAndStaleOrForeignInputsStop(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechPilot");
        MechSuitEntity mech = mech(helper, owner);
        ServerPlayer stranger = player(helper, "MechStranger");
        helper.assertFalse(mech.interact(stranger, InteractionHand.MAIN_HAND).consumesAction(), "Foreign player stole an owned suit");

        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction() && owner.getVehicle() == mech, "Owner could not mount");
        // The suit must report no controlling passenger even with the owner aboard. Per the
        // message, this keeps position packets from the rider from steering it.
        helper.assertTrue(mech.getControllingPassenger() == null, "Vanilla vehicle position packets can bypass server control");

        Vec3 start = mech.position();
        // Ten ticks of ascend must leave the suit flying and more than three blocks up. Horizontal
        // flight then starts from that height.
        drive(mech, owner, 10, input(0.0F, 0.0F, true, false, false, false));
        helper.assertTrue(mech.isFlying() && mech.getY() > start.y + 3.0, "Ascend did not launch the mech");
        double hover = mech.getY();
        // Forward input at yaw 0 must carry the suit more than three blocks along +Z in eight
        // ticks, while Y stays within 0.001 of the hover height.
        drive(mech, owner, 8, input(1.0F, 0.0F, false, false, false, false));
        helper.assertTrue(
                Math.abs(mech.getY() - hover) < 0.001 && mech.getZ() > start.z + 3.0,
                "Flight did not move horizontally at fixed hover height"
        );

        // Eight ticks with no fresh payload let the last forward input lapse, so `stopped` records
        // a suit at rest.
        ticks(mech, 8);
        Vec3 stopped = mech.position();
        // The stranger's payload sets every movement flag, and the suit must still move less than
        // 1.0E-5 squared over four ticks, because input counts only from its pilot.
        MechSuitNetwork.handleInput(stranger, input(1.0F, 1.0F, true, false, true, true));
        ticks(mech, 4);
        helper.assertTrue(mech.position().distanceToSqr(stopped) < 1.0E-5, "Stale/foreign input moved an occupied hovering suit");

        // A NaN forward value, sent with real strafe, ascend and sword flags, must leave the
        // position unchanged after one tick. The whole payload is expected to be dropped, not just
        // the bad field.
        MechSuitNetwork.handleInput(owner, new MechSuitNetwork.InputPayload(
                Float.NaN,
                1.0F,
                true,
                false,
                true,
                true,
                0.0F,
                0.0F
        ));
        ticks(mech, 1);
        helper.assertTrue(mech.position().distanceToSqr(stopped) < 1.0E-5, "Nonfinite input changed flight state");

        // Dismounting in mid-air must give the pilot slow falling and a zero fall distance.
        owner.stopRiding();
        helper.assertTrue(owner.hasEffect(MobEffects.SLOW_FALLING) && owner.fallDistance == 0.0F, "Airborne dismount omitted descent protection");
        double emptyHeight = mech.getY();
        ticks(mech, 5);
        // With no pilot, the suit must lose height over five ticks while Z stays exactly at the
        // stopped value, so no forward motion is carried over.
        helper.assertTrue(mech.getY() < emptyHeight && mech.getZ() == stopped.z, "Empty suit kept pilot input instead of settling vertically");
        mech.discard();
        helper.succeed();
    }

    @GameTest(template = "arcade_test")
    public static void turningConvergesAcrossYawWrapAndMovementAndSwordsFollowTheAim(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechSteering");
        MechSuitEntity mech = mech(helper, owner);
        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Could not mount steering fixture");

        // Aim yaw 90 from body yaw 0: at 18 degrees per tick the turn takes five ticks, so eight
        // ticks are enough to settle exactly on 90.
        MechSuitNetwork.InputPayload east = new MechSuitNetwork.InputPayload(
                0.0F,
                0.0F,
                false,
                false,
                false,
                false,
                90.0F,
                0.0F
        );
        drive(mech, owner, 8, east);
        helper.assertTrue(
                Math.abs(Mth.wrapDegrees(mech.getYRot() - 90.0F)) < 0.001,
                "Body did not converge onto a90-degree aim; steering retained an angular dead zone"
        );

        Vec3 before = mech.position();
        // At yaw 90 Minecraft's forward direction is -X. Four forward ticks must drop X by more
        // than 0.9 while Z stays within 0.001.
        drive(mech, owner, 4, new MechSuitNetwork.InputPayload(1.0F, 0.0F, false, false, false, false, 90.0F, 0.0F));
        helper.assertTrue(
                mech.getX() < before.x - 0.9 && Math.abs(mech.getZ() - before.z) < 0.001,
                "Forward movement did not follow the settled nonzero body yaw"
        );

        // Going from 170 to -170, the short way is +20 degrees across the 180 boundary. One tick
        // capped at 18 degrees lands on 188, which is -172, so the wrapped difference from 170 is
        // exactly 18.
        mech.setYRot(170.0F);
        MechSuitNetwork.InputPayload wrap = new MechSuitNetwork.InputPayload(
                0.0F,
                0.0F,
                false,
                false,
                false,
                false,
                -170.0F,
                0.0F
        );
        drive(mech, owner, 1, wrap);
        helper.assertTrue(
                Math.abs(Mth.wrapDegrees(mech.getYRot() - 170.0F) - 18.0F) < 0.001,
                "Crossing the yaw wrap turned the long way around or exceeded the18-degree step"
        );
        // The remaining 2 degrees fit within the next tick, and the three ticks given must leave
        // the body exactly on -170.
        drive(mech, owner, 3, wrap);
        helper.assertTrue(
                Math.abs(Mth.wrapDegrees(mech.getYRot() + 170.0F)) < 0.001,
                "Body did not converge across the positive/negative180-degree boundary"
        );

        // The two cows are placed 3.5 blocks in front of and behind the body along yaw -170, both
        // 2.4 above the suit's feet, so only the facing direction tells them apart.
        Vec3 facing = Vec3.directionFromRotation(0.0F, -170.0F);
        Cow front = EntityType.COW.create(helper.getLevel());
        Cow behind = EntityType.COW.create(helper.getLevel());
        for (Cow target : new Cow[]{front, behind}) {
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            target.setHealth(100.0F);
            target.setNoAi(true);
            target.setNoGravity(true);
            Vec3 at = mech.position().add(0.0, 2.4, 0.0).add(facing.scale(target == front ? 3.5 : -3.5));
            target.setPos(at.x, at.y, at.z);
            helper.getLevel().addFreshEntity(target);
        }
        // One left-sword tick is expected to take the front cow from 100 to 88, a 12-point blow,
        // and leave the rear cow at 100.
        drive(mech, owner, 1, new MechSuitNetwork.InputPayload(0.0F, 0.0F, false, false, true, false, -170.0F, 0.0F));
        helper.assertTrue(
                front.getHealth() == 88.0F && behind.getHealth() == 100.0F,
                "Sword damage did not follow the settled wrapped body yaw"
        );

        front.discard();
        behind.discard();
        // Sixteen idle ticks let the sword that was just used finish before the pitched strike,
        // which uses the right sword.
        drive(mech, owner, 16, wrap);
        Cow above = EntityType.COW.create(helper.getLevel());
        above.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        above.setHealth(100.0F);
        above.setNoAi(true);
        above.setNoGravity(true);
        // The point is 3.5 up plus 4 blocks along pitch -70 and yaw -170, which is steeply upward.
        // The cow goes 0.7 lower than that point.
        Vec3 raisedTarget = mech.position()
                .add(0.0, 3.5, 0.0)
                .add(Vec3.directionFromRotation(-70.0F, -170.0F).scale(4.0));
        above.setPos(raisedTarget.x, raisedTarget.y - 0.7, raisedTarget.z);
        helper.getLevel().addFreshEntity(above);
        drive(mech, owner, 1, new MechSuitNetwork.InputPayload(
                0.0F,
                0.0F,
                false,
                false,
                false,
                true,
                -170.0F,
                -70.0F
        ));
        // The hit must do the same 12 damage, and the suit must copy the pilot's -70 pitch
        // exactly, so reach follows the aim in both axes.
        helper.assertTrue(
                above.getHealth() == 88.0F && mech.getXRot() == -70.0F,
                "Sword could not reach a nearby airborne target along the pilot's elevated pitch"
        );

        above.discard();
        owner.stopRiding();
        mech.discard();
        helper.succeed();
    }

    @GameTest(template = "arcade_test")
    public static void groundedAndFlyingMotionRespectsWallsCeilingsAndBounds(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechCollision");
        MechSuitEntity mech = mech(helper, owner);
        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Could not mount collision fixture");

        // The wall fills relative z 16, x 10 to 14 and y 1 to 10, in the path of the +Z drive from
        // BASE.
        for (int x = 10; x <= 14; x++) {
            for (int y = 1; y <= 10; y++) {
                helper.setBlock(new BlockPos(x, y, 16), Blocks.STONE);
            }
        }
        // Thirty forward ticks would carry the suit well past z 16 unless collision stops it. Its
        // box must end no further than the wall's near face.
        drive(mech, owner, 30, input(1.0F, 0.0F, false, false, false, false));
        helper.assertTrue(mech.getBoundingBox().maxZ <= helper.absolutePos(new BlockPos(12, 1, 16)).getZ() + 0.001, "Ground movement passed through a wall");

        // The ceiling slab at relative y 9 covers the suit's position by the wall, so climbing is
        // capped there.
        for (int x = 10; x <= 14; x++) {
            for (int z = 11; z <= 17; z++) {
                helper.setBlock(new BlockPos(x, 9, z), Blocks.STONE);
            }
        }
        drive(mech, owner, 30, input(0.0F, 0.0F, true, false, false, false));
        helper.assertTrue(mech.getBoundingBox().maxY <= helper.absolutePos(new BlockPos(12, 9, 12)).getY() + 0.001, "Flight passed through a ceiling");
        // The movement guard must reject a destination 2000 blocks above the build limit.
        helper.assertFalse(
                MechSuitEntity.loadedAndWithinBounds(helper.getLevel(), mech.getBoundingBox().move(0.0, 2_000.0, 0.0)),
                "Movement guard accepted coordinates above the build limit"
        );
        // The guard must also reject a box moved 3.0E7 blocks along X, which is outside the loaded
        // area and the border the message refers to.
        helper.assertFalse(
                MechSuitEntity.loadedAndWithinBounds(helper.getLevel(), mech.getBoundingBox().move(3.0E7, 0.0, 0.0)),
                "Movement guard accepted an unloaded/border-exceeding destination"
        );
        owner.stopRiding();
        mech.discard();
        helper.succeed();
    }

    @GameTest(template = "arcade_test")
    public static void damagedAndWreckedSuitsSaveRecoverRepairAndCannotDuplicate(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechRecovery");
        MechSuitEntity mech = mech(helper, owner);
        // Generic damage of 31 on the 120 hull must register on an unoccupied suit and leave 89.
        helper.assertTrue(mech.hurt(helper.getLevel().damageSources().generic(), 31.0F) && mech.getHullHealth() == 89.0F, "Environmental damage was ignored on an unoccupied suit");
        mech.setCustomName(Component.literal("Lucky prize"));

        // The saved tag is loaded into a new entity, and hull, owner and name must all survive the
        // round trip.
        CompoundTag saved = mech.saveWithoutId(new CompoundTag());
        MechSuitEntity restored = new MechSuitEntity(JapaneseArcades.MECH_SUIT.get(), helper.getLevel());
        restored.load(saved);
        helper.assertTrue(
                restored.getHullHealth() == 89.0F && owner.getUUID().equals(restored.getOwnerUUID()) && "Lucky prize".equals(restored.getCustomName().getString()),
                "Entity save/load lost reward identity or condition"
        );

        // Fills all 36 main slots with full stone stacks, so the recovered item has nowhere to go.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            owner.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        // Recovery is a sneaking interaction. With a full inventory it must fail and leave the
        // suit in the world.
        owner.setShiftKeyDown(true);
        helper.assertFalse(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Full inventory recovery reported success");
        helper.assertTrue(!mech.isRemoved(), "Full inventory destroyed the paid reward");
        // Freeing slot 0, the slot the main hand reads in this test, lets recovery place the item
        // there and remove the suit. A second interaction on the removed suit must fail.
        owner.getInventory().setItem(0, ItemStack.EMPTY);
        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction() && mech.isRemoved(), "Recovery failed");
        helper.assertFalse(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Removed suit accepted duplicate recovery");
        helper.assertTrue(
                packedCount(owner) == 1L && MechSuitItem.hull(owner.getMainHandItem()) == 89.0F && "Lucky prize".equals(owner.getMainHandItem().getHoverName().getString()),
                "Recovery duplicated, healed or renamed the reward"
        );

        owner.setShiftKeyDown(false);
        // Deploys from the main hand, which now holds the recovered item with its 89 hull.
        helper.assertTrue(deploy(helper, owner), "Recovered suit failed to redeploy");
        MechSuitEntity redeployed = helper.getLevel().getEntitiesOfClass(
                MechSuitEntity.class,
                new AABB(helper.absolutePos(BASE)).inflate(3.0)
        ).getFirst();
        // Damage of 200 is well over 89, yet the hull must stop at 0 and the entity must stay as a
        // wreck.
        helper.assertTrue(
                redeployed.hurt(helper.getLevel().damageSources().generic(), 200.0F)
                        && redeployed.getHullHealth() == 0.0F
                        && !redeployed.isRemoved(),
                "Exhausted hull did not leave a repairable wreck"
        );
        helper.assertFalse(redeployed.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Wrecked suit could be piloted");
        // Two ingots show the repair takes exactly one per interaction: the hull goes from 0 to 20
        // and one ingot is left.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
        helper.assertTrue(
                redeployed.interact(owner, InteractionHand.MAIN_HAND).consumesAction()
                        && redeployed.getHullHealth() == 20.0F
                        && owner.getMainHandItem().getCount() == 1,
                "Repair did not consume exactly one iron ingot for 20 hull"
        );

        redeployed.discard();
        helper.succeed();
    }

    @GameTest(template = "arcade_test")
    public static void dualSwordsUseIndependentCooldownsAndRespectWallsAndPets(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechSwords");
        MechSuitEntity mech = mech(helper, owner);
        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Could not mount sword fixture");
        // The cow is placed 3.5 blocks ahead along +Z at 2.4 above the feet. The tamed wolf is one
        // block to its side, inside the same swing, to show the pilot's pet is spared.
        Cow target = EntityType.COW.create(helper.getLevel());
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setPos(mech.getX(), mech.getY() + 2.4, mech.getZ() + 3.5);
        helper.getLevel().addFreshEntity(target);
        Wolf pet = EntityType.WOLF.create(helper.getLevel());
        pet.setNoAi(true);
        pet.setNoGravity(true);
        pet.setOwnerUUID(owner.getUUID());
        pet.setTame(true, false);
        pet.setPos(mech.getX() + 1.0, mech.getY() + 2.4, mech.getZ() + 3.5);
        helper.getLevel().addFreshEntity(pet);
        float petHealth = pet.getHealth();

        drive(mech, owner, 1, input(0.0F, 0.0F, false, false, true, false));
        // A swing sets that sword's counter to 10, and the other sword's counter must stay at 0.
        helper.assertTrue(target.getHealth() < target.getMaxHealth() && mech.getLeftSwingTicks() == 10 && mech.getRightSwingTicks() == 0, "Left sword did not damage a reachable target or animated the wrong arm");
        helper.assertTrue(pet.getHealth() == petHealth, "Sword damaged the pilot's pet");
        target.discard();

        Cow second = EntityType.COW.create(helper.getLevel());
        second.setNoAi(true);
        second.setNoGravity(true);
        second.setPos(mech.getX(), mech.getY() + 2.4, mech.getZ() + 3.5);
        helper.getLevel().addFreshEntity(second);
        // The right sword must swing the very next tick while the left is still on its counter, so
        // the two cooldowns are kept apart.
        drive(mech, owner, 1, input(0.0F, 0.0F, false, false, false, true));
        helper.assertTrue(second.getHealth() < second.getMaxHealth() && mech.getRightSwingTicks() == 10, "Right sword shared the left sword's cooldown or dealt no damage");
        second.discard();

        // Sixteen idle ticks clear both counters before the two swords are used together.
        drive(mech, owner, 16, input(0.0F, 0.0F, false, false, false, false));
        Cow dual = EntityType.COW.create(helper.getLevel());
        dual.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        dual.setHealth(100.0F);
        dual.setNoAi(true);
        dual.setNoGravity(true);
        dual.setPos(mech.getX(), mech.getY() + 2.4, mech.getZ() + 3.5);
        helper.getLevel().addFreshEntity(dual);
        // Both blades at once must land 12 each, taking 100 to 76. The second hit must not be lost
        // to the cow's invulnerability frames.
        drive(mech, owner, 1, input(0.0F, 0.0F, false, false, true, true));
        helper.assertTrue(dual.getHealth() == 76.0F && mech.getLeftSwingTicks() == 10 && mech.getRightSwingTicks() == 10, "Simultaneous blades lost one strike to immunity frames");
        // Clearing the invulnerability frames leaves the sword cooldown as the only thing that can
        // stop the repeated strike, so health must stay at 76.
        dual.invulnerableTime = 0;
        drive(mech, owner, 1, input(0.0F, 0.0F, false, false, true, true));
        helper.assertTrue(dual.getHealth() == 76.0F, "Held attack bypassed server cooldown");
        dual.discard();

        Cow blocked = EntityType.COW.create(helper.getLevel());
        blocked.setNoAi(true);
        blocked.setNoGravity(true);
        blocked.setPos(mech.getX(), mech.getY() + 2.4, mech.getZ() + 3.5);
        helper.getLevel().addFreshEntity(blocked);
        // The wall at relative z 14, x 11 to 13 and y 2 to 6 sits between the suit near z 12.5 and
        // the cow near z 16. Thirty ticks of held attack give several full cooldowns to try.
        for (int x = 11; x <= 13; x++) {
            for (int y = 2; y <= 6; y++) {
                helper.setBlock(new BlockPos(x, y, 14), Blocks.STONE);
            }
        }
        drive(mech, owner, 30, input(0.0F, 0.0F, false, false, true, true));
        helper.assertTrue(blocked.getHealth() == blocked.getMaxHealth(), "Swords hit a target through a solid wall");
        blocked.discard();
        pet.discard();
        owner.stopRiding();
        mech.discard();
        helper.succeed();
    }

    /**
     * The checks run inside a 65-tick delay, and the timeout is raised to 160 ticks so the test
     * can finish after it.
     */
    @GameTest(template = "arcade_test", timeoutTicks = 160)
    public static void cockpitAbsorbsDamageAndVanillaAttackCannotBypassSwordCooldown(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "MechArmor");
        // Clears the invulnerable flag so the hit below could reach the pilot if the suit did not
        // take it.
        owner.setInvulnerable(false);
        MechSuitEntity mech = mech(helper, owner);
        helper.assertTrue(mech.interact(owner, InteractionHand.MAIN_HAND).consumesAction(), "Could not mount armor fixture");

        helper.runAfterDelay(65L, () -> {
            float pilotHealth = owner.getHealth();
            // Ten damage aimed at the pilot must leave the pilot's health unchanged and take the
            // hull from 120 to 110.
            owner.hurt(helper.getLevel().damageSources().generic(), 10.0F);
            helper.assertTrue(
                    owner.getHealth() == pilotHealth && mech.getHullHealth() == 110.0F,
                    "Incoming pilot damage did not transfer to the suit hull: pilot="
                            + owner.getHealth() + ", hull=" + mech.getHullHealth()
            );

            Cow target = EntityType.COW.create(helper.getLevel());
            target.setNoAi(true);
            target.setNoGravity(true);
            target.setPos(mech.getX(), mech.getY() + 2.4, mech.getZ() + 2.0);
            helper.getLevel().addFreshEntity(target);
            // A netherite sword in hand plus a direct vanilla attack on a cow two blocks ahead
            // must do no damage while mounted.
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
            owner.attack(target);
            helper.assertTrue(
                    target.getHealth() == target.getMaxHealth(),
                    "Mounted vanilla attack bypassed suit cooldown/weapon rules"
            );
            target.discard();
            owner.stopRiding();
            mech.discard();
            helper.succeed();
        });
    }
}
