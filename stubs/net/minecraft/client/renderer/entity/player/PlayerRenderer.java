// Stand-in for Minecraft's PlayerRenderer: a plain placeholder carried by RenderPlayerEvent.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
