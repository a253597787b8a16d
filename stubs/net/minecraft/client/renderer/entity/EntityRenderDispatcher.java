// Stand-in for Minecraft's EntityRenderDispatcher: a plain placeholder.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
