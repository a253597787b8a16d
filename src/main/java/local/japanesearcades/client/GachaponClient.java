/*
 * Client-only registration and input handling for the gachapon machine. The outer class listens on
 * the mod bus: it links the two menus to their screens, registers the block entity renderer and
 * loads the standalone crank model that renderer draws. The nested Cranking class listens on the
 * game bus. On each client tick it checks whether the use key is held on a gachapon block, and
 * tells the server when cranking starts, continues and stops.
 */
package local.japanesearcades.client;

import local.japanesearcades.GachaponAccessMenu;
import local.japanesearcades.GachaponBlock;
import local.japanesearcades.GachaponMenu;
import local.japanesearcades.GachaponNetwork;
import local.japanesearcades.JapaneseArcades;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class GachaponClient {

    private GachaponClient() {}

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(JapaneseArcades.GACHAPON_MENU.get(),
                (GachaponMenu menu, net.minecraft.world.entity.player.Inventory inventory,
                 net.minecraft.network.chat.Component title) -> new GachaponScreen(menu, inventory, title));
        event.register(JapaneseArcades.GACHAPON_ACCESS_MENU.get(),
                (GachaponAccessMenu menu, net.minecraft.world.entity.player.Inventory inventory,
                 net.minecraft.network.chat.Component title) -> new GachaponAccessScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(JapaneseArcades.GACHAPON_ENTITY.get(),
                GachaponRenderer::new);
    }

    @SubscribeEvent
    public static void additionalModels(ModelEvent.RegisterAdditional event) {
        // A standalone model is loaded only if it is registered here. GachaponRenderer fetches it
        // every frame by this same location.
        event.register(GachaponRenderer.CRANK_MODEL);
    }

    @EventBusSubscriber(modid = "japanesearcades", value = Dist.CLIENT)
    public static final class Cranking {

        /**
         * The machine currently being cranked, or null. It is stored as an immutable copy so the
         * saved position cannot change later.
         */
        private static BlockPos heldMachine;
        /**
         * Ticks since cranking of heldMachine began; used to space out repeat packets.
         */
        private static int ticks;

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            BlockPos target = null;
            // A target counts only while the use key is held without sneaking, with no screen open
            // and the game not paused, not in spectator mode, and aimed at a block whose block is
            // a GachaponBlock.
            if (minecraft.level != null && minecraft.player != null
                    && minecraft.screen == null && !minecraft.isPaused()
                    && minecraft.options.keyUse.isDown()
                    && !minecraft.player.isShiftKeyDown()
                    && !minecraft.player.isSpectator()
                    && minecraft.hitResult instanceof BlockHitResult hit
                    && hit.getType() == HitResult.Type.BLOCK
                    && minecraft.level.getBlockState(hit.getBlockPos()).getBlock()
                    instanceof GachaponBlock) {
                target = hit.getBlockPos();
            }
            // Switching target or letting go sends a stop for the old machine, but only while a
            // server connection exists.
            if (heldMachine != null && !heldMachine.equals(target)) {
                if (minecraft.getConnection() != null) {
                    PacketDistributor.sendToServer(new GachaponNetwork.CrankPayload(heldMachine, false));
                }
                heldMachine = null;
                ticks = 0;
            }
            if (target == null) return;
            // A newly targeted machine restarts the counter, so its first crank packet goes out on
            // this same tick.
            if (!target.equals(heldMachine)) {
                heldMachine = target.immutable();
                ticks = 0;
            }
            // Sends on ticks 0, 4, 8 and so on, which is one crank packet every 4 client ticks
            // while the key stays held.
            if (ticks++ % 4 == 0) {
                PacketDistributor.sendToServer(new GachaponNetwork.CrankPayload(heldMachine, true));
            }
        }
    }
}
