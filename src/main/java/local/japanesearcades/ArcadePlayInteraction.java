/*
 * Runs one paid arcade play when a player right-clicks a nostalgia cabinet while holding an arcade
 * pass. rightClick chooses the hand that holds the pass and cancels the normal interaction on both
 * sides, and only the server goes on to call play. play checks the pass, the player's reach and
 * view, a per-player cooldown, the configured price and the room left for prizes. It then rolls a
 * rank, writes the new balances back onto the pass, and plays sounds, particles and chat feedback.
 * Cooldowns are kept in one static map shared by every player and level.
 */
package local.japanesearcades;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ArcadePlayInteraction {
	private record Cooldown(ServerLevel level, long until) {}

	/**
	 * Weak keys let an entry disappear once its player object is no longer referenced. The stored
	 * level makes a cooldown started in another dimension count as expired.
	 */
	private static final Map<Player, Cooldown> COOLDOWNS = new WeakHashMap<>();

	private ArcadePlayInteraction() {}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
		Player player = event.getEntity();
		if (!(player.level().getBlockState(event.getPos()).getBlock() instanceof NostalgiaCabinetBlock)) return;

		// The main hand wins. The off-hand pass is used only when the main hand is empty, so a
		// click with any other main-hand item falls through to normal handling.
		InteractionHand hand = player.getMainHandItem().getItem() instanceof ArcadePassItem ? InteractionHand.MAIN_HAND
				: player.getMainHandItem().isEmpty() && player.getOffhandItem().getItem() instanceof ArcadePassItem ? InteractionHand.OFF_HAND : null;
		if (hand == null) return;

		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
		if (player instanceof ServerPlayer serverPlayer) play(serverPlayer, event.getPos(), hand);
	}

	static boolean play(ServerPlayer player, BlockPos clicked, InteractionHand hand) {
		ServerLevel level = player.serverLevel();
		ItemStack stack = player.getItemInHand(hand);
		ArcadePassData pass = ArcadePassItem.data(stack);
		if (pass == null) { message(player, "arcade.pass.invalid"); return false; }
		// Zero extra range means the clicked block must be within the player's standard
		// interaction reach.
		if (!player.isAlive() || player.isSpectator() || !level.hasChunkAt(clicked) || !player.canInteractWithBlock(clicked, 0.0D)) return false;

		BlockState clickedState = level.getBlockState(clicked);
		if (!(clickedState.getBlock() instanceof NostalgiaCabinetBlock cabinet)) return false;
		// A click on any part of the cabinet resolves to its base position, and that base must
		// still hold this cabinet and its jukebox block entity.
		BlockPos anchor = cabinet.basePosition(clicked, clickedState);
		if (!level.getBlockState(anchor).is(cabinet) || !(level.getBlockEntity(anchor) instanceof NostalgiaJukeboxBlockEntity)) return false;

		// The player's own view ray is cast again instead of trusting the event position. It must
		// land on a block of the same cabinet with the same base, or nothing happens.
		HitResult result = player.pick(player.blockInteractionRange(), 1.0F, false);
		if (!(result instanceof BlockHitResult blockResult) || result.getType() != HitResult.Type.BLOCK) return false;
		BlockState hitState = level.getBlockState(blockResult.getBlockPos());
		if (!hitState.is(cabinet) || !cabinet.basePosition(blockResult.getBlockPos(), hitState).equals(anchor)) return false;

		long tick = level.getGameTime();
		Cooldown cooldown = COOLDOWNS.get(player);
		if (cooldown != null && cooldown.level == level && cooldown.until > tick) {
			// Remaining ticks are rounded up to whole seconds: 21 ticks give (21+19)/20 = 2, and 1
			// tick gives 1.
			message(player, "arcade.play.cooldown", (cooldown.until - tick + 19L) / 20L);
			return false;
		}

		ArcadeEconomyConfig.PlayProfile profile = ArcadeEconomyConfig.profile(BuiltInRegistries.BLOCK.getKey(cabinet));
		if (profile.ranks().isEmpty()) { message(player, "arcade.play.unavailable"); return false; }
		if (pass.credits() < profile.credits()) { message(player, "arcade.play.insufficient", profile.credits(), pass.credits()); return false; }
		// The pass is refused if even the best prize could push points past MAX_BALANCE. For
		// example, with a maximum of 1000 and a top prize of 100, a pass holding 950 points is
		// refused and one holding 900 is allowed.
		long maximumAdditionalPrize = ArcadePassData.MAX_BALANCE - profile.maximumPoints();
		if (pass.prizePoints() > maximumAdditionalPrize) { message(player, "arcade.play.full"); return false; }

		ArcadeEconomyConfig.Rank rank = ArcadeEconomyConfig.roll(profile, level.random);
		// Both new balances come from the snapshot read at the start, and the balance message at
		// the end repeats the same sums.
		ArcadePassItem.setData(stack, pass.withBalances(pass.credits() - profile.credits(), pass.prizePoints() + rank.points()));
		COOLDOWNS.put(player, new Cooldown(level, tick + ArcadeEconomyConfig.cooldownTicks()));
		// The changed stack is pushed through both open menus so the client sees the new balances
		// at once.
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		player.inventoryMenu.broadcastChanges();

		// Math.max avoids dividing by zero when no prize is configured. For example, 30 of 60
		// points gives 0.5: gold text, END_ROD particles, 8+7 = 15 particles and a chime pitch of
		// 1.3.
		float quality = (float) rank.points() / Math.max(1, profile.maximumPoints());
		level.playSound(null, clicked, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7F, 0.8F + quality);
		level.playSound(null, clicked, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.35F, 1.1F + quality * 0.7F);
		Vec3 impact = blockResult.getLocation();
		level.sendParticles(quality >= 0.5F ? ParticleTypes.END_ROD : ParticleTypes.HAPPY_VILLAGER,
				impact.x, impact.y + 0.15D, impact.z, 8 + (int) (quality * 14.0F), 0.18D, 0.20D, 0.18D, 0.01D);
		player.displayClientMessage(Component.translatable("arcade.play.result", rank.label(), rank.points(), profile.credits())
				.withStyle(quality >= 0.5F ? ChatFormatting.GOLD : ChatFormatting.AQUA), false);
		message(player, "arcade.pass.balance", pass.credits() - profile.credits(), pass.prizePoints() + rank.points());
		return true;
	}

	/**
	 * Passing true shows the message above the hotbar instead of in chat.
	 */
	private static void message(Player player, String key, Object... arguments) {
		player.displayClientMessage(Component.translatable(key, arguments), true);
	}
}
