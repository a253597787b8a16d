// Stand-in for Minecraft's BlockEntityRenderDispatcher: a plain placeholder.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
