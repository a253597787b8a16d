// Stand-in for Minecraft's MinecraftServer: holds the player list and the levels; no networking or tick loop of its own.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final List<ServerLevel> levels = new ArrayList<>();

    public PlayerList getPlayerList() { return playerList; }
    public void addLevel(ServerLevel level) { levels.add(level); }
    @Nullable public ServerLevel overworld() { return levels.isEmpty() ? null : levels.get(0); }
    public RegistryAccess registryAccess() { return net.minecraft.world.level.Level.REGISTRY_ACCESS; }
    /**
     * Runs the task at once on the calling thread, while Minecraft queues tasks from other
     * threads.
     */
    public void execute(Runnable task) { task.run(); }
}
