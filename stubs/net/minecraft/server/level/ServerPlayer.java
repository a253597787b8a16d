// Stand-in for Minecraft's ServerPlayer: a player on the server with a game mode, packet listener and menu opening (NeoForge's extra-data form too).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    @Nullable public ServerGamePacketListenerImpl connection;
    @Nullable public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final ClientInformation clientInformation;
    private int containerCounter;
    private boolean disconnected;
    /** Stand-in extra: the extra data written by the last openMenu(provider, writer), for building the client-side menu. */
    @Nullable public RegistryFriendlyByteBuf lastMenuData;

    public ServerPlayer(@Nullable MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0F, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Nullable @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean hasDisconnected() { return disconnected; }
    /**
     * This stub only sets the flag; the game's disconnect also ejects passengers and wakes a
     * sleeping player.
     */
    public void disconnect() { disconnected = true; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public void nextContainerCounter() { containerCounter = containerCounter % 100 + 1; }

    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }
    /**
     * This stub creates and sets the menu but sends no open-screen packet and never calls
     * initMenu, unlike the game's ServerPlayer. The extra data is only kept in lastMenuData.
     */
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            if (isSpectator()) displayClientMessage(Component.translatable("container.spectatorCantOpen"), true);
            return OptionalInt.empty();
        }
        if (extraDataWriter != null) {
            lastMenuData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraDataWriter.accept(lastMenuData);
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    /**
     * This stub sends no close packet to the client, unlike the game's closeContainer; it only
     * runs doCloseContainer.
     */
    @Override public void closeContainer() { doCloseContainer(); }
    public void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

    @Override public void tick() {
        gameMode.tick();
        super.tick();
        containerMenu.broadcastChanges();
    }
}
