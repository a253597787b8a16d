// Stand-in for Minecraft's ClientLevel: a client-side Level with the stand-in level's storage.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() { super(true); }
    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }
}
